/*
 * Turns XML input into an Excel workbook in one of two ways. Create Spreadsheet streams the input
 * through PoiHandler, which builds one sheet per table element. It then parses the same input
 * again as a dom4j document to apply column widths from each table's first row and heights from
 * every row. Fill Template parses the input once, loads a template workbook from a URL or starts
 * an empty one, and writes each cell, columnProperties and rowProperties element into it while
 * collecting cell problems. Both operations can recalculate formulas, report through the Status
 * given to init and return either the workbook bytes or a text error document.
 */
package de.lanritro.integration.adapter.excel;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This adapter creates a spreadsheet out of an XML document with table
 * elements, or fills an existing template with cell values and column and row
 * properties.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Microsoft Excel Writer", category = "Office", description = "Converts an XML document with a specific table structure into a Microsoft Excel file (available in the .xls format Excel 97 \\u2013 2003 or in the XML-based OOXML format .xlsx) or it fills an existing Excel file (in the .xls format Excel 97 \\u2013 2003 or in the XML-based OOXML format .xlsx) with data from an input XML document with a specific table structure.", configurationBeanClass = ExcelWriter.Configuration.class, version = "1.0.0")
@ConverterIcon
public class ExcelWriter implements Adapter {
	private static final String HEIGHT = "height";

	private static final String THE_ATTRIBUTE_ID_IS_MANDATORY = "The attribute id is mandatory";

	private static final String ID = "id";

	private static final String TR = "tr";

	private static final String NAME = "name";

	private static final String TABLE = "table";

	private static final String AUTOFIT = "autofit";

	private static final String WIDTH = "width";

	private static final String FORCE_STRING = "forceString";

	private static final String VALUE = "value";

	private static final String COL = "col";

	private static final String ROW = "row";

	private static final String SHEET = "sheet";

	private static final String COLUMN_PROPERTIES = "columnProperties";

	private static final String TEMPLATE_URL = "templateUrl";

