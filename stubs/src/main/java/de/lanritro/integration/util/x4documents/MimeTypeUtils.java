// Stand-in for the integration server's utility library, which is not available here (see README, "stubs/").
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;

public final class MimeTypeUtils {

	private MimeTypeUtils() {
	}

	/**
	 * The canonical (IANA) name of a Java charset name: "Cp1252" gives "windows-1252".
	 */
	public static String getIANAEncodingName(String javaEncoding) {
		return Charset.forName(javaEncoding).name();
	}
}
