/*
 * Extends the formula context with the entry points that pivot caches and query tables use: the
 * shared change-count set, the source range of a pivot cache, and database handles. Both
 * getConsolidationRange forms return a ConsolidationRange holding a sheet, a formula and a sheet
 * name. The first builds the formula from a named sheet and an area; the second checks a given
 * formula by evaluating it.
 */
package app.sheet;

import app.biff.FormulaContext;
import app.biff.FormulaResult;
import app.collation.EngineContext;
import app.collation.NameFormulaException;

/**
 * The formula engine of a group of books: parses formula text into tokens and turns tokens back
 * into text, evaluates formulas, makes the readers and writers of formula bytes, and keeps the
 * references into books and sheets up to date when sheets move (see FormulaContext).
 */
public class CalcEngine extends FormulaContext
{
    private RelatedBooks m_relatedBooks;

    public CalcEngine(EngineContext group, BookCache books)
    {
        super(group, books);
    }

    /**
     * The books whose formulas refer to each other share one change count: the books of this
     * engine share one set.
     */
    public RelatedBooks getRelatedBooks(Workbook book)
    {
        // Made on the first call and kept, so every book gets the same object; the book argument
        // is not read.
        if (m_relatedBooks == null) {
            m_relatedBooks = new RelatedBooks();
        }
        return m_relatedBooks;
    }

    /**
     * The source range of a pivot cache: the area on the sheet of the given name.
     */
    public Refreshable getConsolidationRange(Workbook book, String sheetName, CellRange2 area)
            throws SheetLookupException
    {
        DrawingContext sheet = book.findSheet(sheetName);
        if (sheet == null) {
            // A missing sheet is reported by exception, never by a null range.
            throw new SheetLookupException();
        }
        FormulaRef formula = areaToFormula(sheet, book, area);
        return new ConsolidationRange(sheet, formula, sheet.getName(), false);
    }

    /**
     * The source range of a pivot cache given by a formula evaluated on the sheet: with bName
     * the formula of a defined name. Unless bUnchecked, the formula must give one area of a
     * sheet now.
     */
    public Refreshable getConsolidationRange(DrawingContext sheet, FormulaRef formula,
                                             boolean bName, boolean bUnchecked)
            throws NameFormulaException
    {
        String strSheet = null;
        if (!bUnchecked) {
            FormulaResult r = (formula != null) ? evaluate(formula, sheet, 0, 0, true) : null;
            RegionRef region = new RegionRef();
            // The formula must evaluate to a reference of exactly one area on a known sheet; a
            // null formula, a non-reference value or a union of two areas all end up here.
            if ((r == null) || !r.getRegion(region) || (region.getAreaCount() != 1)
                    || (region.m_sheet == null)) {
                throw new NameFormulaException();
            }
            strSheet = region.m_sheet.getName();
        } else if (formula != null) {
            DrawingContext sheet3d = formula.get3dSheet();
            // Unchecked, the sheet name comes from the formula's own 3-D sheet if it has one, else
            // from the given sheet, else it stays null, as it does with no formula.
            strSheet = (sheet3d != null) ? sheet3d.getName() : (sheet != null) ? sheet.getName() : null;
        }
        return new ConsolidationRange(sheet, formula, strSheet, bName);
    }

    /**
     * A new database of the engine, the handle query tables and pivot caches of the engine's
     * books take their rows through. The handle carries no state of its own.
     */
    public DatabaseHandle createDatabase()
    {
        return new DatabaseHandle() {};
    }
}
