// Stand-in for the integration server's adapter API, which is not available here (see README, "stubs/").
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	ARRAY, STRING, BOOLEAN
}
