// Stand-in for the integration server's adapter API, which is not available here (see README, "stubs/").
package de.lanritro.integration.adapter.core;

/**
 * A plug-in the server loads: it is created, initialised with the status it reports through, has
 * its configuration bean filled, runs its operations and is cleaned up.
 */
public interface Adapter {

	void init(Status status, long adapterId) throws AdapterException;

	void cleanup() throws AdapterException;

	Object getConfigurationBean();
}
