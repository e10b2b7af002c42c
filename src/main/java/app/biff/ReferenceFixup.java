/*
 * Describes one structural change of a book and rewrites references to follow it. The constructor
 * that is called picks the kind of change, and only the fields it sets mean anything; the others
 * stay 0 or null. Sheet changes reach extern sheet references through fixupExternSheet, either as
 * a reorder table or as a run of sheet indices inserted or deleted. Cell shifts reach a cell's own
 * position through movedCell, a formula's reference tokens through fixupCellArea, and any span of
 * lines through the public shiftSpan, which other areas use so they follow the same rule.
 * fixupArea moves only absolute rows and columns.
 */
package app.biff;

import app.sheet.CellRange2;
import app.sheet.DrawingContext;
import app.sheet.Workbook;

/**
 * A change of a book's sheets or cells that references must follow: sheets inserted, deleted or
 * reordered, or rows and columns inserted or deleted on one sheet.
 */
public class ReferenceFixup
{
    /**
     * Compared by identity to decide whether an extern reference points into this book.
     */
    final Workbook m_book;

    // sheets: m_nSheetDelta sheets inserted at m_iFirstSheet, or the sheets m_iFirstSheet to
    // m_iLastSheet deleted when the delta is negative
    int m_iFirstSheet;
    int m_iLastSheet;
    int m_nSheetDelta;
    // reordered sheets: the new position of each sheet by its old index (Workbook.moveSheets;
    // the high bit marks the moved sheets)
    int[] m_sheetOrder;

    // cells: rows from m_nRow and columns from m_nCol move by the deltas
    int m_nRow;
    int m_nCol;
    int m_nRowDelta;
    int m_nColDelta;

    ReferenceFixup(Workbook book, int iFirstSheet, int iLastSheet, int nSheetDelta)
    {
        m_book = book;
        m_iFirstSheet = iFirstSheet;
        m_iLastSheet = iLastSheet;
        m_nSheetDelta = nSheetDelta;
    }

    ReferenceFixup(Workbook book, int[] sheetOrder)
    {
        m_book = book;
        m_sheetOrder = sheetOrder;
    }

    // cell shifts: on m_shiftSheet the cells of the band (columns m_nBand1 to m_nBand2 when rows
    // move, rows when columns move) from row m_nRow (column m_nCol) on move by m_nRowDelta
    // (m_nColDelta); a negative delta deletes the lines it counts from m_nRow (m_nCol) first
    DrawingContext m_shiftSheet;
    int m_nBand1;
    int m_nBand2;

    ReferenceFixup(Workbook book, DrawingContext sheet, int nRow, int nCol, int nBand1, int nBand2,
                   int nRowDelta, int nColDelta)
    {
        m_book = book;
        m_shiftSheet = sheet;
        m_nRow = nRow;
        m_nCol = nCol;
        m_nBand1 = nBand1;
        m_nBand2 = nBand2;
        m_nRowDelta = nRowDelta;
        m_nColDelta = nColDelta;
    }

    /**
     * Where the cell of the sheet lies after the cell shift, as {row, column}; null for a cell
     * that is deleted.
     */
    int[] movedCell(DrawingContext sheet, int nRow, int nCol)
    {
        // Cells on any other sheet are returned unchanged.
        if (sheet == m_shiftSheet) {
            // A row shift moves only cells whose column lies in the band. For example, with band
            // columns 2 to 5 and 3 rows inserted at 10, (12,3) becomes (15,3) while (12,7) stays.
            if ((m_nRowDelta != 0) && (nCol >= m_nBand1) && (nCol <= m_nBand2)) {
                nRow = shiftLine(nRow, m_nRow, m_nRowDelta, CellRange2.MAX_ROW);
            } else if ((m_nColDelta != 0) && (nRow >= m_nBand1) && (nRow <= m_nBand2)) {
                nCol = shiftLine(nCol, m_nCol, m_nColDelta, CellRange2.MAX_COL);
            }
            // shiftLine gives -1 for a line that is gone, so a negative row or column means the
            // cell no longer exists.
            if ((nRow < 0) || (nCol < 0)) {
                return null;
            }
        }
        return new int[] {nRow, nCol};
    }

    // the line after the shift, -1 for a deleted line or one pushed past the last
    private static int shiftLine(int n, int nStart, int nDelta, int nMax)
    {
        // Lines before the start are untouched by both insertion and deletion.
        if (n < nStart) {
            return n;
        }
        if ((nDelta < 0) && (n < nStart - nDelta)) {
            return -1;
        }
        // An insertion that pushes a line past nMax drops it.
        return (n + nDelta <= nMax) ? n + nDelta : -1;
    }

