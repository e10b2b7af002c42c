/*
 * Holds one sheet cell: CellValue gives the value, and this class adds the format, formula, text
 * runs, apostrophe flag and last change count. Error values convert to and from their BIFF bytes
 * through one table, and compare orders values of mixed types. The copy methods differ in what
 * they share: copy(Cell) shares the source's formula and runs, while the CopyContext form clones
 * them.
 */
package app.sheet;

import app.biff.Formula;
import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ValueFormat;
import app.drawing.TextProperties;
import app.drawing.TextRuns;

/**
 * One cell of a sheet: its value (empty, number, text, logical or error, as CellValue holds
 * them), its cell format, the formula that computes the value if there is one, the font runs
 * of rich text and the change count of the last recalculation that touched it.
 */
public class Cell extends CellValue implements FormulaContainer
{
	/** The sheet the cell belongs to. */
	public DrawingContext m_sheet;

	/** The cell format; never null once the cell is on a sheet. */
	public FormatAttributes m_format;

	/** The formula, or null for a constant. */
	Formula m_formula;

	/** Font runs of rich text, or null. */
	TextRuns m_runs;

	/** Text entered with a leading apostrophe. */
	boolean m_b123Prefix;

	int m_nLastChangeCount;

	// BIFF error bytes by error code 1 (#NULL!) to 7 (#N/A)
	private static final short[] s_excelErrors = { 0, 0x00, 0x07, 0x0f, 0x17, 0x1d, 0x24, 0x2a };

	/**
	 * Copies only the sheet and format; the value, formula and runs of the blank cell that
	 * newInstance returns come from copy(CopyTarget, CopyContext).
	 */
	protected Cell(Cell src, CopyContext context)
	{
		super();
		m_sheet = src.m_sheet;
		m_format = src.m_format;
	}

	public Cell(Worksheet sheet, FormatAttributes format)
	{
		m_sheet = (DrawingContext) sheet;
		m_format = format;
	}

	// ---- errors -----------------------------------------------------------

	/**
	 * The error code (1 #NULL! to 7 #N/A) of a BIFF error byte; an unknown byte gives 7.
	 */
	public static short cvtFromExcelError(short nExcelError)
	{
		// The search starts at 1 and so skips slot 0; byte 0x00 therefore gives 1, not 0.
		for (short i = 1; i < s_excelErrors.length; i++) {
			if (s_excelErrors[i] == nExcelError)
				return i;
		}
		return 7;
	}

	/** The BIFF error byte of an error code. */
	public static short cvtToExcelError(short eError)
	{
		// Codes outside 1 to 7, including 0, give the byte of slot 7, so an unknown code and an
		// unknown byte both come back as code 7.
		return (eError > 0 && eError < s_excelErrors.length) ? s_excelErrors[eError] : 0x2a;
	}

	/** Sets an error given as its BIFF byte. */
	public void setExcelError(byte nExcelError)
	{
		// The mask reads the byte as unsigned, so (byte) 0xff becomes 255 rather than -1 and,
		// matching no entry, gives 7.
		setError(cvtFromExcelError((short) (nExcelError & 0xff)));
	}

	// ---- value ------------------------------------------------------------

	public void setValue(BiffString text)
	{
		// Null is taken as text of length 0; the old font runs are dropped because they belong to
		// the old characters.
		makeEmptyText(text != null ? text.getLength() : 0);
		if (text != null)
			m_text.append(text);
		m_runs = null;
	}

	/** Sets rich text: the characters and their font runs. */
	public void setMFCharBuffer(TextProperties text)
	{
		setValue((BiffString) text);
		// The runs must be set after setValue, which clears them.
		m_runs = (text != null) ? text.getTextRuns() : null;
	}

	public TextRuns getTextRuns()
	{
		return m_runs;
	}

	public void setTextRuns(TextRuns runs)
	{
		m_runs = runs;
	}

	public boolean is123Prefix()
	{
		return m_b123Prefix;
	}

	public void set123Prefix(boolean b)
	{
		m_b123Prefix = b;
	}

