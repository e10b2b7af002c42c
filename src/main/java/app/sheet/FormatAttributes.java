/*
 * Stores one cell format as public fields with a few accessors, and can copy itself from another
 * entry and compare itself with one. copyFrom and compare cover the same settings, so a new field
 * added to only one of them makes a changed clone either lose that setting or wrongly match a
 * different table entry. During a copy between books, sharedCopy first copies every setting and
 * then swaps the shared book entries for the destination book's copies. A range scan uses
 * markFlags, isUniform and clearFlags as a visited mark kept on the entry itself.
 */
package app.sheet;

import app.collation.AbstractFilterRecord;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ValueFormat;
import app.drawing.BorderData;
import app.drawing.ColorValue;
import app.drawing.Font;

/**
 * An entry of the book's format table (an XF): the font, number format, validation rule,
 * alignment, borders, fill and protection that cells, rows and columns refer to. The book keeps
 * one entry per distinct format in its StyleList and hands out shared entries through
 * Workbook.newFormat, so an entry is changed only on a clone that is then mapped back into the
 * table. The m_bUse flags tell which groups the entry sets itself rather than taking from its
 * parent style.
 */
public class FormatAttributes extends AbstractFilterRecord
{
	public Font m_font;
	public ValueFormat m_valueFormat;
	/**
	 * Shared with the book's rule table rather than owned; setUsed marks it along with the entry.
	 */
	public FormulaCompiler validationRule;

	/** The parent style entry, or null for a style entry itself. */
	public FormatAttributes m_parent;
	/** The index of the parent style, 4095 when there is none. */
	public int m_nParentIndex = 4095;
	/** False on a cell entry that takes its settings from its parent style. */
	public boolean m_bSelfDefined = true;

	/**
	 * New entries start locked and not hidden; init and copyFrom overwrite both.
	 */
	public boolean m_bLocked = true;
	public boolean m_bHidden;
	/** Text entered with a leading apostrophe. */
	public boolean IsFirstSymbolApostrophe;

	/** Vertical alignment: 0 top, 1 centre, 2 bottom, 3 justify, 4 distributed. */
	public short m_eVAlignment = 2;
	/** Rotation: 0 to 90 up, 91 to 180 down, 255 stacked. */
	public short m_eOrientation;
	/** Reading order: 0 by context, 1 left to right, 2 right to left. */
	public short m_eReadingOrder;
	public boolean m_bWrap;
	public boolean m_bShrinkToFit;
	public boolean m_bMergeCells;

	/**
	 * Each entry owns its own BorderData. init and copyFrom replace it with a new object instead
	 * of sharing the source's, so changing a clone's border leaves the table entry alone.
	 */
	public BorderData m_border = new BorderData();

	/** Fill pattern: 0 none, 1 solid, 2 to 18 the patterns, 0x33 a gradient. */
	public byte m_nFillPattern;
	/**
	 * Colours are owned per entry too. copyFrom builds new ColorValue objects from the source's,
	 * and compare uses sameColor, which compares by equals rather than by identity.
	 */
	public ColorValue m_nFGColor = new ColorValue(0);
	public ColorValue m_nBGColor = new ColorValue(1);
	public int gradientStyle;
	public int gradientVar;
	public boolean m_isPivotRangeButton;

	/**
	 * Each flag covers one group of settings. copyFrom and compare treat the flags like any other
	 * setting, so two entries with the same values but different flags count as different formats.
	 */
	public boolean m_bUseFont;
	public boolean m_bUseFormat;
	public boolean m_bUseAlignmentAndWrap;
	public boolean m_bUseBorder;
	public boolean m_bUsePattern;
	public boolean m_bUseLockedAndHidden;

	/**
	 * The entries that differ from this one only in the merge flag or in being unlocked; the
	 * StyleList caches them here and drops them when it compacts.
	 */
	FormatAttributes mergeVariant;
	/**
	 * copyFrom and compare ignore both variants, so a clone starts without them and they never
	 * make two entries differ.
	 */
	FormatAttributes unlockedVariant;

