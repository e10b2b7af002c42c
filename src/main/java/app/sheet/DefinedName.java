/*
 * Keeps one defined name's text, scope, formula and record flags, and answers lookups against
 * them. A name is made for a book and then gets its text from setName or init. A copy takes its
 * book from the copy constructor, and sharedCopy compares that book with the source's to move the
 * scope to the same-numbered sheet. Lookups compare the scope by identity and the text by the book
 * group's case rule. The owning book's calc engine produces the formula text.
 */
package app.sheet;

import app.collation.BookNameComparator;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.InvalidNameException;
import app.collation.LocaleFormatSpec;
import app.collation.SortOptions;
import app.collation.XmlParseException;

/**
 * A defined name of a book: its text, the sheet it is local to (null for a book-level name) and
 * its formula, plus the flags of the name record. Parameter names hold a constant of the value
 * type in the low four bits of their flags. Built-in names such as the print area carry their
 * built-in text (getBuiltinName).
 */
public class DefinedName extends CopyableNode
{
	// Texts of the built-in names by index
	private static final String[] BUILTIN_NAMES = {
		"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
		"Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
		"Auto_Deactivate", "Sheet_Title", "_FilterDatabase"
	};

	/** The book of the name. */
	public Workbook m_book;

	/** The sheet the name is local to, or null for a book-level name. */
	public DrawingContext m_sheet;

	/** The formula, or null for a name without one. */
	public FormulaRef m_formula;

	/**
	 * Null until setName or init succeeds; once set it is never empty, because setName refuses
	 * both null and empty text.
	 */
	private String name;

	// flags of the name record
	boolean parameter;
	boolean stripped;
	/**
	 * Zeroed by init with reset and copied unchanged by sharedCopy.
	 */
	short valueType;
	boolean reservedFlag;
	boolean needsXlm;
	boolean hidden;
	private boolean builtIn;
	private boolean function;
	private boolean proc;
	private int functionGroup;

	public DefinedName(Workbook book)
	{
		m_book = book;
	}

	/**
	 * The copy of src for the context: a copy between books goes to the destination book and to
	 * its sheet of the same number.
	 */
	protected DefinedName(DefinedName src, CopyContext context)
	{
		super(src, context);
		SheetCopyContext ctx = SheetCopyContext.getCopyInfo(context, null);
		// The book must be chosen here, because sharedCopy compares m_book with src.m_book to
		// decide whether the scope sheet is remapped; a copy within the same book keeps src's
		// book.
		m_book = (ctx.getDstBook() != null) ? ctx.getDstBook() : src.m_book;
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext context)
	{
		return new DefinedName(this, context);
	}

	@Override
	protected void sharedCopy(CopyTarget from, CopyContext context)
	{
		DefinedName src = (DefinedName)from;
		SheetCopyContext ctx = SheetCopyContext.getCopyInfo(context, null);

		name = src.name;
		m_sheet = src.m_sheet;
		// Only a copy into another book that has a sheet of the same number moves the scope. With
		// the source scope on sheet 2, a destination of 3 sheets gives its own sheet 2, while a
		// destination of 2 sheets leaves the source book's sheet in place.
		if (m_sheet != null && m_book != null && m_book != src.m_book
			&& m_sheet.getSheetNumber() < m_book.getSheetCount())
		{
			m_sheet = m_book.getSheetImpl(m_sheet.getSheetNumber());
		}
		// The formula is cloned through the copy context rather than shared; a null formula stays
		// null.
		m_formula = (src.m_formula != null) ? src.m_formula.clone(ctx) : null;
		parameter = src.parameter;
		stripped = src.stripped;
		valueType = src.valueType;
		reservedFlag = src.reservedFlag;
		needsXlm = src.needsXlm;
		hidden = src.hidden;
		builtIn = src.builtIn;
		function = src.function;
		proc = src.proc;
		functionGroup = src.functionGroup;
	}

	/**
	 * Names sort by their text in the order of the group's collation.
	 */
	@Override
	public int compare(CopyTarget other, SortOptions options)
	{
		// Any other kind of node, or options that are not a BookNameComparator, compare as 0, so
		// such pairs count as equal.
		if (!(other instanceof DefinedName) || !(options instanceof BookNameComparator))
			return 0;
		return ((BookNameComparator)options).compare(name, ((DefinedName)other).name);
	}

