/*
 * Applies a format change to a rectangle of worksheet cells, with subclasses supplying the change
 * through changeFormat and dontChangeFormat. applyFormat either maps only the held format in
 * formatHolder, or walks the range. In that walk, whole-column and whole-row selections first
 * format the column and row records and create explicit cells where those records cross, and then
 * each existing cell gets the format returned by mapFormat. mapFormat records on each original
 * format the index of its mapped result, so a format shared by many cells is transformed once. A
 * failure rolls back the book's formats, and rows or the book are invalidated either way.
 */
package app.sheet;

public abstract class RangeFormatter {
    public Workbook m_book;
    Worksheet sheet;
    CellRange2 range;
    /**
     * When true, mapFormat returns changeFormat for every input instead of deriving a new format.
     */
    boolean useChangeFormat;
    FormatAttributes changeFormat;
    /**
     * Forces mapFormat to rebuild a format even when an earlier mapped index is recorded on it.
     */
    public boolean m_bCheckEveryFormat;
    int currentRow;
    int currentCol;
    Cell currentCell;
    /**
     * True only while applyFormat visits cells; the finally block clears it even on failure.
     */
    boolean inProgress;
    public boolean m_bFill;
    /**
     * When non-null, applyFormat only maps element 0 in place and returns it, touching no cells.
     */
    FormatAttributes[] formatHolder;

    /**
     * Leaves sheet and book unset; formatRange must run before applyFormat can use them.
     */
    RangeFormatter() {
        this.range = new CellRange2();
    }

    public RangeFormatter(Worksheet sheet, CellRange2 range) {
        this.range = new CellRange2(range);
        this.sheet = sheet;
        this.m_book = sheet.m_book;
        this.m_bFill = true;
    }

    /**
     * Points the formatter at a new rectangle and sheet and applies the change at once;
     * bUpdateState is passed through as applyFormat's postUpdate.
     */
    void formatRange(Worksheet sheet, int nRow, int nColumn, int row2, int col2, boolean bUpdateState) {
        this.range.set(nRow, nColumn, row2, col2);
        this.sheet = sheet;
        this.m_book = sheet.m_book;
        this.m_bFill = true;
        applyFormat(bUpdateState);
    }

    /** the range consisting of whole columns
     * or rows is split to handle difference
     * between used cells and other cells
     * but default format and other properties
     * are set for whole range
     */
    void applyWholeRowColFormats(int nFirst, int nLast, RowColInfoStorage mainStorage, RowColInfoStorage parrallelStorage, boolean coverByParallel) {
        // For each block of main records, compares two ways of combining with every parallel
        // record: mapping the combination of the original formats, versus combining the mapped
        // base with the parallel format. Where the two differ, the row and column records alone
        // cannot express the intersection, so explicit cells receive the result.
        CellRange2 rect = new CellRange2();
        int last = 0;

        // Steps by record rather than by line: records covering 0-4 and 5-9, with nFirst 2 and
        // nLast 7, give blocks 2-4 and 5-7.
        for (int currentLine = nFirst; currentLine <= nLast; currentLine = last + 1) {
            RowColInfo mainInfo = mainStorage.getInfo(currentLine);
            last = Math.min(nLast, mainInfo.getLastRC());
            FormatAttributes baseFormat = mainInfo.getFormat(); //base format i.e. (column/row)
            FormatAttributes origBaseFormat = baseFormat;
            baseFormat = mapFormat(baseFormat);
            for (RowColInfo cis = parrallelStorage.first(); cis != null; cis = cis.next) {
                FormatAttributes fi = cis.getFormat(), //covering format, i.e. row if nStorage is column Storage or Column
                        origResult,
                        result;
                // coverByParallel decides which of the two formats is passed first to
                // combineFormats.
                if (coverByParallel) {
                    result = mapFormat(sheet.combineFormats(fi, origBaseFormat));
                    origResult = sheet.combineFormats(fi, baseFormat);
                } else {
                    result = mapFormat(sheet.combineFormats(origBaseFormat, fi));
                    origResult = sheet.combineFormats(baseFormat, fi);
                }
                // Compared by reference, so any distinct format object counts as a difference.
                if (result != origResult) {
                    //different result
                    if (coverByParallel) { //parrallelStorage is row storage
                        // With rows parallel, the rect takes its rows from the parallel record and
                        // its columns from the current block; the other branch swaps them.
                        rect.set(cis.getFirstRC(), currentLine, cis.getLastRC(), last);
                    } else {
                        rect.set(currentLine, cis.getFirstRC(), last, cis.getLastRC());
                    }
                    result.setUnusedIndexFlag();
                    sheet.createNewValueCells(rect.getRow1(), rect.getCol1(),
                            rect.getRow2(), rect.getCol2(), result);
                }
            }
        }
    }

