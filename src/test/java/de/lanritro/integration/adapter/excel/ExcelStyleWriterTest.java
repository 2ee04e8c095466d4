/*
 * Drives ExcelStyleWriter directly. Each call to style builds a dom4j cell element from name/value
 * pairs, styles a new cell on a new sheet with it and returns what POI then holds for that cell.
 * Colour, border, font and orientation attributes are checked on the resulting CellStyle and Font.
 * Errors collected in ExcelWriterErrors are matched by their message text, and equal definitions
 * are expected to share one workbook style. The fields start with an HSSF workbook; one test swaps
 * in an XSSF workbook and a new writer but keeps the same error collector.
 */
package de.lanritro.integration.adapter.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class ExcelStyleWriterTest {

	/**
	 * workbook and styleWriter are not final because one test replaces both. The writer must
	 * always be built on the workbook that style creates cells in.
	 */
	private Workbook workbook = new HSSFWorkbook();
	private ExcelWriterErrors errors = new ExcelWriterErrors();
	private ExcelStyleWriter styleWriter = new ExcelStyleWriter(workbook, errors);

	/**
	 * Styles a new cell after a cell definition with the given attribute names and values.
	 */
	private CellStyle style(String... attributes) {
		Element definition = DocumentHelper.createElement("cell");
		// Attributes come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// when the last name looks for its value.
		for (int i = 0; i < attributes.length; i += 2) {
			definition.addAttribute(attributes[i], attributes[i + 1]);
		}
		// A new sheet per call (S0, S1, and so on) means every cell starts unstyled and sheet
		// names never clash.
		Cell cell = workbook.createSheet("S" + workbook.getNumberOfSheets()).createRow(0).createCell(0);
		styleWriter.setStyle(cell, definition);
		return cell.getCellStyle();
	}

	private Font font(CellStyle style) {
		return workbook.getFontAt(style.getFontIndex());
	}

	@Test
	void readsColoursAsHexRgbOrName() {
		assertEquals(IndexedColors.RED.getIndex(), font(style("fontColor", "#FF0000")).getColor());
		// Spaces around the comma-separated RGB parts are accepted, and 0, 0, 255 is expected to
		// map to the indexed BLUE in an HSSF workbook.
		assertEquals(IndexedColors.BLUE.getIndex(), font(style("fontColor", " 0, 0 ,255 ")).getColor());
		assertEquals(IndexedColors.LIGHT_BLUE.getIndex(), font(style("fontColor", "light_blue")).getColor());
		// borderColor sets every side and borderColorTop overrides one, so the left border is
		// green and the top one red.
		CellStyle borders = style("borderColor", "green", "borderColorTop", "red");
		assertEquals(IndexedColors.GREEN.getIndex(), borders.getLeftBorderColor());
		assertEquals(IndexedColors.RED.getIndex(), borders.getTopBorderColor());
		assertFalse(errors.hasIssues());

		workbook = new XSSFWorkbook();
		styleWriter = new ExcelStyleWriter(workbook, errors);
		// In XSSF a hex colour is kept as RGB bytes rather than mapped to an index, and setting a
		// cell colour also turns on the solid fill pattern.
		XSSFCellStyle filled = (XSSFCellStyle) style("cellColor", "#00FF00");
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0 }, filled.getFillForegroundXSSFColor().getRGB());
		assertEquals(FillPatternType.SOLID_FOREGROUND, filled.getFillPatternEnum());
		assertEquals(IndexedColors.RED.getIndex(), style("cellColor", "RED").getFillForegroundColor());
		// An unknown colour name leaves the cell unfilled and is logged with the name in the
		// message. It is the only expected error, so hasIssues was checked before it.
		assertEquals(FillPatternType.NO_FILL, style("cellColor", "mauve").getFillPatternEnum());
		assertTrue(errors.getErrors().contains("mauve"));
	}

	@Test
	void appliesBordersFontsAndOrientation() {
		// border sets all four sides and borderLeft then overrides the left one, with case
		// ignored.
		CellStyle borders = style("border", "thin", "borderLeft", "THICK");
		assertEquals(BorderStyle.THIN, borders.getBorderTopEnum());
		assertEquals(BorderStyle.THIN, borders.getBorderBottomEnum());
		assertEquals(BorderStyle.THICK, borders.getBorderLeftEnum());

		// Boolean and enum values are read case-insensitively, as TRUE and double show.
		Font font = font(style("fontHeight", "14", "underline", "double", "italic", "TRUE"));
		assertEquals(14, font.getFontHeightInPoints());
		assertEquals(Font.U_DOUBLE, font.getUnderline());
		assertTrue(font.getItalic());

		// Vertical means a rotation of 90 degrees and horizontal 0, while a plain number is taken
		// as degrees.
		assertEquals(90, style("orientation", "Vertical").getRotation());
		assertEquals(0, style("orientation", "horizontal").getRotation());
		assertEquals(45, style("orientation", "45").getRotation());
		assertFalse(errors.hasIssues());
	}

	@Test
	void reportsEachInvalidValue() {
		// All invalid values sit in one definition, so each must be reported on its own instead of
		// only the first.
		style("border", "wavy", "borderTop", "zigzag", "fontHeight", "11.5", "underline", "wavy", "orientation",
				"sideways", "italic", "yes", "fontColor", "#12345", "horizontalAlignment", "MIDDLE");
		String issues = errors.getErrors();
		// The expected texts copy the messages exactly, including the missing space after the
		// attribute name in the border messages.
		assertTrue(issues.contains("the borderis invalid:wavy"), issues);
		assertTrue(issues.contains("the borderTopis invalid:zigzag"), issues);
		assertTrue(issues.contains("The font height value is not a number"), issues);
		assertTrue(issues.contains("The underline value is unknown: wavy"), issues);
		assertTrue(issues.contains("The orientation value sideways is not a number"), issues);
		assertTrue(issues.contains("The italic value needs to be true or false: yes"), issues);
		// #12345 has five hex digits, one short of the six that RRGGBB needs.
		assertTrue(issues.contains("The fontColor is invalid: #12345"), issues);
		assertTrue(issues.contains("The horizontal alignment value is unknown: MIDDLE"), issues);
	}

	@Test
	void sharesOneStyleBetweenEqualDefinitions() {
		// first and same differ in attribute order and value case, so styles are expected to be
		// cached by normalised values. other differs only in bold and so also needs a font of its
		// own.
		CellStyle first = style("bold", "true", "fontColor", "red");
		CellStyle same = style("fontColor", "RED", "bold", "TRUE");
		CellStyle other = style("bold", "false", "fontColor", "red");
		assertEquals(first.getIndex(), same.getIndex());
		assertNotEquals(first.getIndex(), other.getIndex());
		assertNotEquals(first.getFontIndex(), other.getFontIndex());
	}
}
