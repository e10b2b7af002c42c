/*
 * Holds a pivot range's auto format code, its print title options, and the bold rules that report
 * and table formats give. A format code change through setAutoFormat, reset or copy drops the
 * cached header and total rule lists. getHeaderRules and getTotalRules then rebuild them lazily
 * from the current code, using FormatRule and FormatData bound to range. The binary view accessors
 * at the end return the same fields under the names the binary record uses.
 */
package app.pivot;

import app.collation.CopyContext;

/**
 * The auto format of a pivot range: codes 0 (classic), 1 to 10 (report), 11 to 20 (table) and 21
 * (none), the print titles options, and the format rules a report or table format gives its
 * labels and grand totals.
 */
public class AutoFormatSettings implements Copyable
{
	/**
	 * Codes 1 to 10 are report formats and 11 to 20 table formats, as isReport and isTable test;
	 * these two are the ends of the range.
	 */
	public static final short eClassic = 0;
	public static final short eNone = 21;

	private final PivotRangeImpl range;
	/**
	 * A new range starts with no format (21), not the classic one.
	 */
	private short format = eNone;
	private boolean fieldPrintTitles;
	private boolean itemPrintTitles;
	/**
	 * Built on demand and never copied; null both before the first request and for formats that
	 * give no rules.
	 */
	private transient RuleList headerRules;
	private transient RuleList totalRules;

	public AutoFormatSettings (PivotRangeImpl range)
	{
		this.range = range;
	}

	public void copy (AutoFormatSettings other, CopyContext context)
	{
		format = other.format;
		fieldPrintTitles = other.fieldPrintTitles;
		itemPrintTitles = other.itemPrintTitles;
		// Rule lists are not shared with other: they stay null so this copy builds its own for the
		// copied format.
		headerRules = null;
		totalRules = null;
	}

	// Back to no format, without print titles.
	public void reset ()
	{
		// Going through setAutoFormat also drops the cached rules.
		setAutoFormat (eNone);
		fieldPrintTitles = false;
		itemPrintTitles = false;
	}

	public void setAutoFormat (short format)
	{
		this.format = format;
		headerRules = null;
		totalRules = null;
	}

	public short getFormat ()
	{
		return format;
	}

	public boolean isClassic ()
	{
		return format == eClassic;
	}

	public boolean isReport ()
	{
		return format >= 1 && format <= 10;
	}

	public boolean isTable ()
	{
		return format >= 11 && format <= 20;
	}

	// The none format, whose code is written as it is kept.
	public boolean isBuiltIn ()
	{
		return format == eNone;
	}

	// The table formats repeat the row labels on every line; no format repeats column labels.
	public boolean repeatRowLabels ()
	{
		return isTable ();
	}

	public boolean repeatColumnLabels ()
	{
		return false;
	}

	// The caption of error cells when the range uses its own.
	public String getCaption ()
	{
		return range.useErrorCaption () ? range.getErrorCaption () : null;
	}

	public void setFieldPrintTitles (boolean printTitles)
	{
		fieldPrintTitles = printTitles;
	}

	public boolean hasFieldPrintTitles ()
	{
		return fieldPrintTitles;
	}

	public void setItemPrintTitles (boolean printTitles)
	{
		itemPrintTitles = printTitles;
	}

	public boolean hasItemPrintTitles ()
	{
		return itemPrintTitles;
	}

	// Rules

	/**
	 * The rules of the labels: bold for report and table formats, none otherwise.
	 */
	public RuleList getHeaderRules ()
	{
		// For classic and none the list stays null, and the test runs again on every call.
		if (headerRules == null && (isReport () || isTable ()))
			headerRules = boldRules (false);
		return headerRules;
	}

	// The formats give the values no format of their own.
	public RuleList getBodyRules ()
	{
		return null;
	}

	/**
	 * The rules of the grand totals: bold for report and table formats, none otherwise.
	 */
	public RuleList getTotalRules ()
	{
		if (totalRules == null && (isReport () || isTable ()))
			totalRules = boldRules (true);
		return totalRules;
	}

	// Rules in bold: of the row and the column grand total, or of the labels.
	private RuleList boldRules (boolean totals)
	{
		// Total rules are two, one for the row grand total and one for the column grand total;
		// label rules are a single rule with neither set.
		RuleList rules = new RuleList ();
		if (totals)
		{
			addBoldRule (rules, true, false);
			addBoldRule (rules, false, true);
		}
		else
			addBoldRule (rules, false, false);
		return rules;
	}

	/**
	 * Adds a bold rule: of the row or column grand total, or of the labels when neither is set.
	 */
	private void addBoldRule (RuleList rules, boolean rowGrandTotal, boolean columnGrandTotal)
	{
		FormatRule rule;
		try
		{
			// If the rule cannot be created, nothing is added, so the list may hold fewer rules
			// than asked for or none.
			rule = FormatRule.createRule (null, range, 0, false, null);
		}
		catch (PivotException e)
		{
			return;
		}
		rule.setRowGrandTotal (rowGrandTotal);
		rule.setColumnGrandTotal (columnGrandTotal);
		// Only the label rule, which marks no grand total, is set to cover no data cells.
		rule.setNoData (!rowGrandTotal && !columnGrandTotal);
		rule.setNoHeader (false);

		FormatData data = new FormatData (range);
		data.setIsFontDefined (true);
		data.setIsFontBoldDefined (true);
		data.setIsFontBold (true);
		data.setPivot (true);
		rule.setData (data);
		rules.addRule (rule);
	}

	// The view options as the binary record keeps them

	public boolean isPrintTitles ()
	{
		// The binary record's print titles flag is the field print titles option, and its repeat
		// item labels flag the item print titles option.
		return fieldPrintTitles;
	}

	public boolean isRepeatItemLabels ()
	{
		return itemPrintTitles;
	}

	public int getAutoFormatIndex ()
	{
		return format;
	}

	public boolean isZeroBasedFormatIndex ()
	{
		// The index counts from zero only for the none format; every other code is marked as not
		// zero-based.
		return isBuiltIn ();
	}

	public String getStyleName ()
	{
		return range.getPivotRangeStyle ();
	}
} // AutoFormatSettings
