package de.lanritro.integration.adapter.excel;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for reading excel files (xls or xlsx).
 */
@RequiresLicense(violationReaction=Reaction.Log)
@AdapterDescription(displayName = "Microsoft Excel Reader", category = "Office",
        description = "Reads a Microsoft Excel file (in the .xls format Excel 97 \\u2013 2003 or in the XML-based OOXML format .xlsx) and outputs its contents as XML document.",
        configurationBeanClass = ExcelReader.Configuration.class,
        version = "1.0.0")
@ConverterIcon
public class ExcelReader implements Adapter
{
    private final static Logger LOGGER = LoggerFactory.getLogger(ExcelReader.class);
    private final Configuration configuration = new Configuration();

    private final static String DATE_PATTERN = "yyyy-MM-dd";
    private final static String TIME_PATTERN = "HH:mm:ss.SSS";
    private final static String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Status status;
    private Workbook workbook;

    public void init(Status status, long adapterId) throws AdapterException
    {
        this.status = status;
    }

    public void cleanup() throws AdapterException
    {
        workbook = null;
    }

    @AdapterOperation(name = "Read Spreadsheet")
    public X4Document doReadSpreadsheet(final X4Document input)
    {
        status.setOk();
        // readCell, isDate and formatAsDate all read this field, so it has to be set here before
        // any cell is read. It is reset first so a failed parse leaves no workbook from an earlier
        // call.
        workbook = null;
        try (InputStream stream = input.getAsInputStream())
        {
            workbook = WorkbookFactory.create(stream);

            // Get the formatter assigned
            ExcelReaderFormatter formatter = getFormatter();
            // getFormatter returns null when the configured class cannot be found, cannot be
            // instantiated or is not an ExcelReaderFormatter. The initial empty name never
            // resolves, so the Formatter parameter has to be set.
            if (formatter == null)
            {
                status.setError();
                return X4DocumentFactory.createX4Document("No formatter.", "UTF-8", null); //$NON-NLS-1$
            }
            // init must come before any addCell, as the formatter contract requires.
            formatter.init();
            // Read all cells and add them to the result
            int sheets = workbook.getNumberOfSheets();
            for (int i = 0; i < sheets; i++)
            {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = workbook.getSheetName(i);
                // The iterators yield only rows and cells present in the file, so indices can have
                // gaps. They are zero-based, as POI reports them.
                Iterator<Row> rows = sheet.rowIterator();
                while (rows.hasNext())
                {
                    Row row = rows.next();
                    int rowId = row.getRowNum();
                    Iterator<Cell> cells = row.cellIterator();
                    while (cells.hasNext())
                    {
                        Cell cell = cells.next();
                        int columnId = cell.getColumnIndex();
                        readCell(formatter, sheetName, rowId, columnId, cell);

                    }
                }
            }
            return formatter.getResult();
        }
        catch (Exception e)
        {
            // Any failure, including a parse error or an exception from the formatter, ends in an
            // error status and a document holding the exception text instead of a thrown
            // exception.
            LOGGER.error("Problems while converting the input to a Excel-Workbook", e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
    }

    /**
     * Gets the excel reader formatter selected.
     *
     * @return the formatter or null if some problem occurred.
     */
    private ExcelReaderFormatter getFormatter()
    {
        String name = configuration.getFormatter();
        try
        {
            Class<?> clazz = Class.forName(name);
            // This needs a public no-argument constructor. A new instance is made per call, so
            // formatter state never carries over between reads.
            Object obj = clazz.newInstance();
            if (!(obj instanceof ExcelReaderFormatter))
            {
                return null;
            }
            else
            {
                return (ExcelReaderFormatter) obj;
            }
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the content of a cell. Uses {@link ExcelReaderFormatter} to export the data.
     *
     * @param formatter the formatter to be used.
     * @param sheet     the current sheet.
     * @param row       the current row.
     * @param column    the current column.
     * @param cell      the current cell.
     */
    private void readCell(ExcelReaderFormatter formatter, String sheet, int row, int column, Cell cell)
    {
        // Blank and error cells match no case and produce no output.
        int type = cell.getCellType();
        DataFormat f = workbook.createDataFormat();
        String excelformat = f.getFormat(cell.getCellStyle().getDataFormat());
        // This gives plain decimal output with US symbols, no grouping and no exponent, whatever
        // the default locale. The digit limits cover any double: 1234567.25 gives "1234567.25" and
        // 1e20 gives "100000000000000000000", where the defaults would round to three fraction
        // digits.
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        df.setMaximumFractionDigits(340); // should be enough
        df.setMinimumFractionDigits(0);
        df.setMinimumIntegerDigits(1);
        df.setMaximumIntegerDigits(309); // should be enough
        df.setGroupingUsed(false);
        switch (type)
        {
        // Numbers and dates
            case Cell.CELL_TYPE_NUMERIC:
                // Excel stores dates as numbers, so a numeric cell counts as a date only by its
                // format string.
                if (isDate(cell))
                {
                    formatter.addCell(sheet, row, column, "date", excelformat, formatAsDate(cell));
                }
                else
                {
                    formatter.addCell(sheet, row, column, "numeric", excelformat,
                            df.format(cell.getNumericCellValue()));
                }
                break;
            // Strings
            case Cell.CELL_TYPE_STRING:
                formatter.addCell(sheet, row, column, "string", excelformat, cell.getRichStringCellValue().getString());
                break;
            // Formula -> with formula
            case Cell.CELL_TYPE_FORMULA:
                // This stays empty if POI cannot return the formula text; the cell is still
                // written with its cached result.
                String formula = "";
                try
                {
                    formula = cell.getCellFormula();
                }
                catch (Exception e)
                {
                    LOGGER.warn("Problems reading the formula from cell [sheet: " + sheet + "  row: " + row
                            + "  column: " + column + "]\n" + e.getMessage());
                }
                String content = "";
                // This uses the value Excel cached at its last calculation, and nothing is
                // recalculated here. Cached blank or error results leave content empty.
                switch (cell.getCachedFormulaResultType())
                {
                    case Cell.CELL_TYPE_NUMERIC:
                        if (isDate(cell))
                        {
                            content = formatAsDate(cell);
                        }
                        else
                        {
                            content = df.format(cell.getNumericCellValue());
                        }
                        break;
                    case Cell.CELL_TYPE_STRING:
                        content = cell.getRichStringCellValue().getString();
                        break;
                    case Cell.CELL_TYPE_BOOLEAN:
                        content = Boolean.toString(cell.getBooleanCellValue());
                        break;
                }
                formatter.addCell(sheet, row, column, "formula", excelformat, content, formula);
                break;
            // Boolean
            case Cell.CELL_TYPE_BOOLEAN:
                formatter.addCell(sheet, row, column, "boolean", excelformat,
                        Boolean.toString(cell.getBooleanCellValue()));
        }
    }

    /**
     * Reads a date as string. Format is oriented on excel's cell format. The following formats will be used in that
     * precedence:
     * <ol>
     * <li>{@link #DATETIME_PATTERN}</li>
     * <li>{@link #TIME_PATTERN}</li>
     * <li>{@link #DATE_PATTERN}</li>
     * <li>toString()</li>
     * </ol>
     *
     * @param cell the cell to be read.
     * @return the date as string.
     * @see Date#toString()
     */
    private String formatAsDate(final Cell cell)
    {
        Date date = cell.getDateCellValue();
        DataFormat f = workbook.createDataFormat();
        String format = f.getFormat(cell.getCellStyle().getDataFormat());
        // Check which date and time parts the format contains
        boolean isDate = (format.indexOf('y') >= 0); // year
        isDate |= (format.indexOf('d') >= 0); // day
        boolean isTime = (format.indexOf('h') >= 0); // hour
        isTime |= (format.indexOf('H') >= 0); // hour
        isTime |= (format.indexOf('s') >= 0); // second
        // 'm' means minutes when an hour or second part is present, and months otherwise. "h:mm"
        // selects TIME_PATTERN, "mmm-yy" selects DATE_PATTERN, and "m/d/yy h:mm" has both parts
        // and selects DATETIME_PATTERN.
        if ((format.indexOf('m') >= 0) && !isTime)
        {
            isDate = true; // month
        }
        SimpleDateFormat sdf;
        if (isDate && isTime)
        {
            sdf = new SimpleDateFormat(DATETIME_PATTERN);
        }
        else if (isTime)
        {
            sdf = new SimpleDateFormat(TIME_PATTERN);
        }
        else if (isDate)
        {
            sdf = new SimpleDateFormat(DATE_PATTERN);
        }
        else
        {
            // When neither part is recognised, Date.toString is used, in the default time zone.
            return date.toString();
        }
        return sdf.format(date);
    }

    /**
     * Helper method for checking whether a cell contains a date. The excel format is validated.
     * <p>
     * The following strings of number format codes represent dates:
     *
     * <pre>
     * <code>mm/dd/yyyy
     * yyyy-mm-dd
     * d-mmm-yy
     * d-mmm
     * mmm-yy
     * m/d/yy h:mm
     * mm/dd/yyyy h:mm</code>
     * </pre>
     *
     * @param cell the cell to be checked
     * @return true if the cell contains a date,false otherwise
     * @see {@link #cleanFormat(String)}
     */
    private boolean isDate(final Cell cell)
    {
        DataFormat f = workbook.createDataFormat();
        String format = f.getFormat(cell.getCellStyle().getDataFormat());
        // Quoted text and escaped characters are removed first, so a format like 0 "dd" is not
        // taken for a date.
        format = cleanFormat(format);
        // Only doubled letters count. "h:mm" matches through "mm", while a format with only single
        // letters such as "d/m/y" does not.
        if (format.indexOf("yy") >= 0)
        {
            return true;
        }
        if (format.indexOf("dd") >= 0)
        {
            return true;
        }
        if (format.indexOf("mm") >= 0)
        {
            return true;
        }
        if (format.indexOf("hh") >= 0)
        {
            return true;
        }
        if (format.indexOf("ss") >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Helper method for cleaning a format string. All escaped characters and strings in quotes will be removed. This
     * allows to check for date patterns without interference of strings within the format.
     *
     * @param format the format string to be cleaned.
     * @return the cleaned string.
     */
    private String cleanFormat(final String format)
    {
        StringBuilder buffer = new StringBuilder(format.length());
        // copy is false between an opening and a closing double quote; an unclosed quote drops the
        // rest of the format.
        boolean copy = true;
        for (int i = 0; i < format.length(); i++)
        {
            char c = format.charAt(i);
            switch (c)
            {
                case '"':
                    copy = !copy;
                    break;
                case '\\':
                    // This skips the character after a backslash, whatever it is, including a
                    // quote. For 0\d "days" the result is "0 ".
                    i++;
                    break;
                default:
                    if (copy)
                    {
                        buffer.append(c);
                    }
                    break;
            }
        }
        return buffer.toString();
    }

    @Override
    public Object getConfigurationBean()
    {
        return configuration;
    }

    public static class Configuration
    {
        @AdapterParameterIdOverride("Formatter")
        @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "formatter", description = "Formatter to be used (affects the XML output)", optional = false, defaultValue = "de.lanritro.integration.adapter.excel.DefaultFormatter")
        @AllowedPropertiesValue({
                @AllowedPropertyValue(displayName = "de.lanritro.integration.adapter.excel.DefaultFormatter", value = "de.lanritro.integration.adapter.excel.DefaultFormatter"),
                @AllowedPropertyValue(displayName = "de.lanritro.integration.adapter.excel.NumberedCellFormatter", value = "de.lanritro.integration.adapter.excel.NumberedCellFormatter"),
                @AllowedPropertyValue(displayName = "de.lanritro.integration.adapter.excel.LabeledCellFormatter", value = "de.lanritro.integration.adapter.excel.LabeledCellFormatter")
        })
        private String formatter = "";

        public String getFormatter()
        {
            return formatter;
        }

        public void setFormatter(String formatter)
        {
            this.formatter = formatter;
        }
    }
}
