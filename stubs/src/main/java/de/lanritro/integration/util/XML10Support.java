// Stand-in for the integration server's utility library, which is not available here (see README, "stubs/").
package de.lanritro.integration.util;

public final class XML10Support {

	private XML10Support() {
	}

	/**
	 * Drops every character that XML 1.0 does not allow in a document, unpaired surrogates
	 * included.
	 */
	public static String filterToValidXmlString(String text) {
		StringBuilder valid = new StringBuilder(text.length());
		text.codePoints().filter(XML10Support::isXmlChar).forEach(valid::appendCodePoint);
		return valid.toString();
	}

	private static boolean isXmlChar(int c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
				|| (c >= 0x10000 && c <= 0x10FFFF);
	}
}
