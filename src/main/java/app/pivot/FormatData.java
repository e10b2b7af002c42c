/*
 * Holds the format a pivot range's format rule gives its cells, as a cell format record on the
 * range's sheet. FormatRule.setData links a rule and its FormatData both ways.
 * setDifferentialFormat copies in the parts a source format defines. apply writes those parts onto
 * a group of areas, and refresh marks the value format used. A ConditionalFormat source only marks
 * the data as conditional, and apply then leaves the cells alone.
 */
package app.pivot;

import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.sheet.CellFormatRecord;
import app.sheet.ConditionalFormat;
import app.sheet.SheetGroup;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

/**
 * The format a format rule of a pivot range gives its cells: a differential format (only the
 * parts it defines apply), or a conditional format of the sheet over the rule's cells with its
 * priority, scope and top-N type.
 */
public class FormatData extends CellFormatRecord
{
	/**
	 * Fixed at construction; its sheet is the one the base record is built on.
	 */
	private final PivotRangeImpl range;
	/**
	 * Kept only to tell a ConditionalFormat source from a plain one; null means no source has been
	 * given.
	 */
	private CellFormatRecord differentialFormat;
	/**
	 * Set by FormatRule.setData when this object becomes a rule's data, so the rule can be reached
	 * from its format.
	 */
	private FormatRule rule;
	private boolean pivot;

	// The conditional format's priority, scope and top-N type.
	public int m_priority;
	public PivotScope m_scope = PivotScope.selection;
	public PivotTopNType m_type = PivotTopNType.none;

	public FormatData (PivotRangeImpl range)
	{
		super (range.getSheet ());
		this.range = range;
	}

	/**
	 * Takes the parts format defines; a conditional format of the sheet is kept as it is.
	 */
	public void setDifferentialFormat (CellFormatRecord format)
	{
		differentialFormat = format;
		// A null source clears the source, which turns isConditionalFormatting off, but keeps
		// parts copied earlier because setCustomFormat is not called.
		if (format != null)
			setCustomFormat (format);
	}

	public boolean isConditionalFormatting ()
	{
		return differentialFormat instanceof ConditionalFormat;
	}

	// The format belongs to a pivot range, rather than to cells the user formatted.
	public void setPivot (boolean pivot)
	{
		this.pivot = pivot;
	}

	// The format takes effect: it is a pivot range's and defines something.
	public boolean isEnabled ()
	{
		return pivot && !isEmpty ();
	}

	public void setRule (FormatRule rule)
	{
		this.rule = rule;
	}

	public FormatRule getRule ()
	{
		return rule;
	}

	// The rule that picks the cells, as the binary writer writes it ahead of the format.
	public FormatRule getFormatBody ()
	{
		return rule;
	}

	public PivotRangeImpl getRange ()
	{
		return range;
	}

	// Marks the value format used, so compacting the book keeps it.
	public void refresh ()
	{
		ValueFormat format = getValueFormat ();
		// Both checks are needed: the defined flag alone does not prove a ValueFormat object
		// exists.
		if (isValueFormatDefined () && format != null)
			format.setUsed ();
	}

	/**
	 * Formats the cells of cells with the parts this format defines. A conditional format is on
	 * the sheet already and needs no cells formatted.
	 */
	public void apply (SheetGroup cells) throws XmlParseException
	{
		// A conditional source returns here even when parts are defined, and a group with no areas
		// skips the work.
		if (isConditionalFormatting () || isEmpty () || cells.getAreaCount () == 0)
			return;
		getCellFormat ().setCellFormats (cells);
	}
} // FormatData
