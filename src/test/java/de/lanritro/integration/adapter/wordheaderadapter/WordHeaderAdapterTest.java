/*
 * Runs wordHeaderAdapter's doGet on a binary Word document, on a DOCX built in memory and on plain
 * text, and checks the WordHeader XML it returns. The DOCX is a zip holding only an empty
 * content-types entry and the two property parts given by CORE_XML and APP_XML. CORE_XML is also
 * used by DocxExtractorTest. Each test gets its own adapter, initialised in init before the test,
 * and the first test calls it twice to see that repeated calls give identical output.
 */
package de.lanritro.integration.adapter.wordheaderadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WordHeaderAdapterTest {

	/**
	 * The core part holds an empty subject, which must produce no element, and a lastPrinted
	 * value, which is expected under Statistics rather than Properties.
	 */
	static final String CORE_XML = "<cp:coreProperties"
			+ " xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
			+ "<dc:title>Minutes</dc:title><dc:creator>Max Muster</dc:creator><dc:subject></dc:subject>"
			+ "<cp:revision>3</cp:revision><dcterms:created>2026-01-02T03:04:05Z</dcterms:created>"
			+ "<cp:lastPrinted>2026-02-03T00:00:00Z</cp:lastPrinted></cp:coreProperties>";

	private static final String APP_XML = "<Properties"
			+ " xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">"
			+ "<Application>LibreOffice</Application><Pages>2</Pages><Company>ACME</Company>"
			+ "<TotalTime>17</TotalTime></Properties>";

	private Status status = new Status();

	private wordHeaderAdapter adapter = new wordHeaderAdapter();

	@BeforeEach
	void init() throws Exception {
		adapter.init(status, 1L);
	}

	private Element get(byte[] input) throws Exception {
		// The input goes in as bytes with no charset or MIME type, and the same call handles all
		// three kinds of input, so the adapter has to tell them apart by their content.
		Document output = adapter.doGet(X4DocumentFactory.createX4Document(input, null, null)).getAsDocument();
		return output.getRootElement();
	}

	@Test
	void readsThePropertiesOfADoc() throws Exception {
		byte[] doc = WordHeaderAdapterTest.class.getResourceAsStream("/sample.doc").readAllBytes();
		// The editing time is a duration, and a zero date is left out: neither may depend on the JVM's zone.
		TimeZone zone = TimeZone.getDefault();
		// The finally block restores the previous default zone even when doGet throws, so later
		// tests in the same JVM are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Element header;
		try {
			header = get(doc);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(Status.OK, status.getStatus());
		assertEquals("WordHeader", header.getName());
		assertEquals("Quarterly Report", header.valueOf("Properties/Title"));
		assertEquals("Jane Doe", header.valueOf("Properties/Author"));
		// An editing time of 2 h 5 min is expected in minutes: 2 * 60 + 5 = 125.
		assertEquals("125", header.valueOf("Properties/EditTime"));
		// sample.doc holds zero dates: never printed, created or modified.
		assertTrue(header.selectNodes("Properties/LastPrintedOn | Properties/CreatedOn | Properties/ModifiedOn").isEmpty());
		// The custom property name contains a space, which is not allowed in an XML name, so the
		// space becomes an underscore.
		assertEquals("PX-42", header.valueOf("UserProperties/Project_Code"));
		// A second call on the same adapter gives the same properties, once.
		assertEquals(header.asXML(), get(doc).asXML());
	}

	@Test
	void readsThePropertiesOfADocx() throws Exception {
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(docx)) {
			// The content-types entry stays empty. Each putNextEntry closes the previous entry,
			// and try-with-resources finishes the zip before its bytes are read.
			zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
			zip.putNextEntry(new ZipEntry("docProps/core.xml"));
			zip.write(CORE_XML.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("docProps/app.xml"));
			zip.write(APP_XML.getBytes(StandardCharsets.UTF_8));
		}
		Element header = get(docx.toByteArray());
		assertEquals(Status.OK, status.getStatus());
		assertEquals("Minutes", header.valueOf("Properties/Title"));
		assertEquals("Max Muster", header.valueOf("Properties/Author"));
		assertEquals("3", header.valueOf("Properties/Revision"));
		assertEquals("ACME", header.valueOf("Properties/Company"));
		// The creation time is copied exactly as written in the core part, in ISO 8601 form with
		// Z, not reformatted.
		assertEquals("2026-01-02T03:04:05Z", header.valueOf("Properties/CreatedOn"));
		assertEquals("17", header.valueOf("Properties/EditTime"));
		// Pages and Application from the app part go under Statistics, as does LastPrinted from
		// the core part. Company and TotalTime go under Properties, with TotalTime renamed to
		// EditTime.
		assertEquals("2", header.valueOf("Statistics/Pages"));
		assertEquals("LibreOffice", header.valueOf("Statistics/Application"));
		assertEquals("2026-02-03T00:00:00Z", header.valueOf("Statistics/LastPrinted"));
		// An empty property gives no element.
		assertTrue(header.selectNodes("Properties/Subject").isEmpty());
	}

	@Test
	void givesAnEmptyHeaderForOtherFiles() throws Exception {
		// setOk comes first, so the 0 checked below shows that doGet itself set the status to 0,
		// which is neither OK nor ERROR.
		status.setOk();
		Element header = get("plain text".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, status.getStatus());
		assertEquals("WordHeader", header.getName());
		// Input in an unknown format gives an empty WordHeader root instead of an error.
		assertFalse(header.hasContent());
	}
}
