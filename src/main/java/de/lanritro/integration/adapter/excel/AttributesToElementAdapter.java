/*
 * Presents one SAX start tag, meaning its element name and its attribute list, through the dom4j
 * Element interface, so code written against dom4j attribute access can read it. Only the name,
 * the attribute count, attribute lookup by name and attribute access by index give answers. Every
 * other Element method throws UnsupportedOperationException with the shared message. The
 * constructor keeps the given Attributes reference without copying it, and each attribute(int)
 * call returns a new view that reads through to it, so values reflect that object's content at the
 * moment they are read. Callers iterate with attributeCount and attribute(int), because the list
 * and iterator accessors throw.
 */
package de.lanritro.integration.adapter.excel;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;
import org.dom4j.Visitor;
import org.dom4j.XPath;
import org.dom4j.tree.AbstractAttribute;
import org.xml.sax.Attributes;

public class AttributesToElementAdapter implements Element {

	/**
	 * Shared by every throwing method, so all unsupported calls fail with the same text.
	 */
	private static final String UNSUPPORTED_MSG = "this brigde did not implement this method. if you need it, implement it.";
	/**
	 * Stored as passed in, not copied, and read again on every supported access, so later changes
	 * to this object show through the wrapper.
	 */
	private Attributes attributes;

	/**
	 * Returned by getName. getQName is not derived from it and throws.
	 */
	private String elementName;

	/**
	 * Neither argument is checked. A null attribute list makes every supported accessor except
	 * getName throw NullPointerException on first use.
	 */
	public AttributesToElementAdapter(String elementName, Attributes attributes) {
		this.elementName = elementName;
		this.attributes = attributes;

	}

	/**
	 * Lookup goes by the SAX qualified name and returns null when no attribute matches. For
	 * example, an attribute written xml:lang is found by "xml:lang", not by "lang". The
	 * two-argument and QName variants further down throw instead of answering.
	 */
	@Override
	public String attributeValue(String name) {
		return attributes.getValue(name);
	}

	/**
	 * Valid indexes for attribute(int) run from 0 to this count minus one; an element without
	 * attributes returns 0 and has no valid index.
	 */
	@Override
	public int attributeCount() {
		return attributes.getLength();
	}

	/**
	 * Builds a new attribute object on each call rather than caching one, and it captures only the
	 * index. With three attributes, attribute(1) reads the second entry's value and local name
	 * each time they are asked for. The index is not range-checked here; an out-of-range index
	 * gives an attribute whose value and name come back null under the SAX Attributes contract.
	 */
	@Override
	public Attribute attribute(final int index) {
		return new AbstractAttribute() {

			private static final long serialVersionUID = 839976467426053553L;

			@Override
			public String getValue() {
				return AttributesToElementAdapter.this.attributes.getValue(index);
			}

			// The qualified name is built from the local name alone, so the namespace URI and
			// prefix of the source attribute are dropped. getDocumentFactory is inherited from the
			// dom4j node base class.
			@Override
			public QName getQName() {
				return getDocumentFactory().createQName(getName());
			}

			@Override
			public String getName() {
				// Uses the local name, so for a prefixed attribute this differs from the qualified
				// name that attributeValue(String) matches on.
				return AttributesToElementAdapter.this.attributes.getLocalName(index);
			}
		};
	}

	/**
	 * The only working name accessor; getQName, getQualifiedName and the namespace accessors all
	 * throw.
	 */
	@Override
	public String getName() {
		return elementName;
	}