	/**
	 * The text of the built-in name of the given index, such as "Print_Area" for 6.
	 */
	public static String getBuiltinName(int index)
	{
		// Bounds are checked, so -1 or 14 give null and 13 gives the last entry,
		// "_FilterDatabase".
		return (index >= 0 && index < BUILTIN_NAMES.length) ? BUILTIN_NAMES[index] : null;
	}

	/**
	 * Gives the name its text, refused as setName refuses it; with reset, the formula, sheet and
	 * flags are cleared as for a new name.
	 */
	public void init(String text, boolean reset) throws XmlParseException
	{
		// setName runs first, so refused text throws before reset clears anything, and the name
		// keeps its old state.
		setName(text);
		if (reset)
		{
			m_formula = null;
			m_sheet = null;
			parameter = stripped = reservedFlag = needsXlm = hidden = false;
			builtIn = function = proc = false;
			valueType = 0;
			functionGroup = 0;
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Names the entry; an empty name is refused.
	 */
	public void setName(String text) throws XmlParseException
	{
		// Null is refused the same way as empty, and the old text stays when the new text is
		// refused.
		if (text == null || text.length() == 0)
			throw new InvalidNameException();
		name = text;
	}

	/**
	 * True when the text matches, ignoring case, and the name has the given scope (null for a
	 * book-level name).
	 */
	public boolean matches(String text, DrawingContext sheet)
	{
		// Scope is compared by reference. A book-level name (null sheet) never matches a sheet
		// lookup, and a sheet-local name never matches a book lookup.
		if (m_sheet != sheet || name == null || text == null)
			return false;
		// The book group's rule for ignoring case is used when there is one; without a book or
		// group the comparison falls back to String.equalsIgnoreCase.
		return (m_book != null && m_book.getGroup() != null)
			? m_book.getGroup().equalsIgnoreCase(name, text)
			: name.equalsIgnoreCase(text);
	}

	/**
	 * True when the text matches character for character and the name has the given scope.
	 */
	public boolean matchesExactly(String text, DrawingContext sheet)
	{
		// Null text gives false, since String.equals(null) is false.
		return m_sheet == sheet && name != null && name.equals(text);
	}

	public FormulaRef getFormula()
	{
		return m_formula;
	}

	public void setFormula(FormulaRef formula)
	{
		m_formula = formula;
	}

	public void clearFormula()
	{
		m_formula = null;
	}

	/**
	 * The text of the formula as seen from the given cell, without a leading '=', or null for a
	 * name without a formula.
	 */
	public String getFormula(Workbook book, int nRow, int nCol, LocaleFormatSpec fs)
	{
		if (m_formula == null)
			return null;
		// The book passed in replaces the name's own book for the engine call, but the scope given
		// to unparse is always this name's sheet.
		Workbook owner = (book != null) ? book : m_book;
		return owner.getCalcEngine().unparse(m_formula, owner, m_sheet, nRow, nCol, fs).toString();
	}

	/**
	 * A name that stands for something: it has a formula or a constant, or is a built-in name, a
	 * function or a macro.
	 */
	public boolean isKnownName()
	{
		// A name carrying only the hidden, stripped or other flags, with none of these, counts as
		// unknown.
		return m_formula != null || parameter || builtIn || function || proc;
	}

	/**
	 * The value type of a parameter name, from the low four bits of the flags.
	 */
	public short getType()
	{
		return valueType;
	}

	public boolean isParameter()
	{
		return parameter;
	}

	public boolean isStripped()
	{
		return stripped;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isBuiltIn()
	{
		return builtIn;
	}

	public void setBuiltIn(boolean builtIn)
	{
		this.builtIn = builtIn;
	}

	public boolean isFunction()
	{
		return function;
	}

	public void setFunction(boolean function)
	{
		this.function = function;
	}

	public boolean isProc()
	{
		return proc;
	}

	public void setProc(boolean proc)
	{
		this.proc = proc;
	}

	public int getFunctionGroup()
	{
		return functionGroup;
	}

	public void setFunctionGroup(int group)
	{
		functionGroup = group;
	}

	@Override
	public String toString()
	{
		// A sheet-local name prints as the sheet name, '!' and its text, for example Sheet1!Total;
		// a book-level name prints its text alone.
		return (m_sheet != null) ? m_sheet.getName() + "!" + name : name;
	}
}
