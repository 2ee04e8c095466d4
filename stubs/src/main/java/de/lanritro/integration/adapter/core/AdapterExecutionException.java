// Stand-in for the integration server's adapter API, which is not available here (see README, "stubs/").
package de.lanritro.integration.adapter.core;

/**
 * Thrown by an operation that cannot go on; the code goes to the server with the message.
 */
public class AdapterExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public AdapterExecutionException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