	/**
	 * From here to the end of the class every method throws UnsupportedOperationException. This
	 * includes clone and, further down, createCopy, so the wrapper cannot be duplicated through
	 * either.
	 */
	@Override
	public Object clone() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Node and content access throw because the wrapper holds no children. Code that walks
	 * content, through node, nodeCount, content or nodeIterator, fails on its first call.
	 */
	@Override
	public Node node(int index) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public int indexOf(Node node) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public int nodeCount() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element elementByID(String elementID) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List content() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Iterator nodeIterator() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setContent(List content) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void appendContent(Branch branch) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void clearContent() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Processing-instruction queries and changes throw; the wrapper keeps no processing
	 * instructions to return or remove.
	 */
	@Override
	public List processingInstructions() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List processingInstructions(String target) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public ProcessingInstruction processingInstruction(String target) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setProcessingInstructions(List listOfPIs) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Every adder and remover throws, so the wrapper cannot be changed through dom4j, even though
	 * isReadOnly further down throws rather than reporting this.
	 */
	@Override
	public Element addElement(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addElement(QName qname) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addElement(String qualifiedName, String namespaceURI) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean removeProcessingInstruction(String target) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Node node) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Comment comment) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Element element) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(ProcessingInstruction pi) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Node node) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Comment comment) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Element element) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(ProcessingInstruction pi) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void normalize() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Parent and document links are not kept. supportsParent throws instead of returning false, so
	 * generic dom4j code that probes it fails here as well.
	 */
	@Override
	public boolean supportsParent() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element getParent() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setParent(Element parent) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Document getDocument() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setDocument(Document document) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean isReadOnly() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean hasContent() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setText(String text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Paths and serialization would need a parent chain and content, so getPath, getUniquePath,
	 * asXML and write all throw, and the wrapper cannot be turned into XML text through these
	 * methods.
	 */
	@Override
	public String getPath() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getPath(Element context) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getUniquePath() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getUniquePath(Element context) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String asXML() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void write(Writer writer) throws IOException {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public short getNodeType() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getNodeTypeName() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Node detach() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * XPath evaluation is not available in any form, including matches, valueOf and numberValueOf;
	 * callers must read attributes directly.
	 */
	@Override
	public List selectNodes(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Object selectObject(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List selectNodes(String xpathExpression, String comparisonXPathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List selectNodes(String xpathExpression, String comparisonXPathExpression, boolean removeDuplicates) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Node selectSingleNode(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String valueOf(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Number numberValueOf(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean matches(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public XPath createXPath(String xpathExpression) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Node asXPathResult(Element parent) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void accept(Visitor visitor) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * The element's qualified name and namespace are not exposed; getName is the only way to get
	 * the element name.
	 */
	@Override
	public QName getQName() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setQName(QName qname) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Namespace getNamespace() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public QName getQName(String qualifiedName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Namespace getNamespaceForPrefix(String prefix) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Namespace getNamespaceForURI(String uri) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List getNamespacesForURI(String uri) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getNamespacePrefix() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getNamespaceURI() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getQualifiedName() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List additionalNamespaces() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List declaredNamespaces() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Attribute and node adders throw, so the SAX attribute list cannot be extended through this
	 * wrapper.
	 */
	@Override
	public Element addAttribute(String name, String value) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addAttribute(QName qName, String value) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addComment(String comment) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addCDATA(String cdata) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addEntity(String name, String text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addNamespace(String prefix, String uri) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addProcessingInstruction(String target, String text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addProcessingInstruction(String target, Map data) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element addText(String text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Attribute attribute) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(CDATA cdata) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Entity entity) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Text text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void add(Namespace namespace) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Attribute attribute) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(CDATA cdata) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Entity entity) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Namespace namespace) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean remove(Text text) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * The wrapper holds only a name and attributes, not any text, so the text and data accessors
	 * all throw.
	 */
	@Override
	public String getText() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getTextTrim() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String getStringValue() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Object getData() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setData(Object data) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Bulk attribute access throws, so iterate with attributeCount and attribute(int) instead.
	 */
	@Override
	public List attributes() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setAttributes(List attributes) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Iterator attributeIterator() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Lookups that return an Attribute by name throw; attributeValue(String) is the only lookup by
	 * name that works.
	 */
	@Override
	public Attribute attribute(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Attribute attribute(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Unlike the one-argument form, this default-value variant throws. Callers that want a
	 * fallback must test attributeValue(String) for null themselves.
	 */
	@Override
	public String attributeValue(String name, String defaultValue) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String attributeValue(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String attributeValue(QName qName, String defaultValue) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Attribute values cannot be set in either form; the wrapped SAX list is only read.
	 */
	@Override
	public void setAttributeValue(String name, String value) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void setAttributeValue(QName qName, String value) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Child element lookups and iterators throw, since the wrapper has no child elements to
	 * return.
	 */
	@Override
	public Element element(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element element(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List elements() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List elements(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public List elements(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Iterator elementIterator() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Iterator elementIterator(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Iterator elementIterator(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Structure queries throw rather than answering false, so callers cannot use them to classify
	 * this element.
	 */
	@Override
	public boolean isRootElement() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean hasMixedContent() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public boolean isTextOnly() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public void appendAttributes(Element element) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Copies throw in every form, so the wrapper cannot be turned into a detached dom4j element
	 * this way.
	 */
	@Override
	public Element createCopy() {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element createCopy(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public Element createCopy(QName qName) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * Child text lookups throw, for the same reason as the child element lookups above.
	 */
	@Override
	public String elementText(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String elementText(QName qname) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String elementTextTrim(String name) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	@Override
	public String elementTextTrim(QName qname) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}

	/**
	 * The last XPath helper throws as well, so none of dom4j's XPath support works with this
	 * class.
	 */
	@Override
	public Node getXPathResult(int index) {
		throw new UnsupportedOperationException(UNSUPPORTED_MSG);
	}


}
