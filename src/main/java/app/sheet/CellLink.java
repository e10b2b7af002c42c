/*
 * Holds a control's formula and caches the cells it evaluates to. setFormula, copy and clear drop
 * the cache; the next getter calls area, which runs update once and keeps the result until
 * invalidate. The getters and putDataPoint all use the first area of that result. The cells are
 * read on the sheet the result names or, failing that, on the owner's sheet.
 */
package app.sheet;

import app.biff.FormulaResult;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

/**
 * A link of a form control to cells of the book through a formula: the input range whose cells
 * give a list's items, or the cell that takes the control's value. The formula is worked out
 * relative to the control's sheet when the cells are first needed (update), and again after
 * invalidate.
 */
public class CellLink implements FormulaSource, ContextInstance
{
	private final FormulaParseState m_owner;
	private FormulaRef m_formula;

	// the cells the formula refers to; valid while m_bValid
	private final RegionRef m_region = new RegionRef();
	/**
	 * False means m_region is stale; area checks this before every read.
	 */
	private boolean m_bValid;

	public CellLink(FormulaParseState owner)
	{
		m_owner = owner;
	}

	public FormulaRef getFormula()
	{
		return m_formula;
	}

	public boolean isFormula()
	{
		return m_formula != null;
	}

	/** Links to the cells of the formula; null unlinks. */
	public void setFormula(FormulaRef formula) throws XmlParseException
	{
		m_formula = formula;
		invalidate();
	}

	/** Forgets the cells the formula referred to; the next use works them out again. */
	public void invalidate()
	{
		m_bValid = false;
		m_region.clear();
	}

	/**
	 * Works out the cells the formula refers to. A formula that gives no reference leaves the
	 * link without cells.
	 */
	public void update() throws XmlParseException
	{
		m_region.clear();
		// Marked valid before the formula is evaluated, so a formula that gives no cells or throws
		// is not evaluated again until invalidate.
		m_bValid = true;
		DrawingContext sheet = (m_owner != null) ? m_owner.getSheet() : null;
		if (m_formula == null || sheet == null || sheet.m_book == null)
			return;
		FormulaResult r = sheet.m_book.getCalcEngine().evaluate(m_formula, sheet, 0, 0, true);
		if (r == null || !r.getRegion(m_region))
			m_region.clear();
		// The result's sheet is used when it names one; otherwise the cells are read on the
		// control's own sheet.
		if (m_region.m_sheet == null)
			m_region.m_sheet = sheet;
	}

	// the first area of the cells, worked out when needed; null when there is none
	private CellRange2 area()
	{
		if (!m_bValid) {
			try {
				update();
			}
			catch (XmlParseException e) {
				m_region.clear();
			}
		}
		// Only the first area counts; an empty region gives null, which the getters turn into -1,
		// 0 or no write.
		return (m_region.getAreaCount() > 0) ? m_region.getArea(0) : null;
	}

	/** The first row of the cells, or -1 without cells. */
	public int getRow1()
	{
		CellRange2 a = area();
		return (a != null) ? a.getRow1() : -1;
	}

	/** The first column of the cells, or -1 without cells. */
	public int getCol1()
	{
		CellRange2 a = area();
		return (a != null) ? a.getCol1() : -1;
	}

	/** The number of rows of the cells: the items of a list, one per row. */
	public int getDataPointCountInRows()
	{
		CellRange2 a = area();
		return (a != null) ? a.getNrRows() : 0;
	}

	/** The value of item i (from 0): the first cell of row i of the cells; empty past the end. */
	public CellValue getValueAt(int i)
	{
		CellRange2 a = area();
		// Out of range gives null; in range, a row with no cell object gives a new empty
		// CellValue. Example: for cells A3:A5, i = 1 reads row 3, column 0.
		if (a == null || i < 0 || i >= a.getNrRows())
			return null;
		Cell c = m_region.m_sheet.getCell(a.getRow1() + i, a.getCol1());
		return (c != null) ? c : new CellValue();
	}

	/** Writes the number into the first cell, as the control's value. */
	public void putDataPoint(int value) throws XmlParseException
	{
		CellRange2 a = area();
		if (a == null)
			return;
		m_region.m_sheet.setNumber(a.getRow1(), a.getCol1(), value);
	}

	// ---- copying ----------------------------------------------------------------------

	/** A link of the copy of the owner, filled by copy. */
	public ContextInstance newInstance(CopyContext context)
	{
		Object owner = CellRefs.getDstCopy(m_owner, context);
		// The new link points at the owner's copy when the context has one of the right type, and
		// otherwise at the same owner.
		return new CellLink(owner instanceof FormulaParseState ? (FormulaParseState) owner : m_owner);
	}

	/** Takes a copy of the formula of from, seen from the copy's place. */
	public void copy(CopyTarget from, CopyContext context)
	{
		CellLink src = (CellLink) from;
		m_formula = (src.m_formula != null) ? src.m_formula.clone(SheetCopyContext.getCopyInfo(context, null)) : null;
		invalidate();
	}

	public int compare(CopyTarget other, CopyContext context)
	{
		if (!(other instanceof CellLink))
			return 1;
		FormulaRef f = ((CellLink) other).m_formula;
		// Returns 0 for the same formula or an equal one and 1 otherwise; it tells equality only,
		// not order.
		return (f == m_formula || (f != null && f.equals(m_formula))) ? 0 : 1;
	}

	public void clear()
	{
		m_formula = null;
		invalidate();
	}
}
