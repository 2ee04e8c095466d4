package de.lanritro.integration.adapter.excel;

import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Default formatter for {@link ExcelReader}. It just converts the excel contents to corresponding XML elements according
 * to the layout of the excel file and exports that.
 */
public class DefaultFormatter implements ExcelReaderFormatter
{
    // Names of elements and their attributes
    protected String WORKBOOK_ELEMENT = "Workbook";
    /**
     * These names are read when elements are created, so a subclass must set them before init and
     * addCell; changing them later leaves mixed names in one document.
     */
    protected String SHEET_ELEMENT = "Sheet";
    protected String SHEET_ATTRIBUTE = "name";
    protected String ROW_ELEMENT = "Row";
    protected String ROW_ATTRIBUTE = "rowId";
    protected String CELL_ELEMENT = "Cell";
    protected String CELL_ATTRIBUTE = "colId";
    protected String TYPE_ATTRIBUTE = "type";
    protected String FORMAT_ATTRIBUTE = "format";
    protected String FORMULA_ATTRIBUTE = "formula";

    // Document
    private Document document;
    // Root Element of document
    protected Element root;
    // Sheets
    private HashMap<String, SheetInfo> sheets;

    /**
     * Helper class for managing a excel sheet.
     */
    private class SheetInfo
    {
        private final Element element;
        /**
         * Keyed by row index so later cells of the same row reuse one Row element. XML child order
         * is the order rows are first requested, not numeric order.
         */
        private final HashMap<Integer, RowInfo> rows = new HashMap<>();

        private SheetInfo(final Element element)
        {
            super();
            this.element = element;
        }

        /**
         * Gets all data of a row. If not yet existent the row will be created.
         *
         * @param index the row index.
         * @return the row.
         */
        private RowInfo getRow(int index)
        {
            if (rows.containsKey(index))
            {
                return rows.get(index);
            }
            else
            {
                // A new Row is appended after existing ones. The reader iterates rows in ascending
                // order, which keeps them in index order.
                Element child = element.addElement(ROW_ELEMENT);
                child.addAttribute(ROW_ATTRIBUTE, Integer.toString(index));
                RowInfo row = new RowInfo(child);
                rows.put(index, row);
                return row;
            }
        }
    }

    /**
     * Helper class for managing a row.
     */
    private class RowInfo
    {
        private final Element element;
        private final HashMap<Integer, Element> cells = new HashMap<>();

        private RowInfo(Element element)
        {
            super();
            this.element = element;
        }

        /**
         * Gets all data of a column. If not yet existent the column will be created.
         *
         * @param index the column index.
         * @return the column.
         */
        private Element getColumn(int index)
        {
            if (cells.containsKey(index))
            {
                return cells.get(index);
            }
            else
            {
                Element child = element.addElement(CELL_ELEMENT);
                child.addAttribute(CELL_ATTRIBUTE, Integer.toString(index));
                cells.put(index, child);
                return child;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        // Each call starts a fresh document and sheet map, so one instance can be reused. It must
        // run before addCell, which would otherwise fail on the null sheet map.
        document = DocumentFactory.getInstance().createDocument();
        root = document.addElement(WORKBOOK_ELEMENT);
        sheets = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X4Document getResult()
    {
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCell(String sheet, int row, int column, String type, String format, String content)
    {
        // A second addCell for the same coordinates reuses the element: attributes are replaced,
        // while addText appends, so the contents are concatenated.
        Element node = getCellElement(sheet, row, column);
        node.addAttribute(TYPE_ATTRIBUTE, XML10Support.filterToValidXmlString(type));
        node.addAttribute(FORMAT_ATTRIBUTE, XML10Support.filterToValidXmlString(format));
        // Every value passes through XML10Support.filterToValidXmlString before entering the
        // document.
        node.addText(XML10Support.filterToValidXmlString(content));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCell(String sheet, int row, int column, String type, String format, String content, String formula)
    {
        Element node = getCellElement(sheet, row, column);
        node.addAttribute(TYPE_ATTRIBUTE, XML10Support.filterToValidXmlString(type));
        node.addAttribute(FORMAT_ATTRIBUTE, XML10Support.filterToValidXmlString(format));
        node.addAttribute(FORMULA_ATTRIBUTE, XML10Support.filterToValidXmlString(formula));
        node.addText(XML10Support.filterToValidXmlString(content));
    }

    /**
     * Helper method for getting a cell and if necessary creating it and its parents.
     *
     * @param sheet  the sheet to be used.
     * @param row    the row to be used.
     * @param column the column to be used.
     * @return the cell element.
     */
    protected Element getCellElement(String sheet, int row, int column)
    {
        // Sheet, row and cell are created on demand, so only coordinates that were actually added
        // appear in the output.
        return getSheet(sheet).getRow(row).getColumn(column);
    }

    /**
     * Helper method for getting a sheet. If it has not yet been created, it will be created.
     *
     * @param name the name of the sheet.
     * @return the sheet.
     */
    private SheetInfo getSheet(String name)
    {
        // Sheets are matched by exact name; two sheets with the same name would share one Sheet
        // element.
        if (sheets.containsKey(name))
        {
            return sheets.get(name);
        }
        else
        {
            Element child = root.addElement(SHEET_ELEMENT);
            child.addAttribute(SHEET_ATTRIBUTE, name);
            SheetInfo sheet = new SheetInfo(child);
            sheets.put(name, sheet);
            return sheet;
        }
    }

    /**
     * Helper method to search a child element with specific attribute and value. The child will be returned if found.
     * If not found a new child will be created and returned.
     *
     * @param base          the element to search within.
     * @param elementName   name of the child.
     * @param attributeName the name of the attribute to be filtered with.
     * @param value         the value of the attribute to be filtered with.
     * @return the found or new element.
     */
    protected Element findElement(Element base, String elementName, String attributeName, String value)
    {
        // Linear search that returns the first child whose attribute equals value; value must not
        // be null. If none matches, a new child is appended, so repeated calls with the same value
        // return the same element.
        for (Element element : base.elements(elementName))
        {
            if (value.equals(element.attributeValue(attributeName)))
            {
                return element;
            }
        }
        Element result = base.addElement(elementName);
        result.addAttribute(attributeName, value);
        return result;
    }
}
