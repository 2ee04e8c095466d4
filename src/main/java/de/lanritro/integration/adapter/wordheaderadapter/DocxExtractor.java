/*
 * Reads two property XML parts, one rooted at coreProperties and one at Properties, from byte
 * arrays and answers single-field lookups against them. Each read method parses its bytes with a
 * SAXReader that turns every external entity into empty input, stores the parsed document,
 * collects the namespaces declared on its root and marks that part as read. Each getter builds an
 * XPath for one child of the expected root and hands it to selectInCore or selectInApp, which both
 * end in selectInDoc. Getters may run before either read; they then search an empty document and
 * yield an empty Optional.
 */
package de.lanritro.integration.adapter.wordheaderadapter;

import de.lanritro.integration.util.XML10Support;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class DocxExtractor {

	// XPaths
	private final static String APP_ROOT_XPATH = "/*[local-name()='Properties']";

	/**
	 * Roots and children are matched by local-name() only, so a lookup finds its element whatever
	 * prefix or namespace URI the part uses.
	 */
	private final static String CORE_ROOT_XPATH = "/*[local-name()='coreProperties']";

	private final static String CREATOR = CORE_ROOT_XPATH + "/*[local-name()='creator']";
	private final static String LAST_MODIFIED_BY = CORE_ROOT_XPATH + "/*[local-name()='lastModifiedBy']";
	private final static String REVISION = CORE_ROOT_XPATH + "/*[local-name()='revision']";
	private final static String LAST_PRINTED = CORE_ROOT_XPATH + "/*[local-name()='lastPrinted']";
	private final static String CREATED = CORE_ROOT_XPATH + "/*[local-name()='created']";
	private final static String MODIFIED = CORE_ROOT_XPATH + "/*[local-name()='modified']";
	private final static String TITLE = CORE_ROOT_XPATH + "/*[local-name()='title']";
	private final static String SUBJECT = CORE_ROOT_XPATH + "/*[local-name()='subject']";
	private final static String KEYWORDS = CORE_ROOT_XPATH + "/*[local-name()='keywords']";
	private final static String DESCRIPTION = CORE_ROOT_XPATH + "/*[local-name()='description']";

	private final static String TEMPLATE = APP_ROOT_XPATH + "/*[local-name()='Template']";
	private final static String PAGES = APP_ROOT_XPATH + "/*[local-name()='Pages']";
	private final static String WORDS = APP_ROOT_XPATH + "/*[local-name()='Words']";
	private final static String CHARACTERS = APP_ROOT_XPATH + "/*[local-name()='Characters']";
	private final static String CHARACTERS_WITH_SPACES = APP_ROOT_XPATH + "/*[local-name()='CharactersWithSpaces']";
	private final static String APPLICATION = APP_ROOT_XPATH + "/*[local-name()='Application']";
	private final static String LINES = APP_ROOT_XPATH + "/*[local-name()='Lines']";
	private final static String PARAGRAPHS = APP_ROOT_XPATH + "/*[local-name()='Paragraphs']";
	private final static String COMPANY = APP_ROOT_XPATH + "/*[local-name()='Company']";
	private final static String TOTAL_TIME = APP_ROOT_XPATH + "/*[local-name()='TotalTime']";
	
	/**
	 * Both start as empty documents, so a getter called before its read method finds no root and
	 * returns empty instead of failing.
	 */
	private Document app = DocumentHelper.createDocument();
	private Document core = DocumentHelper.createDocument();

	/**
	 * Each flag is set only after a parse has succeeded, because reader.read throws first on bad
	 * input; a failed read also leaves the earlier document and namespace map in place.
	 */
	private boolean appRead;
	private boolean coreRead;
	
	/**
	 * Replaced on each successful read with the root's prefix-to-URI declarations, then applied to
	 * every XPath that runs against that part.
	 */
	private Map<String, String> coreNamespaces = Collections.emptyMap();	
	private Map<String, String> appNamespaces = Collections.emptyMap();	

	/**
	 * The bytes must hold a whole XML document; calling this again replaces the previous app part.
	 */
	public void readAppXml(byte[] content) throws DocumentException {
		SAXReader reader = new SAXReader();
		// do not resolve external entities
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		app = reader.read(new ByteArrayInputStream(content));
		appNamespaces = rootNamespaces(app);
		appRead = true;
	}

	public void readCoreXml(byte[] content) throws DocumentException {
		SAXReader reader = new SAXReader();
		// do not resolve external entities
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		core = reader.read(new ByteArrayInputStream(content));			
		coreNamespaces = rootNamespaces(core);
		coreRead = true;
	}

	/**
	 * True only once both parts have been parsed at least once; getters do not check it.
	 */
	public boolean allInputRead() {
		return appRead && coreRead;
	}

	public Optional<String> getTitle() {
		return selectInCore(DocumentHelper.createXPath(TITLE));
	}

	public Optional<String> getSubject() {
		return selectInCore(DocumentHelper.createXPath(SUBJECT));
	}

	public Optional<String> getCreator() {
		return selectInCore(DocumentHelper.createXPath(CREATOR));
	}

	public Optional<String> getKeywords() {
		return selectInCore(DocumentHelper.createXPath(KEYWORDS));
	}

	public Optional<String> getDescription() {
		return selectInCore(DocumentHelper.createXPath(DESCRIPTION));
	}

	public Optional<String> getTemplate() {
		return selectInApp(DocumentHelper.createXPath(TEMPLATE));
	}

	public Optional<String> getLastModifiedBy() {
		return selectInCore(DocumentHelper.createXPath(LAST_MODIFIED_BY));
	}

	public Optional<String> getRevision() {
		return selectInCore(DocumentHelper.createXPath(REVISION));
	}

	public Optional<String> getModified() {
		return selectInCore(DocumentHelper.createXPath(MODIFIED));
	}

	public Optional<String> getCreated() {
		return selectInCore(DocumentHelper.createXPath(CREATED));
	}

	public Optional<String> getLastPrinted() {
		return selectInCore(DocumentHelper.createXPath(LAST_PRINTED));
	}

	public Optional<String> getPages() {
		return selectInApp(DocumentHelper.createXPath(PAGES));
	}

	public Optional<String> getWords() {
		return selectInApp(DocumentHelper.createXPath(WORDS));
	}

	public Optional<String> getCharacters() {
		return selectInApp(DocumentHelper.createXPath(CHARACTERS));
	}

	public Optional<String> getApplication() {
		return selectInApp(app.createXPath(APPLICATION));
	}

	public Optional<String> getLines() {
		return selectInApp(DocumentHelper.createXPath(LINES));
	}

	public Optional<String> getParagraphs() {
		return selectInApp(DocumentHelper.createXPath(PARAGRAPHS));
	}

	public Optional<String> getCompany() {
		return selectInApp(DocumentHelper.createXPath(COMPANY));
	}

	public Optional<String> getCharactersWithSpaces() {
		return selectInApp(DocumentHelper.createXPath(CHARACTERS_WITH_SPACES));
	}
	
	public Optional<String> getTotalTime() {
		return selectInApp(DocumentHelper.createXPath(TOTAL_TIME));
	}

	/**
	 * A default namespace is stored under the empty prefix. Only declarations on the root element
	 * are collected, not those on child elements.
	 */
	private Map<String, String> rootNamespaces(final Document d) {
		return d.getRootElement().declaredNamespaces().stream()
				.collect(Collectors.toMap(Namespace::getPrefix, Namespace::getURI));
	}

	private Optional<String> selectInCore(final XPath xpath) {
		return selectInDoc(xpath, core, coreNamespaces);
	}

	private Optional<String> selectInApp(final XPath xpath) {
		return selectInDoc(xpath, app, appNamespaces);
	}
	
	/**
	 * The namespace map is set on the XPath before each search; every getter builds a new XPath,
	 * so no XPath is shared between calls.
	 */
	private Optional<String> selectInDoc(final XPath xpath, final Document d, final Map<String, String> namespaces) {
		xpath.setNamespaceURIs(namespaces);
		// A missing element gives null, so the Optional is empty. An element with no text, such as
		// an empty Pages element, gives an empty string, which the filter also turns into empty.
		// Text such as "3" passes through XML10Support.filterToValidXmlString before it is
		// returned.
		return Optional.ofNullable(xpath.selectSingleNode(d))
				.map(Node::getText)
				.filter(e -> e.length() > 0)
				.map(XML10Support::filterToValidXmlString);
	}

}