	/** Horizontal alignment: 0 general, 1 left, 2 centre, 3 right, 4 fill, 5 justify, 6 centre across cells, 7 distributed. */
	private short m_eHAlignment;
	private int m_nIndent;
	/** Set by markFlags while the entry has not been visited by a range scan. */
	private boolean m_bMarked;

	public FormatAttributes()
	{
	}

	/**
	 * Passes src and context only to the base class; every field declared here keeps its initial
	 * value until sharedCopy or copyFrom fills it.
	 */
	protected FormatAttributes(FormatAttributes src, CopyContext context)
	{
		super(src, context);
	}

	/**
	 * Sets every setting at once, the way the book builds its built-in styles.
	 */
	public void init(Font font, ValueFormat valueFormat, FormulaCompiler rule, boolean bLocked, boolean bHidden,
			boolean bSelfDefined, boolean bFirstSymbolApostrophe, int nParentIndex, FormatAttributes parent,
			short hAlignment, int nIndent, boolean bWrap, short vAlignment, short orientation, boolean bShrinkToFit,
			short readingOrder, boolean bUseFont, boolean bUseFormat, boolean bUseAlignment, boolean bUseBorder,
			boolean bUsePattern, boolean bUseProtection, int nFillPattern, int nFGColor, int nBGColor,
			boolean bPivotRangeButton)
	{
		m_font = font;
		m_valueFormat = valueFormat;
		validationRule = rule;
		m_bLocked = bLocked;
		m_bHidden = bHidden;
		m_bSelfDefined = bSelfDefined;
		IsFirstSymbolApostrophe = bFirstSymbolApostrophe;
		// nParentIndex and parent are stored independently, with no check that they name the same
		// style.
		m_nParentIndex = nParentIndex;
		m_parent = parent;
		m_eHAlignment = hAlignment;
		m_nIndent = nIndent;
		m_bWrap = bWrap;
		m_eVAlignment = vAlignment;
		m_eOrientation = orientation;
		m_bShrinkToFit = bShrinkToFit;
		m_eReadingOrder = readingOrder;
		m_bUseFont = bUseFont;
		m_bUseFormat = bUseFormat;
		m_bUseAlignmentAndWrap = bUseAlignment;
		m_bUseBorder = bUseBorder;
		m_bUsePattern = bUsePattern;
		m_bUseLockedAndHidden = bUseProtection;
		// The cast keeps the low eight bits, so a gradient code of 0x33 (51) is stored unchanged,
		// while codes above 127 come out negative.
		m_nFillPattern = (byte) nFillPattern;
		// Fresh colour objects are built from the int codes, and the previous ones are dropped.
		m_nFGColor = new ColorValue(nFGColor);
		m_nBGColor = new ColorValue(nBGColor);
		m_isPivotRangeButton = bPivotRangeButton;
		// The border is reset to a new, empty BorderData, so init clears any borders. The merge
		// flag and the gradient settings are not touched and keep their old values.
		m_border = new BorderData();
	}

	public Font getFont()
	{
		return m_font;
	}

	public void setFont(Font font)
	{
		m_font = font;
	}

	public ValueFormat getValueFormat()
	{
		return m_valueFormat;
	}

	public void setValueFormat(ValueFormat valueFormat)
	{
		m_valueFormat = valueFormat;
	}

	public FormulaCompiler getValidationRule()
	{
		return validationRule;
	}

	public void setValidationRule(FormulaCompiler rule)
	{
		validationRule = rule;
	}

	public short getHorizontalAlignment()
	{
		return m_eHAlignment;
	}

	public void setHorizontalAlignment(short alignment)
	{
		m_eHAlignment = alignment;
	}

	public int getIndent()
	{
		return m_nIndent;
	}

	public void setIndent(int indent)
	{
		m_nIndent = indent;
	}

