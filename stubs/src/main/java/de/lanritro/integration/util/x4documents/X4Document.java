// Stand-in for the integration server's utility library, which is not available here (see README, "stubs/").
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A document passed between adapters: its bytes, with the encoding and MIME type they are in (each
 * may be null). It can be read any number of times.
 */
public class X4Document {

	private final byte[] content;
	private final String encoding;
	private final String mimeType;

	X4Document(byte[] content, String encoding, String mimeType) {
		this.content = content;
		this.encoding = encoding;
		this.mimeType = mimeType;
	}

	/**
	 * A new stream over the bytes, supporting mark and reset.
	 */
	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(content);
	}

	public Document getAsDocument() throws DocumentException {
		return new SAXReader().read(getAsInputStream());
	}

	/**
	 * Parses the bytes as XML with a namespace-aware SAX parser, so the handler gets local names.
	 */
	public void parseWithHandler(DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(getAsInputStream(), handler);
	}

	@Override
	public String toString() {
		return "X4Document[" + content.length + " bytes, encoding " + encoding + ", type " + mimeType + "]";
	}
}
