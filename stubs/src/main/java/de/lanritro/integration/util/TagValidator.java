// Stand-in for the integration server's utility library, which is not available here (see README, "stubs/").
package de.lanritro.integration.util;

public final class TagValidator {

	private TagValidator() {
	}

	/**
	 * Makes an XML element name of any text: characters that cannot stand in a name (the colon
	 * too, as it would make a prefix) become '_', and a name that cannot start as it is, such as
	 * "1st" or "", gets a leading '_'. "Project Code" gives "Project_Code".
	 */
	public static String getValidTag(String name) {
		StringBuilder tag = new StringBuilder(name.length() + 1);
		name.codePoints().forEach(c -> tag.appendCodePoint(isNameChar(c) ? c : '_'));
		if (tag.length() == 0 || !isNameStartChar(tag.codePointAt(0))) {
			tag.insert(0, '_');
		}
		return tag.toString();
	}

	private static boolean isNameStartChar(int c) {
		return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
				|| (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
				|| (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
				|| (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
				|| (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	private static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}
}
