/*
 * Builds workbook content while the input is read. Each table start creates a sheet, each tr a
 * row, and each td or th the next cell of that row, all numbered from 0 in document order. Tags
 * match by local name ignoring case, so the parser must report local names. Text between a cell's
 * start and end is stored through ExcelWriter.setValue and styles come from ExcelStyleWriter,
 * whose collected problems are thrown when the document ends. Current sheet, row and cell are
 * instance state, so a row needs an enclosing table and a cell an enclosing row.
 */
package de.lanritro.integration.adapter.excel;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoiHandler extends DefaultHandler {

	private static final String TABLE_TAG = "table";
	private static final String ROW_TAG = "tr";
	private static final String CELL_TAG = "td";
	private static final String HEADER_TAG = "th";

	private final Workbook workbook;

	private Sheet table;
	private Row row;
	private Cell cell;

	/**
	 * Counter for tables without a name attribute: the first becomes sheet "unnamed 1", the next
	 * "unnamed 2".
	 */
	private int unnamedTable = 1;
	private int rowNum = 0;
	private int cellNum = 0;
	private final Map<String, CellStyle> cellStyles = new HashMap<>();
	private StringBuilder buffer;
	private boolean forceString;

	private ExcelWriterErrors errors;

	private CreationHelper creationHelper;

	private ExcelStyleWriter styleWriter;

	public PoiHandler(Workbook workbook) {
		this.workbook = workbook;

		CellStyle cellStyleNormal = workbook.createCellStyle();

		CellStyle cellStyleHeader = workbook.createCellStyle();
		Font headerFont = workbook.createFont();
		headerFont.setBold(true);
		cellStyleHeader.setAlignment(HorizontalAlignment.CENTER);
		cellStyleHeader.setFont(headerFont);

		this.cellStyles.put(CELL_TAG, cellStyleNormal);
		this.cellStyles.put(HEADER_TAG, cellStyleHeader);

		this.creationHelper = workbook.getCreationHelper();

		this.errors = new ExcelWriterErrors();
		this.styleWriter = new ExcelStyleWriter(workbook, this.errors);
	}

	@Override
	public void endDocument() throws SAXException {
		// Issues recorded by the style writer during parsing fail the parse here, after all cells
		// have been written.
		if (this.errors.hasIssues()) {
			throw new SAXException(this.errors.getErrors());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The buffer is non-null only between a td or th start and its end, so text outside cells
		// is dropped.
		if (this.buffer == null) {
			return;
		}
		this.buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (TABLE_TAG.equalsIgnoreCase(localName)) {
			this.table = null;

		} else if (ROW_TAG.equalsIgnoreCase(localName)) {
			this.row = null;

		} else if (CELL_TAG.equalsIgnoreCase(localName) || HEADER_TAG.equalsIgnoreCase(localName)) {
			// Text of nested elements inside the cell is included too. An empty cell gives an
			// empty string, which becomes an empty text cell.
			String content = this.buffer.toString();
			ExcelWriter.setValue(this.cell, content, this.forceString, this.creationHelper);
			this.buffer = null;
			this.cell = null;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (TABLE_TAG.equalsIgnoreCase(localName)) {
			String name = atts.getValue("name");
			if (name == null) {
				name = "unnamed " + this.unnamedTable;
				this.unnamedTable++;
			}
			// A name already used by another sheet makes createSheet throw, which ends the parse.
			this.table = this.workbook.createSheet(name);
			this.rowNum = 0;

		} else if (ROW_TAG.equalsIgnoreCase(localName)) {
			this.row = this.table.createRow(this.rowNum);
			this.rowNum++;
			this.cellNum = 0;

		} else if (CELL_TAG.equalsIgnoreCase(localName) || HEADER_TAG.equalsIgnoreCase(localName)) {
			this.cell = row.createCell(this.cellNum);
			this.cellNum++;
			this.forceString = Boolean.parseBoolean(atts.getValue("forceString"));

			if (HEADER_TAG.equalsIgnoreCase(localName)) {
				this.styleWriter.setHeaderStyle(this.cell, localName, atts);
			} else {
				this.styleWriter.setStyle(this.cell, localName, atts);
			}

			this.buffer = new StringBuilder();
		}
	}
}
