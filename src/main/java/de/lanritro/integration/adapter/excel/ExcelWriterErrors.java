/*
 * Collects error messages per dom4j element in a HashMultimap, so a repeated message for the same
 * element is kept once. It renders them as one text report in which elements appear in no defined
 * order.
 */
package de.lanritro.integration.adapter.excel;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.awt.Point;
import java.util.Optional;

import org.dom4j.Element;

public class ExcelWriterErrors {
	private Multimap<Element, String> issues = HashMultimap.create();

	public void addIssueForCell(String message, Element cellDefintion) {
		this.issues.put(cellDefintion, message);
	}

	public boolean hasIssues() {
		return !this.issues.isEmpty();
	}

	public String getErrors() {
		if (!this.hasIssues()) {
			return "";
		}
		StringBuilder errors = new StringBuilder();
		for (Element cellDefinition : this.issues.keySet()) {
			errors.append("\nissues in ").append(cellDefinition.getName());
			// Point x is col and y is row, so an element with row 5 and col 3 is shown as [3,5].
			this.cellPosition(cellDefinition).ifPresent(e -> errors.append('[').append(e.x).append(',').append(e.y).append(']'));
			errors.append('\n');
			Joiner.on(",\n").appendTo(errors, this.issues.get(cellDefinition));
		}
		return errors.toString();
	}

	/**
	 * Empty when either attribute is missing or not an integer; the report then shows only the
	 * element name.
	 */
	private Optional<Point> cellPosition(Element e) {
		if (e.attributeValue("row") == null || e.attributeValue("col") == null) {
			return Optional.empty();
		}

		try {
			return Optional.of(new Point(Integer.parseInt(e.attributeValue("col")), Integer.parseInt(e.attributeValue("row"))));
		} catch (NumberFormatException ex) {
			return Optional.empty();
		}
	}
}
