/*
 * Feeds DocxExtractor the core and app property parts one at a time. It checks that allInputRead
 * turns true only after both, that getters give Optional.empty for an element that is absent or
 * empty, and that values read from the core part stay available after the app part is read.
 */
package de.lanritro.integration.adapter.wordheaderadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DocxExtractorTest {

	@Test
	void aMissingOrEmptyPartGivesNoValues() throws Exception {
		DocxExtractor extractor = new DocxExtractor();
		extractor.readCoreXml(WordHeaderAdapterTest.CORE_XML.getBytes(StandardCharsets.UTF_8));
		assertFalse(extractor.allInputRead());
		assertEquals(Optional.of("Minutes"), extractor.getTitle());
		assertEquals(Optional.empty(), extractor.getSubject());
		assertEquals(Optional.empty(), extractor.getPages());

		extractor.readAppXml("<Properties/>".getBytes(StandardCharsets.UTF_8));
		assertTrue(extractor.allInputRead());
		assertEquals(Optional.empty(), extractor.getApplication());
		assertEquals(Optional.of("Max Muster"), extractor.getCreator());
	}
}
