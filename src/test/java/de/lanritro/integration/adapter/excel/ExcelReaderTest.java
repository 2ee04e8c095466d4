/*
 * Builds small XLSX workbooks in memory with Apache POI, runs them through ExcelReader and checks
 * the XML it returns. read configures the reader's formatter by class name. document serialises a
 * workbook into an X4Document. readRow asserts an OK status and picks row 0 of sheet Data out of
 * the result. cell puts every cell into that single row and gives a cell its own style when a data
 * format is named. The tests cover each cell type, the naming schemes of two formatters, a missing
 * formatter and how date formats are told apart from plain numbers.
 */
package de.lanritro.integration.adapter.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class ExcelReaderTest {

	/**
	 * Formatter names are resolved as classes in this package, so a test passes only the simple
	 * class name.
	 */
	private static final String PACKAGE = "de.lanritro.integration.adapter.excel.";

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so each test starts
	 * with its own unset status.
	 */
	private Status status = new Status();

	/**
	 * Package-visible and static so that ExcelWriterTest can read back the workbooks it writes. A
	 * null formatter leaves the configuration as init left it, which needsAFormatter relies on.
	 */
	static X4Document read(X4Document workbook, String formatter, Status status) throws Exception {
		ExcelReader reader = new ExcelReader();
		reader.init(status, 1L);
		if (formatter != null) {
			((ExcelReader.Configuration) reader.getConfigurationBean()).setFormatter(PACKAGE + formatter);
		}
		return reader.doReadSpreadsheet(workbook);
	}

	private static X4Document document(Workbook workbook) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		return X4DocumentFactory.createX4Document(bytes.toByteArray(), null, null);
	}

	private Element readRow(Workbook workbook, String formatter) throws Exception {
		Document output = read(document(workbook), formatter, status).getAsDocument();
		assertEquals(Status.OK, status.getStatus());
		// selectSingleNode gives null if the reader names the sheet, the row or its rowId
		// differently, and the tests then fail on the first valueOf call.
		return (Element) output.selectSingleNode("/Workbook/Sheet[@name='Data']/Row[@rowId='0']");
	}

	private static Cell cell(Workbook workbook, int column, String format) {
		// Only the first call creates sheet Data with row 0. Later calls reuse that row, so every
		// cell of a workbook lands in row 0 of the first sheet.
		if (workbook.getNumberOfSheets() == 0) {
			workbook.createSheet("Data").createRow(0);
		}
		Row row = workbook.getSheetAt(0).getRow(0);
		Cell cell = row.createCell(column);
		// Each formatted cell gets a new CellStyle. getFormat returns the index of an existing
		// format code or registers a new one.
		if (format != null) {
			CellStyle style = workbook.createCellStyle();
			style.setDataFormat(workbook.createDataFormat().getFormat(format));
			cell.setCellStyle(style);
		}
		return cell;
	}

	private static Workbook workbookOfEachKind() {
		Workbook workbook = new XSSFWorkbook();
		cell(workbook, 0, null).setCellValue("text");
		cell(workbook, 1, null).setCellValue(2.5);
		// GregorianCalendar months count from zero, so the month argument 2 shows up as 03 in the
		// expected value.
		cell(workbook, 2, "yyyy-mm-dd").setCellValue(new GregorianCalendar(2026, 2, 4).getTime());
		Cell formula = cell(workbook, 3, null);
		formula.setCellFormula("B1*2");
		// Evaluating stores the cached result 2.5 * 2 = 5 in the cell, and the reader is expected
		// to report it as the value next to the formula text.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateFormulaCellEnum(formula);
		cell(workbook, 4, null).setCellValue(true);
		// Column 27 leaves a gap after column 4, which checks that sparse cells keep their real
		// index. In letters it is AB: A to Z cover 0 to 25, AA is 26 and AB is 27.
		cell(workbook, 27, null).setCellValue("far");
		return workbook;
	}

	@Test
	void readsEachKindOfCellWithTheDefaultFormatter() throws Exception {
		Element row = readRow(workbookOfEachKind(), "DefaultFormatter");
		assertEquals("string text", row.valueOf("Cell[@colId='0']/@type") + " " + row.valueOf("Cell[@colId='0']"));
		assertEquals("numeric 2.5", row.valueOf("Cell[@colId='1']/@type") + " " + row.valueOf("Cell[@colId='1']"));
		assertEquals("date 2026-03-04", row.valueOf("Cell[@colId='2']/@type") + " " + row.valueOf("Cell[@colId='2']"));
		assertEquals("formula B1*2 5", row.valueOf("Cell[@colId='3']/@type") + " "
				+ row.valueOf("Cell[@colId='3']/@formula") + " " + row.valueOf("Cell[@colId='3']"));
		assertEquals("boolean true", row.valueOf("Cell[@colId='4']/@type") + " " + row.valueOf("Cell[@colId='4']"));
		// No type is checked for column 27, only that its value survives the gap.
		assertEquals("far", row.valueOf("Cell[@colId='27']"));
	}

	@Test
	void namesCellsByNumberOrByLetters() throws Exception {
		Element numbered = readRow(workbookOfEachKind(), "NumberedCellFormatter");
		assertEquals("text", numbered.valueOf("Cell_0"));
		// Numbered element names use the zero-based column index, and the colId attribute is still
		// written alongside.
		assertEquals("far", numbered.valueOf("Cell_27[@colId='27']"));

		Element labeled = readRow(workbookOfEachKind(), "LabeledCellFormatter");
		// Lettered names follow spreadsheet columns: index 0 is A, 4 is E and 27 is AB.
		assertEquals("text", labeled.valueOf("Cell_A"));
		assertEquals("true", labeled.valueOf("Cell_E"));
		assertEquals("far", labeled.valueOf("Cell_AB[@colId='27']"));
	}

	@Test
	void needsAFormatter() throws Exception {
		X4Document output = read(document(workbookOfEachKind()), null, status);
		assertEquals(Status.ERROR, status.getStatus());
		// Without a formatter the output holds only this message instead of XML, so it is read as
		// raw text.
		assertEquals("No formatter.", new String(output.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void tellsDatesAndTimesByTheirFormat() throws Exception {
		Workbook workbook = new XSSFWorkbook();
		// Quoted text in a format is no date part.
		cell(workbook, 0, "0 \"dd\"").setCellValue(3);
		// A time-only format gives just the time with milliseconds. The value 0.5 of a day is 12
		// hours, hence 12:00:00.000.
		cell(workbook, 1, "h:mm").setCellValue(0.5);
		cell(workbook, 2, "m/d/yy h:mm").setCellValue(new GregorianCalendar(2026, 2, 4, 10, 30).getTime());
		// In mmm-yy the m letters stand beside a year, so the cell counts as a date and prints in
		// the date-only form.
		cell(workbook, 3, "mmm-yy").setCellValue(new GregorianCalendar(2026, 2, 4).getTime());
		Element row = readRow(workbook, "DefaultFormatter");
		// The quoted dd is literal text, so cell 0 stays numeric and prints as 3 rather than 3.0.
		assertEquals("numeric 3", row.valueOf("Cell[@colId='0']/@type") + " " + row.valueOf("Cell[@colId='0']"));
		assertEquals("12:00:00.000", row.valueOf("Cell[@colId='1']"));
		assertEquals("2026-03-04 10:30:00", row.valueOf("Cell[@colId='2']"));
		assertEquals("2026-03-04", row.valueOf("Cell[@colId='3']"));
	}
}
