/*
 * Finds the XML element for a cell by sheet, row and column, naming the cell element with the
 * column's letter label. It uses the root, element names and findElement lookups inherited from
 * DefaultFormatter.
 */
package de.lanritro.integration.adapter.excel;

import org.dom4j.Element;

public class LabeledCellFormatter extends DefaultFormatter {

    private static final char[] LETTERS = new char[26];

    static {
        for (int i = 0; i < LETTERS.length; i++) {
            LETTERS[i] = (char) ('A' + i);
        }
    }

    protected String ELEMENT_LETTER_SEPERATOR = "_";

    public LabeledCellFormatter() {
        // The separator ends up between the inherited cell element name and the column letters.
        CELL_ELEMENT = CELL_ELEMENT + ELEMENT_LETTER_SEPERATOR;
    }

    @Override
    protected Element getCellElement(String sheet, int row, int column) {
        final Element eSheet = findElement(root, SHEET_ELEMENT, SHEET_ATTRIBUTE, sheet);
        final Element eRow = findElement(eSheet, ROW_ELEMENT, ROW_ATTRIBUTE, Integer.toString(row));
        return findElement(eRow, CELL_ELEMENT + columnToLetters(column), CELL_ATTRIBUTE, Integer.toString(column));
    }

    /**
     * Converts a 0-based index to letters with no zero digit: 0 gives A and 25 gives Z. For 26,
     * remainder 0 gives A and leaves 1, and the loop decrement turns that into 0, which gives A
     * again, so the result is AA. Likewise 701 gives ZZ and 702 gives AAA.
     */
    private String columnToLetters(int index) {
        final StringBuilder sb = new StringBuilder(7); // max int is 7 digits in base 26
        for (; index >= 0; index--) {
            int part = index % LETTERS.length;
            index /= LETTERS.length;
            sb.append(LETTERS[part]);
        }
        sb.reverse();
        return sb.toString();
    }
}