	/**
	 * Orders this value against v: numbers before text before logical values before errors;
	 * numbers by size, text without regard to case. An empty cell counts as 0 against a number
	 * and as "" against text.
	 */
	public int compare(CellValue v)
	{
		if (v == null)
			return isEmpty() ? 0 : 1;
		// Each side is classed with the other in view, so an empty cell sorts as text beside text
		// and as a number beside anything else. Example: empty against "b" gives classes 2 and 2
		// and compares "" with "b", giving -1; empty against 5 compares 0.0 with 5, giving -1.
		int t1 = orderType(this, v);
		int t2 = orderType(v, this);
		if (t1 != t2)
			return t1 < t2 ? -1 : 1;
		switch (t1) {
			// Classes 1, 3 and 4 compare m_nNumber, an empty side counting as 0.0; any other class
			// counts as equal.
			case 1:
			case 3:
			case 4:
				return Double.compare(isEmpty() ? 0.0 : m_nNumber, v.isEmpty() ? 0.0 : v.m_nNumber);
			case 2: {
				String a = (m_eType == 2 && m_text != null) ? m_text.toString() : "";
				String b = (v.m_eType == 2 && v.m_text != null) ? v.m_text.toString() : "";
				int c = a.compareToIgnoreCase(b);
				// Folds the result of compareToIgnoreCase to -1, 0 or 1, so "Abc" against "abc"
				// gives 0.
				return c < 0 ? -1 : (c > 0 ? 1 : 0);
			}
			default:
				return 0;
		}
	}

	// the sort class of a, an empty value taking the class of the other side
	private static int orderType(CellValue a, CellValue other)
	{
		int t = a.m_eType;
		if (t == 0)
			t = (other.m_eType == 2) ? 2 : 1;
		return t;
	}

	/** The same value, whatever the formats of the two cells. */
	public boolean equals(Cell other)
	{
		// The types must also match, so an empty cell does not equal a cell holding 0 even though
		// compare gives 0 for the pair.
		return other != null && other.m_eType == m_eType && compare((CellValue) other) == 0;
	}

	// ---- format -----------------------------------------------------------

	public FormatAttributes getFormat()
	{
		return m_format;
	}

	public void setFormat(FormatAttributes format)
	{
		m_format = format;
	}

	/** The number format of the cell's format, or null. */
	public ValueFormat getValueFormat()
	{
		return (m_format != null) ? m_format.getValueFormat() : null;
	}

	// ---- formula ----------------------------------------------------------

	public boolean isFormula()
	{
		return m_formula != null;
	}

	public Formula getFormula()
	{
		return m_formula;
	}

	/** Sets the formula; null makes the cell a constant again. The value stays until recalc. */
	public void setFormula(FormulaRef formula)
	{
		m_formula = (Formula) formula;
	}

	public boolean isArrayFormula()
	{
		return m_formula != null && m_formula.isArrayFormula();
	}

	/**
	 * A cell whose content reaches beyond its value: one that is part of an array formula.
	 */
	public boolean isExtendedCell()
	{
		return isArrayFormula();
	}

	public void setLastChangeCount(int nCount)
	{
		m_nLastChangeCount = nCount;
	}

	// ---- entries ----------------------------------------------------------

	/** Takes value, runs, formula and prefix of an entry. */
	public void setEntry(CellData entry)
	{
		copy(entry.getValue());
		m_runs = entry.m_runs;
		m_formula = (Formula) entry.getFormula();
		m_b123Prefix = entry.is123Prefix();
	}

	/** Copies value, format, formula and runs of another cell. */
	public void copy(Cell src)
	{
		copy((CellValue) src);
		m_format = src.m_format;
		m_formula = src.m_formula;
		m_runs = src.m_runs;
		m_b123Prefix = src.m_b123Prefix;
	}

	@Override
	public void copy(CopyTarget from, CopyContext context)
	{
		Cell src = (Cell) from;
		copy((CellValue) src);
		m_format = src.m_format;
		m_runs = (TextRuns) CellRefs.clone(src.m_runs, context);
		m_b123Prefix = src.m_b123Prefix;
		if (src.m_formula != null) {
			SheetCopyContext sc = SheetCopyContext.getCopyInfo(context, null);
			// The formula is cloned with the context's sheet copy info rather than shared with the
			// source.
			m_formula = (Formula) src.m_formula.clone(sc);
		}
		else
			m_formula = null;
	}

	@Override
	public ContextInstance newInstance(CopyContext context)
	{
		return new Cell(this, context);
	}

	/** Empties the value alone; formula, runs and format stay. */
	void clearValue()
	{
		// Calls CellValue's clear directly, bypassing the override below, so the formula, runs and
		// prefix stay.
		super.clear();
	}

	/** Empties the value, drops formula and runs; the format stays. */
	@Override
	public void clear()
	{
		super.clear();
		m_formula = null;
		m_runs = null;
		m_b123Prefix = false;
	}
}
