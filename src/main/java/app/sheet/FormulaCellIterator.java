/*
 * Walks formula cells book by book from a BookCache, skipping books flagged m_bNeverRecalc, while
 * a FormulaPosition does the walk inside each book. first() must be called before next(); before
 * that call, next() returns false at once because bookIndex 0 is already at or past first -1. The
 * optional sheet and book overrides change what getSheet and getBook report without moving the
 * walk.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * Iterates over the formula cells of all books of a book source,
 * skipping books that are never recalculated.
 */
public class FormulaCellIterator extends CellRange2 {
    private BookCache bookSource;
    private boolean forward;
    private int first = -1;          // -1 == not started, else fall out loop when == bookIndex
    private int bookIndex;
    private Workbook currentBook;
    private Worksheet sheetOverride;
    private Workbook bookOverride;

    private FormulaPosition position = new FormulaPosition();


    public FormulaCellIterator(BookCache bookSource) {
        this.bookSource = bookSource;
    }

    @Override
    public final ContextInstance newInstance(CopyContext copier) {
        // Copying through a copy context is not supported for this iterator.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(CopyTarget copier, CopyContext dest) {
        throw new UnsupportedOperationException();
    }

    public Workbook getBook() {
        return bookOverride != null ? bookOverride : currentBook;
    }

    public void setBookOverride(Workbook book) {
        this.bookOverride = book;
    }

    public void clearBookOverride() {
        bookOverride = null;
    }

    public Worksheet getSheet() {
        return sheetOverride != null ? sheetOverride : position.getSheet();
    }

    public int getSheetNumber() {
        Worksheet sheet = getSheet();
        // Gives -1 when neither an override nor a current sheet is set.
        return sheet != null ? sheet.getSheetNumber() : -1;
    }

    public void setSheetOverride(Worksheet sheet) {
        this.sheetOverride = sheet;
    }

    public void clearSheetOverride() {
        sheetOverride = null;
    }

    public Cell getCell() {
        return position.getCell();
    }

    public int getRow() {
        return position.getRow();
    }

    public int getCol() {
        return position.getCol();
    }


    public FormulaContainer getFormulaContainer() {
        return position.getFormulaContainer();
    }

    public boolean first() {
        return first(true);
    }

    public boolean first(boolean forward) {
        this.forward = forward;
        // The book count is captured now, so books added during the walk are not visited.
        first = bookSource.getBookCount();
        bookIndex = -1;
        return next();
    }

    /**
     * Trace with three books where book 1 is never recalculated: once book 0's cells run out,
     * bookIndex moves to 1, which is skipped, and then book 2's first cell is returned. When book
     * 2 is exhausted, the loop leaves bookIndex equal to first, and every later call returns false
     * immediately.
     */
    public boolean next() {
        if (bookIndex >= first)              // no more
            return false;
        if (position.next())
            return true;
        while (++bookIndex < first) {
            currentBook = bookSource.getBook(bookIndex);
            if (currentBook.m_bNeverRecalc)
                continue;
            if (position.first(currentBook, forward))
                return true;
        }
        return false;
    }
}
