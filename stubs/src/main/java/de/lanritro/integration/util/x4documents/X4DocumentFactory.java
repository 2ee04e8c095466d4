// Stand-in for the integration server's utility library, which is not available here (see README, "stubs/").
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {

	private X4DocumentFactory() {
	}

	/**
	 * The text is stored in the given encoding.
	 */
	public static X4Document createX4Document(String content, String encoding, String mimeType) {
		return new X4Document(content.getBytes(Charset.forName(encoding)), encoding, mimeType);
	}

	public static X4Document createX4Document(byte[] content, String encoding, String mimeType) {
		return new X4Document(content, encoding, mimeType);
	}

	/**
	 * The document as UTF-8 XML, with its declaration.
	 */
	public static X4Document createX4Document(Document document) {
		return createX4Document(document.asXML(), StandardCharsets.UTF_8.name(), "text/xml");
	}
}
