/*
 * Sets up a format over a cell range that may span several sheets, adding nothing of its own to
 * CellFormat.
 */
package app.sheet;

import app.collation.XmlParseException;

/**
 * The common format of a range of cells over one or more sheets of a book, read when it is made.
 */
public class RangeFormat extends CellFormat
{
    /**
     * @param book the book
     * @param sheet1 the first sheet of the range
     * @param row1 the first row
     * @param col1 the first column
     * @param sheet2 the last sheet
     * @param row2 the last row
     * @param col2 the last column
     */
    public RangeFormat(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XmlParseException
    {
        // The book and bounds go to the CellFormat constructor unchanged and in the same order; an
        // XmlParseException from it passes to the caller.
        super(book, sheet1, row1, col1, sheet2, row2, col2);
    }
}