    /**
     * The lines a..b of a reference after the shift, or null when all of them are deleted. An
     * insertion at or inside the span widens it; a deletion inside it narrows it. b at nMax (a
     * whole column or row) stays there. Worksheet.shiftAreas moves the areas of formats and
     * validations so too.
     */
    public static int[] shiftSpan(int a, int b, int nStart, int nDelta, int nMax)
    {
        // b at or past nMax marks a whole column or row, whose end never moves.
        boolean bWhole = (b >= nMax);
        if (nDelta > 0) {
            // For example, span 3..8 with 2 lines inserted at 5 keeps a at 3 and moves b to 10. An
            // insertion at 3 moves both ends, giving 5..10.
            if (a >= nStart) {
                a = Math.min(a + nDelta, nMax);
            }
            if ((b >= nStart) && !bWhole) {
                b = Math.min(b + nDelta, nMax);
            }
        } else {
            // nEnd is the last deleted line.
            int nEnd = nStart - nDelta - 1;
            // A start past the deletion moves up by the count; a start inside it snaps to nStart,
            // the first line left after it.
            if (a > nEnd) {
                a += nDelta;
            } else if (a >= nStart) {
                a = nStart;
            }
            if (bWhole) {
                b = nMax;
            } else if (b > nEnd) {
                b += nDelta;
            } else if (b >= nStart) {
                b = nStart - 1;
            }
            if (a > b) {
                return null;
            }
        }
        return new int[] {a, b};
    }

    /**
     * Points a reference of a formula whose cell moves from (nRow, nCol) on the host sheet to
     * (nNewRow, nNewCol) at the cells it referred to, where the cell shift puts them: absolute
     * parts take the new positions, relative ones the new offsets from the new cell. A reference
     * whose cells are all deleted becomes #REF!. A reference reaching past the band on the other
     * axis stays where it is. Returns whether the token changed.
     */
    boolean fixupCellArea(AreaToken t, DrawingContext host, int nRow, int nCol, int nNewRow,
                          int nNewCol)
    {
        int base = t.getBaseToken();
        if (t.isError() || (base == 44) || (base == 45)) {
            return false;
        }

        boolean bArea = t.isAreaToken();
        // Positions are resolved against the old cell (nRow, nCol), so they can be re-expressed
        // from the new cell below.
        int r1 = t.getRow1(nRow);
        int c1 = t.getCol1(nCol);
        int r2 = t.getRow2(nRow);
        int c2 = t.getCol2(nCol);
        if (bArea) {
            // Puts the ends in order so shiftSpan always gets a ≤ b.
            if (r1 > r2) { int x = r1; r1 = r2; r2 = x; }
            if (c1 > c2) { int x = c1; c1 = c2; c2 = x; }
        }

        if (refersToShiftSheet(t, host)) {
            int[] span = null;
            boolean bShift = false;
            // The whole area must lie inside the band on the other axis to be shifted; otherwise
            // only its relative parts are re-expressed.
            if ((m_nRowDelta != 0) && (c1 >= m_nBand1) && (c2 <= m_nBand2)) {
                span = shiftSpan(r1, r2, m_nRow, m_nRowDelta, 0xfffff);
                bShift = true;
            } else if ((m_nColDelta != 0) && (r1 >= m_nBand1) && (r2 <= m_nBand2)) {
                span = shiftSpan(c1, c2, m_nCol, m_nColDelta, 0x3fff);
                bShift = true;
            }
            if (bShift && (span == null)) {
                // the cells are gone
                t.m_eToken += t.is3d() ? 2 : 6;
                return true;
            }
            if (bShift && (m_nRowDelta != 0)) {
                r1 = span[0];
                r2 = span[1];
            } else if (bShift) {
                c1 = span[0];
                c2 = span[1];
            }
        }

        // The old values are saved only to report whether anything changed.
        int oldRow1 = t.m_iRow1, oldCol1 = t.m_iCol1, oldRow2 = t.m_iRow2, oldCol2 = t.m_iCol2;
        // A relative part is stored as an offset from the new cell, masked to the field's width.
        // For example, r1 = 3 from new row 5 stores -2 & 0xfffff = 0xffffe.
        t.m_iRow1 = t.m_bRow1Relative ? ((r1 - nNewRow) & 0xfffff) : r1;
        t.m_iCol1 = t.m_bCol1Relative ? ((c1 - nNewCol) & 0x3fff) : c1;
        // A single-cell token keeps its second row and column untouched.
        if (bArea) {
            t.m_iRow2 = t.m_bRow2Relative ? ((r2 - nNewRow) & 0xfffff) : r2;
            t.m_iCol2 = t.m_bCol2Relative ? ((c2 - nNewCol) & 0x3fff) : c2;
        }
        return (oldRow1 != t.m_iRow1) || (oldCol1 != t.m_iCol1) || (oldRow2 != t.m_iRow2)
                || (oldCol2 != t.m_iCol2);
    }

