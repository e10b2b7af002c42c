package app.sheet;

import app.drawing.TextRuns;
import app.collation.ApiBase;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * CellData is a convenient representation of information contained in a single
 * Cell.
 */
public class CellData extends ApiBase
{
	/** value of a cell entry (string, number, etc). */
	public CellValue m_value;

	/** formatted portions of the (string) cell entry. */
	public TextRuns m_runs;

	/** formula for cell's entry. */
	public FormulaRef m_formula;

	/** cell's ValueFormat. */
	public short[] m_valueFormatIndex = new short[]{-1};

	/** has 123 prefix on the text. */
	public boolean m_b123Prefix;

	/** is set to true if the text should be word wrapped. */
	public boolean m_bWordWrap;

////////////////////////////////////////////////////////////////////////////////
//
// ContextInstance Overridden Members
//
////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs an instance for a particular CopyContext; the value starts
	 * empty.
	 *
	 * @param source instance passed to the base class.
	 * @param context Context of the new copy.
	 */
	protected CellData(CellData source,CopyContext context)
	{
		// The source's value is not copied here; the new instance starts with an empty value.
		super(source,context);

		m_value = new CellValue();
	}

////////////////////////////////////////////////////////////////////////////////
//
// Constructors
//
////////////////////////////////////////////////////////////////////////////////
	/**
	 * default constructor.
	 */
	public CellData()
	{
		// m_value is created before clear(), and clear() also creates it if it is null.
		m_value = new CellValue();
		clear();
	}

////////////////////////////////////////////////////////////////////////////////
//
// Other Public Methods
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * retrieve this Cell's value.
	 */
	public CellValue getValue()
	{
		return m_value;
	}

	/**
	 * move <CODE>%this</CODE> towards entry.
	 */
	public void moveValue(Cell entry)
	{
		entry.setEntry(this);

		// The entry takes the data first, and only then is this value emptied.
		m_value.clear();
	}

	/**
	 * retrieve the index of the ValueFormat applied to this Cell.
	 */
	public short getValueFormatIndex()
	{
		return m_valueFormatIndex[0];
	}

	/**
	 * retrieve Formula of Cell.
	 *
	 * @return the cell's formula, or null if there is none.
	 */
	public FormulaRef getFormula()
	{
		return m_formula;
	}

	/**
	 * set Formula of <CODE>%this</CODE>.
	 *
	 * @param formula the new formula for <CODE>%this</CODE> (or null).
	 */
	public void setFormula(FormulaRef formula)
	{
		// Setting a different formula clears the value, runs, format index and flags. Setting the
		// same formula keeps them.
		if (formula != m_formula) {
			clear();
			m_formula = formula;
		}
	}

	/**
	 * check to see if Cell has a Formula.
	 *
	 * @return <B>true</B> if <CODE>%this</CODE> has a Formula, <B>false</B> if
	 *	<CODE>%this</CODE> has a value.
	 */
	public boolean isFormula()
	{
		return m_formula != null;
	}

	/**
	 * is the text marked with a 123 prefix?
	 *
	 * @return the 123 prefix flag.
	 */
	public boolean is123Prefix()
	{
		return m_b123Prefix;
	}

	/**
	 * is word-wrap enabled?
	 *
	 * @return <B>true</B> if the cell's value should be wrapped to fit into its
	 * 	cell.
	 */
	public boolean isWordWrap()
	{
		return m_bWordWrap;
	}

////////////////////////////////////////////////////////////////////////////////
//
// ContextInstance Overridden Other Methods
//
////////////////////////////////////////////////////////////////////////////////
	/**
	 * Create a new CellData instance for a particular CopyContext.
	 *
	 * @param context Context of the new copy.
	 * @return a new, empty CellData.
	 */
	@Override
	public ContextInstance newInstance(CopyContext context)
	{
		// The context is ignored, and the new instance is always empty.
		return new CellData();
	}

	/**
	 * usual clear() method.
	 */
	@Override
	public void clear()
	{
		if (m_value == null) {
			m_value = new CellValue();
		}
		m_value.clear();
		m_runs = null;
		m_formula = null;
		// -1 means no value format has been set.
		m_valueFormatIndex[0] = -1;
		m_bWordWrap = false;
		m_b123Prefix = false;
	}

	/**
	 * overridden copy() method.
	 *
	 * @param ci the CellData to copy from.
	 * @param copyInfo context of the copy.
	 */
	@Override
	public void copy(CopyTarget ci,CopyContext copyInfo)
	{
		// copy() also copies the value format index.
		CellData cd = (CellData)ci;
		SheetCopyContext context =
			SheetCopyContext.getCopyInfo(copyInfo,null);

		m_value.copy(cd.m_value,context);
		m_runs = (TextRuns)CellRefs.clone(cd.m_runs,copyInfo);
		if (cd.isFormula()) {
			// The formula is cloned, so the two cells do not share one formula.
			m_formula = cd.m_formula.clone(context);
		}
		else {
			m_formula = null;
		}
		m_valueFormatIndex[0] = cd.m_valueFormatIndex[0];
		m_b123Prefix = cd.m_b123Prefix;
		m_bWordWrap = cd.m_bWordWrap;
	}

}	// Class CellData
