// Stand-in for the integration server's adapter API, which is not available here (see README, "stubs/").
package de.lanritro.integration.adapter.core;

/**
 * The result code of an adapter's last operation: 0 until set, OK or ERROR, or any code an adapter
 * sets itself.
 */
public class Status {

	public static final int OK = 1;
	public static final int ERROR = -1;

	private int status;

	public void setOk() {
		status = OK;
	}

	public void setError() {
		status = ERROR;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