	/**
	 * Sets the fill: the pattern code and its foreground and background colours.
	 */
	public void setPattern(int pattern, ColorValue foreground, ColorValue background)
	{
		m_nFillPattern = (byte) pattern;
		// A null colour leaves the current colour in place, so setPattern(1, c, null) changes only
		// the pattern and the foreground.
		if (foreground != null)
			m_nFGColor = foreground;
		if (background != null)
			m_nBGColor = background;
	}

	//----------------------------------------------------------------------
	// Flags of a range scan: markFlags marks every entry, and the scan compares an entry once,
	// the first time it meets it, and then resets the mark.

	public void markFlags()
	{
		m_bMarked = true;
	}

	public void clearFlags()
	{
		m_bMarked = false;
	}

	/** True while the entry need not be compared again. */
	public boolean isUniform()
	{
		// True before markFlags runs and again once the scan has cleared the mark.
		return !m_bMarked;
	}

	public void resetUniform()
	{
		// Same effect as clearFlags.
		m_bMarked = false;
	}

	/**
	 * Marks the entry used, with the font and validation rule it refers to, so compacting the
	 * book's tables keeps them.
	 */
	@Override
	public void setUsed()
	{
		// The base class marks the entry itself first; a null font or rule is skipped.
		super.setUsed();
		if (m_font != null)
			m_font.setUsed();
		if (validationRule != null)
			validationRule.setUsed();
	}

	@Override
	protected void sharedCopy(CopyTarget from, CopyContext context)
	{
		// copyFrom runs for every copy, so within one book the clone shares the source's font,
		// number format, rule and parent objects.
		copyFrom((FormatAttributes) from);
		// in a copy of the whole book the entries are the copy book's copies of the source's
		if (context instanceof SheetCopyContext && ((SheetCopyContext) context).isCopyBetweenBooks())
		{
			// Each shared entry is swapped only when dstCopy finds a destination copy of the same
			// class; otherwise the source book's entry stays.
			m_font = (Font) dstCopy(m_font, context);
			m_valueFormat = (ValueFormat) dstCopy(m_valueFormat, context);
			validationRule = (FormulaCompiler) dstCopy(validationRule, context);
			m_parent = (FormatAttributes) dstCopy(m_parent, context);
		}
	}

	// the copy of a book entry made in the context, or the entry itself when there is none
	private static Object dstCopy(app.collation.CopyClient entry, CopyContext context)
	{
		Object copy = app.collation.CopyUtil.getDstCopy(entry, context);
		// The copy is used only when it is non-null and of exactly the entry's class. A null
		// entry, a missing copy or a copy of another class all return the entry itself.
		return (copy != null && entry != null && copy.getClass() == entry.getClass()) ? copy : entry;
	}

	/**
	 * Takes over every setting of src. The font, number format, rule and parent are book entries
	 * and stay shared; the border and colours are copied. The cached variants are not.
	 */
	void copyFrom(FormatAttributes src)
	{
		// Book entries are copied as references, so the clone and src point to the same Font,
		// ValueFormat, rule and parent objects.
		m_font = src.m_font;
		m_valueFormat = src.m_valueFormat;
		validationRule = src.validationRule;
		m_parent = src.m_parent;
		m_nParentIndex = src.m_nParentIndex;
		m_bSelfDefined = src.m_bSelfDefined;
		m_bLocked = src.m_bLocked;
		m_bHidden = src.m_bHidden;
		IsFirstSymbolApostrophe = src.IsFirstSymbolApostrophe;
		m_eHAlignment = src.m_eHAlignment;
		m_eVAlignment = src.m_eVAlignment;
		m_eOrientation = src.m_eOrientation;
		m_eReadingOrder = src.m_eReadingOrder;
		m_nIndent = src.m_nIndent;
		m_bWrap = src.m_bWrap;
		m_bShrinkToFit = src.m_bShrinkToFit;
		m_bMergeCells = src.m_bMergeCells;
		// A new BorderData takes src's values through copy, so the clone owns its border.
		m_border = new BorderData();
		m_border.copy(src.m_border);
		m_nFillPattern = src.m_nFillPattern;
		// A null colour in src stays null; otherwise a new ColorValue copies it.
		m_nFGColor = src.m_nFGColor == null ? null : new ColorValue(src.m_nFGColor);
		m_nBGColor = src.m_nBGColor == null ? null : new ColorValue(src.m_nBGColor);
		gradientStyle = src.gradientStyle;
		gradientVar = src.gradientVar;
		m_isPivotRangeButton = src.m_isPivotRangeButton;
		m_bUseFont = src.m_bUseFont;
		m_bUseFormat = src.m_bUseFormat;
		m_bUseAlignmentAndWrap = src.m_bUseAlignmentAndWrap;
		m_bUseBorder = src.m_bUseBorder;
		m_bUsePattern = src.m_bUsePattern;
		m_bUseLockedAndHidden = src.m_bUseLockedAndHidden;
	}