    /**
     * Apply format on the range
     *
     * @return the mapped format of the format holder, or null if there is no format holder
     */
    protected FormatAttributes applyFormat(boolean postUpdate) {
        // Stays true until the try finishes, so any exception makes the finally block roll back
        // the book's formats.
        boolean lastError = true;
        try {
            boolean checkEmptyCells = false;
            currentCell = null;
            m_book.m_formats.setNewIndexToUnused();
            if (this.formatHolder != null) //need the format
            {
                formatHolder[0] = mapFormat(formatHolder[0]);
            } else {
                boolean fill = m_bFill;

                boolean wholeRows = range.isWholeRows();
                boolean wholeCols = range.isWholeCols();
                boolean valueChanged = false;

                if (wholeRows && wholeCols) {
                    // Only when the range is the whole sheet and the book has one sheet are the
                    // book's formats from index 21 upward changed in place through changeFormat.
                    if (m_book.getSheetCount() == 1) {
                        //must be all cells
                        currentCol = currentRow = 1;
                        for (int iFormat = 21; iFormat < m_book.getFormatCount(); iFormat++) {
                            changeFormat(m_book.getFormat(iFormat));
                        }
                    }
                }

                if (wholeCols || (wholeRows && range.getRow2() == 1073741823)) {
                    if (!wholeRows) {
                        //split rects
                        applyWholeRowColFormats(range.getCol1(), range.getCol2(), sheet.m_colInfo, sheet.m_rowInfo, true);
                    }
                    // Once whole columns are handled, the cell pass uses CellEnumerator instead of
                    // CellRangeIterator.
                    fill = false;

                    currentRow = range.getRow1() + 1;
                    currentCol = range.getCol1();
                    int colCount = range.getNrCols();
                    // Column records are formatted in up to three calls, first column, interior
                    // columns and last column, with currentCol set before each so changeFormat can
                    // see the position. For example, columns 3 to 7 give 3, 4-6 and 7; two columns
                    // give 3 and 4; one column gives only 3.
                    sheet.m_colInfo.formatRange(currentCol, currentCol, this);
                    if (colCount > 2) {
                        currentCol++;
                        sheet.m_colInfo.formatRange(currentCol, range.getCol2() - 1, this);
                    }
                    if (colCount > 1) {
                        currentCol = range.getCol2();
                        sheet.m_colInfo.formatRange(currentCol, range.getCol2(), this);
                    }
                }
                if (wholeRows) {
                    // Rows running from a start above 0 to 1073741823 only format rows 0 to
                    // row1-1, through formatLeadingRange.
                    if (range.getRow1() > 0 && range.getRow2() == 1073741823) {
                        fill = false;
                        currentRow = 0;
                        currentCol = range.getCol1() + 1;
                        sheet.m_rowInfo.formatLeadingRange(currentRow, range.getRow1() - 1, this);
                    } else {
                        if (!wholeCols) {
                            applyWholeRowColFormats(range.getRow1(), range.getRow2(), sheet.m_rowInfo, sheet.m_colInfo, false);
                        }
                        fill = false;
                        currentRow = range.getRow1();
                        currentCol = range.getCol1() + 1;

                        int lastRow = range.getRow2();
                        // When the whole sheet is selected, walks back from the last row record
                        // past those that use the default format. lastRow becomes that record's
                        // last row, or -1 when all are default, which skips the row pass.
                        if (wholeCols) //need to calculate a reasonable last row
                        {
                            RowColInfo desEnd = sheet.getRowInfo(lastRow);
                            while (desEnd != null && desEnd.getFormat() == m_book.getDefaultFormat()) {
                                desEnd = desEnd.getPrev();
                            }
                            lastRow = desEnd == null ? -1 : desEnd.getLastRC();
                        }

                        if (lastRow >= currentRow) {
                            //handle rows
                            int rowCount = lastRow - currentRow + 1;
                            // Same three-call split as for columns; for example, rows 2 to 3 give
                            // 2 and then 3.
                            sheet.m_rowInfo.formatRange(currentRow, currentRow, this);
                            if (rowCount > 2) {
                                currentRow++;
                                sheet.m_rowInfo.formatRange(currentRow, lastRow - 1, this);
                            }
                            if (rowCount > 1) {
                                currentRow = lastRow;
                                sheet.m_rowInfo.formatRange(currentRow, lastRow, this);
                            }

                        }
                    }
                }
                inProgress = true;
                boolean asDisplayedRecalc = m_book.isPrecisionAsDisplayed();
                if (fill) {
                    CellRangeIterator iter = new CellRangeIterator(sheet, range);
                    if (iter.first()) {
                        //change formats
                        do {
                            currentRow = iter.row;
                            currentCol = iter.col;
                            currentCell = iter.cell;
                            FormatAttributes order = iter.cell.m_format;
                            FormatAttributes newOrder = mapFormat(order);
                            iter.cell.setFormat(newOrder);
                            boolean rounding = false;
                            // Value formats are compared by reference. A change marks the book for
                            // recalculation, and under precision as displayed a numeric cell is
                            // also rounded below.
                            if (order.m_valueFormat != newOrder.m_valueFormat) {
                                valueChanged = true;
                                if (asDisplayedRecalc && iter.cell.isNumber()) {
                                    rounding = true;
                                }
                            }
                            if (!iter.cell.isExtendedCell()) {
                                // A blank cell left on the default format is removed from its row,
                                // and the flag makes compactRows run over the range's rows
                                // afterwards.
                                if (iter.cell.isEmpty() &&
                                        iter.cell.m_format == m_book.getDefaultFormat()) {
                                    //free blank cell that uses default format
                                    checkEmptyCells = true;
                                    iter.rowCells.clear(currentCol);
                                } else if (rounding) {
                                    newOrder.m_valueFormat.
                                            setPrecisionAsDisplayed(m_book.getGroup(), iter.cell);
                                }
                            }
                        } while (iter.next());
                    }
                } else {
                    CellEnumerator iter = new CellEnumerator(sheet, range);
                    if (iter.getFirst()) {
                        //change formats
                        do {
                            FormatAttributes order;
                            FormatAttributes newOrder;
                            // Mirrors the fill branch, using the enumerator's fields.
                            currentRow = iter.m_nRow;
                            currentCol = iter.m_nCol;
                            currentCell = iter.m_cell;
                            order = iter.m_cell.m_format;
                            newOrder = mapFormat(order);
                            iter.m_cell.setFormat(newOrder);
                            boolean rounding = false;
                            if (order.m_valueFormat != newOrder.m_valueFormat) {
                                valueChanged = true;
                                if (asDisplayedRecalc && iter.m_cell.isNumber()) {
                                    rounding = true;
                                }
                            }
                            if (!iter.m_cell.isExtendedCell()) {
                                if (iter.m_cell.isEmpty() &&
                                        iter.m_cell.m_format == m_book.getDefaultFormat()) {
                                    //free blank cell that uses default format

                                    checkEmptyCells = true;
                                    iter.m_row.clear(currentCol);
                                } else if (rounding) {
                                    newOrder.m_valueFormat.
                                            setPrecisionAsDisplayed(m_book.getGroup(), iter.m_cell);
                                }

                            }
                        } while (iter.getNext());
                    }
                }
                if (valueChanged) {
                    m_book.invalidateRecalc();
                }
                inProgress = false;
                if (checkEmptyCells) {
                    sheet.compactRows(range.getRow1(), range.getRow2());
                }
            }
            lastError = false;
        } finally {
            inProgress = false;
            if (lastError) {
                m_book.rollbackFormats();
            }
            // Runs even after a failure: a format-holder call invalidates the book with 144, while
            // a range call refreshes the range's rows, passing postUpdate.
            if (formatHolder != null) {
                m_book.invalidate(144);
            } else {
                sheet.updateRows(range.getRow1(), range.getRow2(), 2080, 3, false, postUpdate);
            }
        }
        return (formatHolder == null) ? null : formatHolder[0];
    }

