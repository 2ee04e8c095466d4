/*
 * Runs the Word2XML adapter on raw bytes and checks both the text it extracts and the status it
 * reports. A binary Word document from the test resources yields its paragraphs, while arbitrary
 * bytes set the status to ERROR and put an exception description into the output.
 */
package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Word2XMLTest {

	/**
	 * sample.doc was made with LibreOffice (soffice --headless --convert-to doc) from a document
	 * with two paragraphs, the title "Quarterly Report", the author "Jane Doe", an editing time of
	 * 2 h 5 min and the custom property "Project Code" = "PX-42".
	 */
	private static byte[] sampleDoc() throws Exception {
		// getResourceAsStream gives null when /sample.doc is not on the test class path, so a
		// missing resource fails here with a NullPointerException rather than inside the adapter.
		return Word2XMLTest.class.getResourceAsStream("/sample.doc").readAllBytes();
	}

	private static String convert(byte[] input, Status status) throws Exception {
		Word2XML adapter = new Word2XML();
		// init hands the adapter the Status object that the tests read after the conversion, so
		// the caller's status and the adapter's are the same instance.
		adapter.init(status, 1L);
		X4Document output = adapter.doConvert(X4DocumentFactory.createX4Document(input, null, null));
		// The output is decoded as UTF-8 so it can be compared as a Java string.
		return new String(output.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void convertsTheTextOfADoc() throws Exception {
		Status status = new Status();
		// The comparison is exact: the text starts with a line feed and each paragraph ends with a
		// carriage return, so any change in line endings fails this test.
		assertEquals("\nFirst paragraph of the report.\rSecond paragraph follows.\r", convert(sampleDoc(), status));
		assertEquals(Status.OK, status.getStatus());
	}

	@Test
	void reportsBytesThatAreNoWordDocument() throws Exception {
		Status status = new Status();
		String output = convert("no Word document".getBytes(StandardCharsets.UTF_8), status);
		assertEquals(Status.ERROR, status.getStatus());
		// The output is also the assertion message, so a failure shows what the adapter wrote.
		assertTrue(output.contains("Exception"), output);
	}
}