	/**
	 * 0 when both entries give the same format, 1 otherwise. Fonts, number formats, rules and
	 * parents are book entries and are compared by identity.
	 */
	@Override
	public int compare(CopyTarget other, CopyContext context)
	{
		// The same object gives 0 at once, and any other type gives 1, so compare only tests equal
		// or unequal and never orders entries.
		if (other == this)
			return 0;
		if (!(other instanceof FormatAttributes))
			return 1;
		FormatAttributes that = (FormatAttributes) other;
		// Because book entries are compared with ==, two entries built with equal but separate
		// Font objects count as different formats.
		boolean same = m_font == that.m_font
			&& m_valueFormat == that.m_valueFormat
			&& validationRule == that.validationRule
			&& m_parent == that.m_parent
			&& m_nParentIndex == that.m_nParentIndex
			&& m_bSelfDefined == that.m_bSelfDefined
			&& m_bLocked == that.m_bLocked
			&& m_bHidden == that.m_bHidden
			&& IsFirstSymbolApostrophe == that.IsFirstSymbolApostrophe
			&& m_eHAlignment == that.m_eHAlignment
			&& m_eVAlignment == that.m_eVAlignment
			&& m_eOrientation == that.m_eOrientation
			&& m_eReadingOrder == that.m_eReadingOrder
			&& m_nIndent == that.m_nIndent
			&& m_bWrap == that.m_bWrap
			&& m_bShrinkToFit == that.m_bShrinkToFit
			&& m_bMergeCells == that.m_bMergeCells
			&& sameBorder(m_border, that.m_border)
			&& m_nFillPattern == that.m_nFillPattern
			&& sameColor(m_nFGColor, that.m_nFGColor)
			&& sameColor(m_nBGColor, that.m_nBGColor)
			&& gradientStyle == that.gradientStyle
			&& gradientVar == that.gradientVar
			&& m_isPivotRangeButton == that.m_isPivotRangeButton
			&& m_bUseFont == that.m_bUseFont
			&& m_bUseFormat == that.m_bUseFormat
			&& m_bUseAlignmentAndWrap == that.m_bUseAlignmentAndWrap
			&& m_bUseBorder == that.m_bUseBorder
			&& m_bUsePattern == that.m_bUsePattern
			&& m_bUseLockedAndHidden == that.m_bUseLockedAndHidden;
		return same ? 0 : 1;
	}

	private static boolean sameBorder(BorderData a, BorderData b)
	{
		// The same object, or equal values, match; a null border on this side matches only another
		// null.
		return a == b || (a != null && a.equals(b));
	}

	private static boolean sameColor(ColorValue a, ColorValue b)
	{
		// Two nulls match, a null against a non-null never matches, and otherwise
		// ColorValue.equals decides.
		return a == b || (a != null && b != null && a.equals(b));
	}
}
