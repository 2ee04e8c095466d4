// Stand-in for the integration server's licence API, which is not available here (see README, "stubs/").
package de.lanritro.integration.server.license;

/**
 * What the server does when an adapter's licence check fails.
 */
public enum Reaction {
	/** The violation is logged and the operation goes on. */
	Log
}
