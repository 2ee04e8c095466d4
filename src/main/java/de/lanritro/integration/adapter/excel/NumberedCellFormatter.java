/*
 * Finds the XML element for a cell by sheet, row and column as LabeledCellFormatter does, but
 * appends the decimal column number to the cell element name. Column 3 is looked up as the cell
 * element name followed by _3.
 */
package de.lanritro.integration.adapter.excel;

import org.dom4j.Element;

public class NumberedCellFormatter extends DefaultFormatter {

    protected String ELEMENT_NUMBER_SEPERATOR = "_";

    public NumberedCellFormatter() {
        CELL_ELEMENT = CELL_ELEMENT + ELEMENT_NUMBER_SEPERATOR;
    }

    @Override
    protected Element getCellElement(String sheet, int row, int column) {
        final Element eSheet = findElement(root, SHEET_ELEMENT, SHEET_ATTRIBUTE, sheet);
        final Element eRow = findElement(eSheet, ROW_ELEMENT, ROW_ATTRIBUTE, Integer.toString(row));
        return findElement(eRow, CELL_ELEMENT + Integer.toString(column), CELL_ATTRIBUTE, Integer.toString(column));
    }
}