    // whether the reference, made on the host sheet, points into the sheet of the shift
    private boolean refersToShiftSheet(AreaToken t, DrawingContext host)
    {
        CopyContext ecp = t.getExternSheet();
        if (ecp == null) {
            // Without an extern sheet the reference lies on its host sheet.
            return host == m_shiftSheet;
        }
        // A reference into another book is never shifted.
        if ((ecp.m_supBook == null) || (ecp.m_supBook.m_book != m_book)) {
            return false;
        }
        int i = m_shiftSheet.getSheetNumber();
        // A 3-D range counts when the shift sheet lies anywhere within it.
        return (i >= ecp.getFirstSheet()) && (i <= ecp.getLastSheet());
    }

    /**
     * Moves the sheet indices of an extern sheet reference into the fixup's book.
     */
    void fixupExternSheet(CopyContext ecp)
    {
        // References into another book, and ones whose first sheet is already negative from an
        // earlier deletion, are left alone.
        if ((ecp.m_supBook.m_book != m_book) || (ecp.m_iSupSheet1 < 0)) {
            return;
        }

        if (m_sheetOrder != null) {
            ecp.m_iSupSheet1 = newSheetIndex(ecp.m_iSupSheet1);
            ecp.m_iSupSheet2 = newSheetIndex(ecp.m_iSupSheet2);
        } else if (m_nSheetDelta > 0) {
            if (ecp.m_iSupSheet1 >= m_iFirstSheet) {
                ecp.m_iSupSheet1 += m_nSheetDelta;
            }
            if (ecp.m_iSupSheet2 >= m_iFirstSheet) {
                ecp.m_iSupSheet2 += m_nSheetDelta;
            }
        } else if (m_nSheetDelta < 0) {
            int iFirst = ecp.getFirstSheet();
            int iLast = ecp.getLastSheet();

            // Both indices become -1, so later calls skip the reference.
            if ((iFirst >= m_iFirstSheet) && (iLast <= m_iLastSheet)) {
                // every sheet referred to is gone
                ecp.m_iSupSheet1 = -1;
                ecp.m_iSupSheet2 = -1;
                return;
            }

            // Each end is mapped on its own. For example, with sheets 2..3 deleted, 1..5 becomes
            // 1..3 and 2..5 becomes 2..3.
            iFirst = deletedSheetIndex(iFirst, false);
            iLast = deletedSheetIndex(iLast, true);
            ecp.m_iSupSheet1 = iFirst;
            ecp.m_iSupSheet2 = iLast;
        }
    }

    private int newSheetIndex(int iOld)
    {
        if ((iOld >= 0) && (iOld < m_sheetOrder.length)) {
            return m_sheetOrder[iOld] & 0x7fffffff;
        }
        return iOld;
    }

    private int deletedSheetIndex(int i, boolean bLast)
    {
        if (i > m_iLastSheet) {
            return i + m_nSheetDelta;
        }
        if (i >= m_iFirstSheet) {
            // an end inside the deleted sheets moves to the nearest remaining sheet
            return bLast ? m_iFirstSheet - 1 : m_iFirstSheet;
        }
        return i;
    }

    /**
     * Moves the absolute rows and columns of a reference; relative parts move with their cell.
     */
    void fixupArea(AreaToken t)
    {
        // For example, 2 rows deleted at 5: an absolute row1 of 10 becomes 8, and a row1 of 5
        // stays at 5 through the max.
        if (m_nRowDelta != 0) {
            if (!t.m_bRow1Relative && (t.m_iRow1 >= m_nRow)) {
                t.m_iRow1 = Math.max(m_nRow, t.m_iRow1 + m_nRowDelta);
            }
            // A row2 at 0xfffff, the whole-column end, is left as it is, matching shiftSpan.
            if (!t.m_bRow2Relative && (t.m_iRow2 >= m_nRow) && (t.m_iRow2 < 0xfffff)) {
                t.m_iRow2 = Math.max(m_nRow - 1, t.m_iRow2 + m_nRowDelta);
            }
        }

        if (m_nColDelta != 0) {
            if (!t.m_bCol1Relative && (t.m_iCol1 >= m_nCol)) {
                t.m_iCol1 = Math.max(m_nCol, t.m_iCol1 + m_nColDelta);
            }
            if (!t.m_bCol2Relative && (t.m_iCol2 >= m_nCol) && (t.m_iCol2 < 0x3fff)) {
                t.m_iCol2 = Math.max(m_nCol - 1, t.m_iCol2 + m_nColDelta);
            }
        }
    }
}
