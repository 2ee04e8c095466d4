// Stand-in for the integration server's adapter API, which is not available here (see README, "stubs/").
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;
}
