/*
 * Exercises both of ExcelWriter's operations end to end and reads the results back with POI's
 * WorkbookFactory. doCreateSpreadsheet turns table markup into an XLS or an XLSX, depending on
 * generateOOXML. doFillTemplate writes cell, column and row definitions into a template workbook
 * loaded from a URL, or into a new workbook when no templateUrl is given. writer builds an adapter
 * that reports through the shared status field, and template saves a workbook into a JUnit
 * temporary folder and returns its file URI. The last test hands filled output to
 * ExcelReaderTest.read to see whether formulas were recalculated.
 */
package de.lanritro.integration.adapter.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelWriterTest {

	/**
	 * The table has one header row, with a row height and a column width, and one data row. The
	 * data row holds a date preset, a currency preset, a forced string that must keep its leading
	 * zeros and a plain text cell.
	 */
	private static final String TABLE = "<workbook><table name=\"Sales\">"
			+ "<tr height=\"30\"><th width=\"20\">Date</th><th>Amount</th><th>Code</th><th>Note</th></tr>"
			+ "<tr><td formatNumber=\"date\">2026-12-01 09:30:00</td><td formatNumber=\"currency1\">1234.5</td><td forceString=\"true\">007</td><td>hello</td></tr>"
			+ "</table></workbook>";

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so template files
	 * never outlive a test.
	 */
	@TempDir
	Path folder;

	private Status status = new Status();

	private ExcelWriter writer(boolean ooxml, boolean recalc) throws Exception {
		ExcelWriter writer = new ExcelWriter();
		writer.init(status, 1L);
		writer.getConfigurationBean().setGenerateOOXML(ooxml);
		// The settings are applied after init, on the bean that getConfigurationBean returns.
		writer.getConfigurationBean().setRecalc(recalc);
		return writer;
	}

	private X4Document create(String tables, boolean ooxml) throws Exception {
		return writer(ooxml, false).doCreateSpreadsheet(X4DocumentFactory.createX4Document(tables, "UTF-8", "text/xml"));
	}

	private X4Document fill(String cells, boolean recalc) throws Exception {
		return writer(false, recalc).doFillTemplate(X4DocumentFactory.createX4Document(cells, "UTF-8", "text/xml"));
	}

	private static String text(X4Document document) throws Exception {
		return new String(document.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private String template(Workbook workbook) throws Exception {
		// The file extension follows the workbook kind, so an HSSF template is saved as .xls and
		// an XSSF one as .xlsx.
		Path file = folder.resolve(workbook instanceof HSSFWorkbook ? "template.xls" : "template.xlsx");
		try (OutputStream out = Files.newOutputStream(file)) {
			workbook.write(out);
		}
		// The writer receives the template as a file: URI in templateUrl, so it loads templates by
		// URL.
		return file.toUri().toString();
	}

	@Test
	void createsAnXlsOrAnXlsxFromTables() throws Exception {
		// One loop runs the same checks on both formats. The status field is shared across the
		// passes, so an OK from the first pass stays unless the second sets another value.
		for (boolean ooxml : new boolean[] { false, true }) {
			Workbook workbook = WorkbookFactory.create(create(TABLE, ooxml).getAsInputStream());
			assertEquals(Status.OK, status.getStatus());
			assertEquals(ooxml, workbook instanceof XSSFWorkbook);
			Sheet sheet = workbook.getSheet("Sales");
			Cell header = sheet.getRow(0).getCell(0);
			assertEquals("Date", header.getStringCellValue());
			assertTrue(workbook.getFontAt(header.getCellStyle().getFontIndex()).getBold());
			assertEquals(HorizontalAlignment.CENTER, header.getCellStyle().getAlignmentEnum());
			// Column widths are stored in 1/256 of a character, so width 20 becomes 20 * 256 =
			// 5120.
			assertEquals(20 * 256, sheet.getColumnWidth(0));
			assertEquals(30f, sheet.getRow(0).getHeightInPoints());

			Row row = sheet.getRow(1);
			// getExcelDate turns the parsed time into the serial day number the cell should hold.
			// The parser and getExcelDate both use the JVM's default zone, so the comparison does
			// not depend on it.
			double date = DateUtil.getExcelDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 09:30:00"));
			assertEquals(date, row.getCell(0).getNumericCellValue());
			assertEquals(1234.5, row.getCell(1).getNumericCellValue());
			// The presets are stored format codes, and a data cell does not take the bold header font.
			assertEquals("01/12/2026", new DataFormatter(Locale.US).formatCellValue(row.getCell(0)));
			// DataFormatter applies the format codes stored in the cells. The currency1 preset is
			// expected to give two decimals, a thousands separator and a trailing currency sign.
			assertEquals("1,234.50 \u20ac", new DataFormatter(Locale.US).formatCellValue(row.getCell(1)));
			assertFalse(workbook.getFontAt(row.getCell(1).getCellStyle().getFontIndex()).getBold());
			// forceString keeps 007 as a text cell. As a number it would lose its leading zeros.
			assertEquals(CellType.STRING, row.getCell(2).getCellTypeEnum());
			assertEquals("007", row.getCell(2).getStringCellValue());
			assertEquals("hello", row.getCell(3).getStringCellValue());
		}
	}

	@Test
	void reportsTablesItCannotWrite() throws Exception {
		// The status is reset to OK first, so the ERROR seen afterwards can only come from this
		// create call.
		status.setOk();
		// A table without a name attribute and without a header row is expected to end in ERROR.
		create("<workbook><table><tr><td>1</td></tr></table></workbook>", false);
		assertEquals(Status.ERROR, status.getStatus());

		status.setOk();
		// One invalid style value in an otherwise valid table fails the whole operation, and its
		// message appears in the output.
		String output = text(create(TABLE.replace("<td>hello", "<td bold=\"maybe\">hello"), false));
		assertEquals(Status.ERROR, status.getStatus());
		assertTrue(output.contains("The bold value needs to be true or false: maybe"), output);
	}

	@Test
	void fillsATemplate() throws Exception {
		Workbook template = new XSSFWorkbook();
		// Row 0 holds a header that must survive the fill. Row 1 exists but is empty, so the
		// writer fills an existing row.
		template.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("Header");
		template.getSheet("Sheet1").createRow(1);
		String cells = "<template templateUrl=\"" + template(template) + "\">"
				+ "<cell sheet=\"Sheet1\" row=\"1\" col=\"0\" value=\"42\"/>"
				+ "<cell sheet=\"Sheet1\" row=\"1\" col=\"1\" value=\"0815\" forceString=\"true\" bold=\"true\"/>"
				+ "<columnProperties sheet=\"Sheet1\"><column id=\"1\" width=\"30\"/></columnProperties>"
				+ "<rowProperties sheet=\"Sheet1\"><row id=\"1\" height=\"25\"/></rowProperties></template>";

		Workbook workbook = WorkbookFactory.create(fill(cells, false).getAsInputStream());
		assertEquals(Status.OK, status.getStatus());
		Sheet sheet = workbook.getSheet("Sheet1");
		assertEquals("Header", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(42.0, sheet.getRow(1).getCell(0).getNumericCellValue());
		Cell forced = sheet.getRow(1).getCell(1);
		assertEquals("0815", forced.getStringCellValue());
		assertTrue(workbook.getFontAt(forced.getCellStyle().getFontIndex()).getBold());
		// Width 30 becomes 30 * 256 = 7680 units, the same scale as in the table test.
		assertEquals(30 * 256, sheet.getColumnWidth(1));
		assertEquals(25f, sheet.getRow(1).getHeightInPoints());
	}

	@Test
	void fillsANewWorkbookWithoutTemplate() throws Exception {
		X4Document output = fill("<template><cell sheet=\"New\" row=\"0\" col=\"0\" value=\"x\"/>"
				+ "<rowProperties sheet=\"New\"><row id=\"1\" height=\"25\"/></rowProperties></template>", false);
		Workbook workbook = WorkbookFactory.create(output.getAsInputStream());
		assertEquals(Status.OK, status.getStatus());
		// Without a templateUrl, and with generateOOXML off in fill, the new workbook is expected
		// to be HSSF.
		assertTrue(workbook instanceof HSSFWorkbook);
		assertEquals("x", workbook.getSheet("New").getRow(0).getCell(0).getStringCellValue());
		// A row that holds no cell is created for its properties.
		assertEquals(25f, workbook.getSheet("New").getRow(1).getHeightInPoints());
	}

	@Test
	void listsInvalidStyleValues() throws Exception {
		String output = text(fill("<template><cell sheet=\"S\" row=\"2\" col=\"1\" value=\"x\" bold=\"maybe\""
				+ " fontColor=\"mauve\"/></template>", false));
		assertEquals(Status.ERROR, status.getStatus());
		// Issues are grouped per cell, named by column then row, so col 1 row 2 appears as
		// cell[1,2].
		assertTrue(output.contains("issues in cell[1,2]"), output);
		assertTrue(output.contains("The bold value needs to be true or false: maybe"), output);
		assertTrue(output.contains("The fontColor is invalid: mauve"), output);
	}

	@Test
	void readsTheCachedFormulaResultUnlessRecalculated() throws Exception {
		Workbook template = new HSSFWorkbook();
		Row row = template.createSheet("Data").createRow(0);
		row.createCell(0).setCellValue(1);
		row.createCell(1).setCellFormula("A1*2");
		// evaluateAll stores the result of A1*2 = 2 in the template as the formula's cached value.
		template.getCreationHelper().createFormulaEvaluator().evaluateAll();
		String cells = "<template templateUrl=\"" + template(template) + "\">"
				+ "<cell sheet=\"Data\" row=\"0\" col=\"0\" value=\"5\"/></template>";

		// readStatus is shared by both reads and never checked, because only the returned values
		// matter here. LabeledCellFormatter names column 1 Cell_B.
		Status readStatus = new Status();
		String cached = ExcelReaderTest.read(fill(cells, false), "LabeledCellFormatter", readStatus).getAsDocument()
				.valueOf("//Cell_B");
		String recalculated = ExcelReaderTest.read(fill(cells, true), "LabeledCellFormatter", readStatus).getAsDocument()
				.valueOf("//Cell_B");
		// With recalc off the formula keeps its cached 2 although A1 is now 5. With recalc on it
		// becomes 5 * 2 = 10.
		assertEquals("2", cached);
		assertEquals("10", recalculated);
	}
}