    public abstract void changeFormat(FormatAttributes format);

    /**
     * Example: 100 cells sharing one format run changeFormat once. The first call clones the
     * format, lets changeFormat edit the clone, registers it with newFormat and stores its index
     * on the original; the other 99 look that index up with getFormat. m_bCheckEveryFormat skips
     * the lookup, and useChangeFormat bypasses both paths.
     */
    FormatAttributes mapFormat(FormatAttributes cfo) {
        FormatAttributes found;
        if (useChangeFormat) {
            found = changeFormat;
        } else if (cfo.isLegacyNewIndexDefined()
                && !m_bCheckEveryFormat)  //already assigned
        {
            found = m_book.getFormat(cfo.getLegacyNewIndex());
        } else {
            FormatAttributes newOrder = (FormatAttributes) cfo.clone(m_book.getNullCopyInfo());
            this.changeFormat(newOrder);
            found = m_book.newFormat(newOrder);
            cfo.setLegacyNewIndex(m_book.m_formats.find(found));
        }
        return found;
    }

    /**
     * Registers the result through newFormat and records no index on the original. With
     * useChangeFormat set, the six use flags of changeFormat are OR-ed into the copy, so any
     * category either format enables stays enabled; otherwise dontChangeFormat adjusts the copy.
     */
    FormatAttributes createFormatCopy(FormatAttributes cfo) {
        FormatAttributes newOrder = (FormatAttributes) cfo.clone(m_book.getNullCopyInfo());
        if (useChangeFormat) {
            //merge both
            newOrder.m_bUseAlignmentAndWrap |= changeFormat.m_bUseAlignmentAndWrap;
            newOrder.m_bUseBorder |= changeFormat.m_bUseBorder;
            newOrder.m_bUseFont |= changeFormat.m_bUseFont;
            newOrder.m_bUseFormat |= changeFormat.m_bUseFormat;
            newOrder.m_bUseLockedAndHidden |= changeFormat.m_bUseLockedAndHidden;
            newOrder.m_bUsePattern |= changeFormat.m_bUsePattern;
        } else {
            //don't change
            this.dontChangeFormat(newOrder);
        }
        newOrder = m_book.newFormat(newOrder);
        return newOrder;
    }

    public abstract void dontChangeFormat(FormatAttributes cfo);
}
