package de.lanritro.integration.adapter.excel;

import de.lanritro.integration.util.x4documents.X4Document;

/**
 * Formatter for {@link ExcelReader} formatting the excel file to XML.
 */
public interface ExcelReaderFormatter
{
    /**
     * Initiates the formatter. This will be executed before any other operation of the formatter is used.
     */
    void init();

    /**
     * Adds a cell to the result.The format methods differ depending on the type of the cell and might contain more or
     * less information. This certainly depends on the formatter used.
     *
     * @param sheetName      name of the sheet.
     * @param rowIndex       index of the row.
     * @param columnIndex    index of the column.
     * @param type           type of the cell. Supported types are:
     *                       <ul>
     *                       <li>"numeric"</li>
     *                       <li>"date"</li>
     *                       <li>"string"</li>
     *                       <li>"formula"</li>
     *                       <li>"boolean"</li>
     *                       </ul>
     * @param excelformat    the excel format string.
     * @param resultingValue the content of the cell.
     */
    void addCell(String sheetName, int rowIndex, int columnIndex, String type, String excelformat,
            String resultingValue);

    /**
     * Adds a cell to the result.The format methods differ depending on the type of the cell and might contain more or
     * less information. This certainly depends on the formatter used.
     *
     * @param sheetName      name of the sheet.
     * @param rowIndex       index of the row.
     * @param columnIndex    index of the column.
     * @param type           type of the cell. Supported types are:
     *                       <ul>
     *                       <li>"numeric"</li>
     *                       <li>"date"</li>
     *                       <li>"string"</li>
     *                       <li>"formula"</li>
     *                       <li>"boolean"</li>
     *                       </ul>
     * @param excelformat    the excel format string.
     * @param resultingValue the result of the formula.
     * @param formula        the formula string.
     */
    void addCell(String sheetName, int rowIndex, int columnIndex, String type, String excelformat,
            String resultingValue, String formula);

    /**
     * Gets the current result document for outside behavior.
     *
     * @return the result of the converting in X4 Document format.
     */
    X4Document getResult();
}