	/**
	 * System property whose value, mapped to an IANA name, is passed as the encoding of the
	 * returned workbook bytes.
	 */
	private static final String FILE_ENCODING = "file.encoding";

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelWriter.class);

	/**
	 * Values matching this pattern are written as date cells by setValue unless forceString is
	 * set.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private final Configuration configuration = new Configuration();

	/**
	 * Set only by init, so init must run before either operation; both operations call it on
	 * success and on every error path.
	 */
	private Status status;

	@Override
	public void init(Status status, long adapterId) throws AdapterException {
		this.status = status;
	}

	@AdapterOperation(name = "Create Spreadsheet")
	public X4Document doCreateSpreadsheet(X4Document input) {

		// The workbook type follows generateOOXML: XSSF for .xlsx, HSSF for .xls.
		Workbook workbook = this.createNewWorkbook();
		PoiHandler handler = new PoiHandler(workbook);
		Document document;
		try {
			try {
				// The handler fills the workbook as the input is read. Any failure here, including
				// issues the handler raises at the end of the document, is returned as its message
				// text with no MIME type and without logging.
				input.parseWithHandler(handler);
			} catch (Exception e) {
				this.status.setError();
				return X4DocumentFactory.createX4Document(e.getMessage(), StandardCharsets.UTF_8.name(), null);
			}
			// Recalculation runs before column and row sizes are applied, on the sheets the
			// handler has just filled.
			handleRecalculation(workbook);

			// The handler keeps no structure, so the input is parsed again as a dom4j document to
			// find the tables and rows whose sizing attributes are applied next. A parse failure
			// is thrown and turned into an error document by the outer catch.
			document = getDocument(input);

			this.applyWidthToColumns(document, workbook);
			// This step needs a name attribute on every table. A table without one still gets an
			// "unnamed N" sheet from the handler, but here it makes the whole operation return an
			// error.
			this.applyHeightToRows(document, workbook);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			workbook.write(baos);
			this.status.setOk();
			final String systemEncoding = MimeTypeUtils.getIANAEncodingName(System.getProperty(FILE_ENCODING));
			return X4DocumentFactory.createX4Document(baos.toByteArray(), systemEncoding, this.getMimeType());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			this.status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
		}
	}

	@AdapterOperation(name = "Fill Template")
	public X4Document doFillTemplate(X4Document input) {
		Document document;
		try {
			document = input.getAsDocument();
		} catch (DocumentException e) {
			LOGGER.error(e.getMessage(), e);
			this.status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), "text/plain");
		}
		Element root = document.getRootElement();

		// A templateUrl attribute on the root element wins over the configured URL; a blank or
		// missing attribute falls back to the configuration.
		String templateUrl = root.attributeValue(TEMPLATE_URL);
		if (templateUrl == null || templateUrl.trim().length() == 0) {
			templateUrl = this.configuration.getTemplateUrl();
		}
		Workbook workbook;
		try {
			// An unreadable template URL already falls back to an empty workbook inside
			// determineWorkbook, so only a stream that is not a valid workbook ends the operation
			// here.
			workbook = determineWorkbook(templateUrl);
		} catch (InvalidFormatException e) {
			LOGGER.error("Problems while converting the input to a Excel-Workbook", e);
			this.status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), "text/plain");
		}

		// One error collector is shared by all cell elements and by the style writer, so every
		// problem is gathered before the result is decided.
		ExcelWriterErrors errors = new ExcelWriterErrors();
		ExcelStyleWriter styleWriter = new ExcelStyleWriter(workbook, errors);

		List<Element> cells = root.elements("cell");
		// Cells are written in document order, so a later element with the same sheet, row and col
		// overwrites the earlier value.
		cells.forEach(cellElement -> setCellValue(cellElement, workbook, styleWriter, errors));

		// Column and row properties run after the cells. Unlike cell problems, a missing id or a
		// non-numeric id, width or height throws out of this method instead of being collected.
		List<Element> columnsProperties = root.elements(COLUMN_PROPERTIES);
		columnsProperties
				.forEach(columnPropertiesElement -> setColumnPropertiesFillingTemplate(columnPropertiesElement, workbook, styleWriter));

		List<Element> rowsProperties = root.elements("rowProperties");
		rowsProperties.forEach(rowPropertiesElement -> setRowPropertiesFillingTemplate(rowPropertiesElement, workbook, styleWriter));

		// Any collected issue replaces the workbook with a plain-text report, and recalculation
		// and writing are skipped.
		if (errors.hasIssues()) {
			this.status.setError();
			return X4DocumentFactory.createX4Document(errors.getErrors(), StandardCharsets.UTF_8.name(), "text/plain");
		}

		handleRecalculation(workbook);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			workbook.write(baos);
			final String systemEncoding = MimeTypeUtils.getIANAEncodingName(System.getProperty(FILE_ENCODING));
			this.status.setOk();
			return X4DocumentFactory.createX4Document(baos.toByteArray(), systemEncoding, this.getMimeType());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			this.status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), "text/plain");
		}

	}

	/**
	 * Always a new empty workbook whose format follows generateOOXML.
	 */
	private Workbook createNewWorkbook() {
		Workbook created;
		if (this.getConfigurationBean().isGenerateOOXML()) {
			created = new XSSFWorkbook();
		} else {
			created = new HSSFWorkbook();
		}
		return created;
	}

	/**
	 * Does nothing unless recalc is set. Otherwise every formula cell in every sheet is evaluated
	 * and its cached result stored in the cell while the formula itself stays; cells of other
	 * types are untouched.
	 */
	private void handleRecalculation(Workbook template) {
		if (this.configuration.isRecalc()) {
			FormulaEvaluator evaluator = template.getCreationHelper().createFormulaEvaluator();
			for (int sheetNum = 0; sheetNum < template.getNumberOfSheets(); sheetNum++) {
				Sheet sheet = template.getSheetAt(sheetNum);

				// iterate over all cells and update all the ones with a formula in them
				for (Row row : sheet) {
					for (Cell cell : row) {
						if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
							evaluator.evaluateFormulaCellEnum(cell);
						}
					}
				}

			}
		}
	}

	/**
	 * Writes one cell element of Fill Template. The sheet, row and cell are created on demand, so
	 * a template only needs to hold what should be kept or styled.
	 */
	private void setCellValue(Element celldefinition, Workbook workbook, ExcelStyleWriter styleWriter, ExcelWriterErrors errors) {
		try {
			String sheetName = celldefinition.attributeValue(SHEET);
			// A missing or non-numeric row or col throws NumberFormatException (Integer.parseInt
			// also does so for null). That exception is recorded for this element instead of
			// aborting the remaining cells.
			int rowNum = Integer.parseInt(celldefinition.attributeValue(ROW));
			int colNum = Integer.parseInt(celldefinition.attributeValue(COL));
			String value = celldefinition.attributeValue(VALUE);
			// Only the text true, in any case, enables forceString; a missing attribute means
			// false.
			boolean forceString = Boolean.parseBoolean(celldefinition.attributeValue(FORCE_STRING));
			Sheet sheet = workbook.getSheet(sheetName);
			if (sheet == null) {
				sheet = workbook.createSheet(sheetName);
			}

			Row row = sheet.getRow(rowNum);
			if (row == null) {
				row = sheet.createRow(rowNum);
			}

			Cell cell = row.getCell(colNum);

			if (cell == null) {
				cell = row.createCell(colNum);
			}
			// The style is applied even without a value, and an empty or missing value leaves the
			// template's existing cell content as it is.
			styleWriter.setStyle(cell, celldefinition);
			if (!Strings.isNullOrEmpty(value)) {
				setValue(cell, value, forceString, workbook.getCreationHelper());
			}
		} catch (NumberFormatException e) {
			LOGGER.error("An element contains invalid row column values: " + celldefinition);
			errors.addIssueForCell("The row and col values need to be numbers", celldefinition);
		}

	}

	/**
	 * WorkbookFactory detects .xls or .xlsx from the stream content, so a template of either
	 * format is accepted regardless of generateOOXML.
	 */
	private Workbook determineWorkbook(String templateUrl) throws InvalidFormatException {
		Workbook template;
		if (templateUrl != null && templateUrl.trim().length() != 0) {
			try (InputStream stream = new URL(templateUrl).openStream()) {
				template = WorkbookFactory.create(stream);
			} catch (IOException e) {
				// A template that cannot be opened is logged at info level only and replaced by an
				// empty workbook, so the operation goes on without it.
				LOGGER.info("Could not load template >" + templateUrl + "<, using fallback.", e);
				template = createNewWorkbook();
			}

		} else {
			template = createNewWorkbook();
		}
		return template;
	}

	/**
	 * Each child of a rowProperties element describes one row of the named sheet, which is created
	 * if absent. The id attribute is the row index passed to the style writer, and a missing
	 * height is passed as null.
	 */
	private void setRowPropertiesFillingTemplate(Element rowPropertiesDefinition, Workbook workbook, ExcelStyleWriter excelStyleWriter) {
		Sheet sheet = getSheet(rowPropertiesDefinition, workbook);
		List<Element> rows = rowPropertiesDefinition.elements();

		for (Element row : rows) {
			Integer id = getId(row);
			boolean autofit = Boolean.parseBoolean(row.attributeValue(AUTOFIT));
			Float height = null;
			if (row.attributeValue(HEIGHT) != null) {
				height = Float.parseFloat(row.attributeValue(HEIGHT));
			}

			excelStyleWriter.setRowProperties(sheet, id, autofit, height);
		}
	}

	/**
	 * Works like the row variant, with width parsed as an integer and passed to the style writer
	 * as the column setting.
	 */
	private void setColumnPropertiesFillingTemplate(Element columnPropertiesDefinition, Workbook workbook, ExcelStyleWriter excelStyleWriter) {
		Sheet sheet = getSheet(columnPropertiesDefinition, workbook);
		List<Element> columns = columnPropertiesDefinition.elements();

		for (Element column : columns) {
			Integer id = getId(column);
			boolean autofit = Boolean.parseBoolean(column.attributeValue(AUTOFIT));
			Integer width = null;
			if (column.attributeValue(WIDTH) != null) {
				width = Integer.parseInt(column.attributeValue(WIDTH));
			}

			excelStyleWriter.setColumnProperties(sheet, id, autofit, width);
		}
	}

	/**
	 * Only the children of a table's first tr element carry column settings, the n-th child
	 * setting column n from 0. Tables without any tr are skipped.
	 */
	private void applyWidthToColumns(Document document, Workbook workbook) {
		List<Element> tables = document.getRootElement().elements(TABLE);
		for (Element table : tables) {
			List<Element> headers = getHeaders(table);
			if (!headers.isEmpty()) {
				this.setColumnPropertiesCreatingSpreadsheet(headers, workbook, table.attributeValue(NAME));
			}
		}
	}

	/**
	 * The i-th tr of a table, counted from 0, supplies autofit and height for row i. This matches
	 * the row numbers PoiHandler assigns.
	 */
	private void applyHeightToRows(Document document, Workbook workbook) {
		List<Element> tables = document.getRootElement().elements(TABLE);
		for (Element table : tables) {
			if (!Strings.isNullOrEmpty(table.attributeValue(NAME))) {
				List<Element> rows = table.elements(TR);
				this.setRowPropertiesCreatingSpreadsheet(rows, workbook, table.attributeValue(NAME));
			} else {
				throw new AdapterExecutionException("The attribute \"" + NAME + "\" of the table element is mandatory.",
						-1);
			}
		}
	}

	private Document getDocument(X4Document input) {
		Document document = null;
		try {
			document = input.getAsDocument();
		} catch (DocumentException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AdapterExecutionException("The document cannot be parsed", -1);
		}
		return document;
	}

	/**
	 * Returns the child elements of any name of the first tr, or an empty list when the table has
	 * none.
	 */
	private List<Element> getHeaders(Element table) {
		List<Element> headers = new ArrayList<>();
		if (table.element(TR) != null) {
			headers = table.element(TR).elements();
		}
		return headers;
	}

	/**
	 * The id is mandatory. A non-numeric value throws NumberFormatException from parseInt rather
	 * than the mandatory-attribute exception.
	 */
	private Integer getId(Element definition) {
		Integer id = null;
		if (definition.attributeValue(ID) != null) {
			id = Integer.parseInt(definition.attributeValue(ID));

		} else {
			throw new AdapterExecutionException(THE_ATTRIBUTE_ID_IS_MANDATORY, -1);
		}

		return id;
	}

	/**
	 * Looks the sheet up by the sheet attribute and creates it when the workbook has none by that
	 * name.
	 */
	private Sheet getSheet(Element propertiesDefinition, Workbook workbook) {
		String sheetName = propertiesDefinition.attributeValue(SHEET);
		Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			sheet = workbook.createSheet(sheetName);
		}
		return sheet;
	}

	/**
	 * Uses the sheet PoiHandler created under the table's name; positions come from the list order
	 * rather than from an id attribute.
	 */
	private void setRowPropertiesCreatingSpreadsheet(List<Element> rows, Workbook workbook, String sheetName) {
		ExcelStyleWriter excelStyleWriter = new ExcelStyleWriter(workbook, new ExcelWriterErrors());
		Sheet sheet = workbook.getSheet(sheetName);

		for (int i = 0; i < rows.size(); i++) {
			boolean autofit = Boolean.parseBoolean(rows.get(i).attributeValue(AUTOFIT));
			Float height = null;
			if (rows.get(i).attributeValue(HEIGHT) != null) {
				height = Float.parseFloat(rows.get(i).attributeValue(HEIGHT));
			}

			excelStyleWriter.setRowProperties(sheet, i, autofit, height);
		}
	}

	/**
	 * Applies the autofit and width attributes of the header cells to the
	 * columns of the named sheet, the n-th header defining the n-th column.
	 * 
	 * @param headers
	 *          the headers of the table
	 * @param workbook
	 *          the workbook containing the table
	 * @param sheetName
	 *          the name of the sheet
	 */
	private void setColumnPropertiesCreatingSpreadsheet(List<Element> headers, Workbook workbook, String sheetName) {
		ExcelStyleWriter excelStyleWriter = new ExcelStyleWriter(workbook, new ExcelWriterErrors());
		Sheet sheet = workbook.getSheet(sheetName);

		for (int i = 0; i < headers.size(); i++) {
			boolean autofit = Boolean.parseBoolean(headers.get(i).attributeValue(AUTOFIT));
			Integer width = null;
			if (headers.get(i).attributeValue(WIDTH) != null) {
				// A non-numeric width throws NumberFormatException, which doCreateSpreadsheet
				// turns into an error document.
				width = Integer.parseInt(headers.get(i).attributeValue(WIDTH));
			}

			excelStyleWriter.setColumnProperties(sheet, i, autofit, width);
		}
	}

	/**
	 * Picks the cell type by trying a timestamp in DATE_PATTERN, then a double, then plain text;
	 * forceString skips straight to text. For example, 12.5 becomes the number 12.5, 007 becomes
	 * 7.0 unless forced, and an empty string fails both parses and becomes an empty text cell. The
	 * date parse reads from the start of the string and ignores trailing text. PoiHandler calls
	 * this for each td and th.
	 */
	protected static void setValue(Cell cell, String value, boolean forceString, CreationHelper createHelper) {
		if (!forceString) {
			try {
				// A new formatter on every call means no parse state is shared between calls.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
				Date date = sdf.parse(value);
				cell.setCellValue(date);
				return;
			} catch (ParseException e) {
				try {
					double number = Double.parseDouble(value);
					cell.setCellValue(number);
					return;
				} catch (NumberFormatException e1) {

				}
			}
		}
		cell.setCellValue(createHelper.createRichTextString(value));
	}

	@Override
	public Configuration getConfigurationBean() {
		return this.configuration;
	}

	@Override
	public void cleanup() throws AdapterException {
	}

	/*
	 * returns the mime type matching the configured output format (OOXML or
	 * the older binary format)
	 */
	private String getMimeType() {
		String mimeType = "application/vnd.ms-excel";
		if (this.getConfigurationBean().isGenerateOOXML()) {
			mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		return mimeType;
	}

	/**
	 * Settings bean returned by getConfigurationBean. generateOOXML is read at each use, so it
	 * decides both the workbook type and the MIME type of a result.
	 */
	public static class Configuration {
		/**
		 * Used by Fill Template only, as the fallback when the input root has no templateUrl
		 * attribute.
		 */
		@AdapterParameterIdOverride("TemplateUrl")
		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = TEMPLATE_URL, description = "URL to template used for 'Fill Template' operation of adapter", optional = true)
		private String templateUrl;

		@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "generateOOXML", description = "Generates an Excel document in OOXML format (MS Office 2007)", optional = true, defaultValue = "false")
		private boolean generateOOXML;

		@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "recalc", description = "Recalculate all formulas", optional = true, defaultValue = "false")
		private boolean recalc;

		public boolean isRecalc() {
			return this.recalc;
		}

		public void setRecalc(boolean recalc) {
			this.recalc = recalc;
		}

		public String getTemplateUrl() {
			return this.templateUrl;
		}

		public void setTemplateUrl(String templateUrl) {
			this.templateUrl = templateUrl;
		}

		public void setGenerateOOXML(boolean generateOOXML) {
			this.generateOOXML = generateOOXML;
		}

		public boolean isGenerateOOXML() {
			return this.generateOOXML;
		}
	}

}
