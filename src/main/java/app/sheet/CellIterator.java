/*
 * Walks the non-null cells of a workbook sheet by sheet, reusing the inherited per-sheet row and
 * column scan and moving to the next sheet once a sheet's cells run out.
 */
package app.sheet;

public class CellIterator extends  SheetCellIterator
{
	// The book we're iterating through
	public Workbook m_book;
	// The current sheet number
	public int m_nSheet;
	// Highest sheet to check (inclusive)
	public int m_nSheet2;
	// Lowest sheet to check (inclusive)
	public int m_nSheet1;

	public CellIterator(Workbook book) {
		m_book = book;
		m_nSheet1 = 0;
		// The whole book: the sheet walk ends at the first sheet number that has no sheet.
		m_nSheet2 = 32767;
	}

	// The cells of a range of one sheet
	public CellIterator(Worksheet sheet, int nRow1, int nCol1, int nRow2, int nCol2) {
		super(sheet, new CellRange2(nRow1, nCol1, nRow2, nCol2));
		m_book = sheet.m_book;
		m_nSheet1 = m_nSheet2 = sheet.getSheetNumber();
	}

	@Override
	public boolean getFirst() {
		// Starts one below the first sheet because getNextSheet increments before it loads.
		m_nSheet = m_nSheet1 - 1;
		return getNextSheet();
	}

	@Override
	public final boolean getNext() {
		while (m_nCol < m_nCol2) {
			m_cell = m_row.m_cells[++m_nCol];
			if (m_cell != null) {
				return true;
			}
		}
		return getNextRow() || getNextSheet();
	}
	
	public boolean getNextSheet() {
		while (++m_nSheet <= m_nSheet2) {
			m_sheet = m_book.getSheetImpl(m_nSheet);
			if (m_sheet == null)
				return false;
			if (super.getFirst()) {
				return true;
			}
		}
		return false;
	}
}
