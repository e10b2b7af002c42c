/*
 * Holds an editable copy of one data-area summary's settings. initFrom reads them from a
 * PivotSummaryItem, callers change them through the setters, and applyTo writes them back, so the
 * two package-private methods bracket an edit. Base field and base item are kept whatever the
 * calculation, but applyTo and isOptionEnabled only honour them for the calculations that take
 * them.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.EngineContext;
import app.collation.ValueFormat;

/**
 * The settings of a summary of the data area taken out for editing: its name, function, show
 * data as calculation (0 normal, 1 difference from, 2 percent of, 3 percent difference from,
 * 4 running total in, 5 to 8 percent of row, column, total and index) with its base field and
 * base item, and its value format. The calculation is the option: those of 1 to 4 need a base
 * field, those of 1 to 3 a base item too.
 */
public class SummaryDataItem implements DataItem
{
	private final EngineContext group;
	private BiffString name;
	private int function;
	private int calculation;
	private int baseField;
	private int baseItem;
	private ValueFormat valueFormat;

	public SummaryDataItem (EngineContext group)
	{
		this.group = group;
	}

	// Takes the settings of summary.
	void initFrom (PivotSummaryItem summary)
	{
		BiffString current = summary.getDisplayName (true);
		// A null display name stays null, which applyTo treats as no new name.
		name = current != null ? new BiffString (current) : null;
		function = summary.getSubtotal ();
		calculation = summary.getShowDataAs ();
		baseField = summary.getBaseField ();
		baseItem = summary.getBaseItem ();
		valueFormat = summary.getFormatString ();
	}

	// Gives summary these settings. A name that is the default caption of the summary's function
	// is no name of its own: the caption follows the new function.
	void applyTo (PivotSummaryItem summary)
	{
		// The caption is worked out from the summary's function before setSubtotal changes it, so
		// the name is compared with the old function's default caption.
		BiffString caption = summary.getPivotRange ().getDataArea ().getDefaultName (summary.getPivotField (),
			summary.getSubtotalFunction (), null);
		// A null or empty name leaves the summary's own name untouched.
		if (name != null && name.length () > 0)
			summary.setName (name.equals (caption) ? null : name);
		summary.setSubtotal (function);
		summary.setShowDataAs (calculation);
		if (calculation >= 1 && calculation <= 4)
			summary.setBaseField (baseField);
		// Calculations other than 1 to 3 reset the base item to -1, while outside 1 to 4 the base
		// field is left as the summary had it.
		summary.setBaseItem (calculation >= 1 && calculation <= 3 ? baseItem : -1);
		if (valueFormat != null)
			summary.setFormatString (valueFormat);
	}

	public EngineContext getGroup ()
	{
		return group;
	}

	public String getName ()
	{
		return name != null ? name.toString () : null;
	}

	public void setName (String name)
	{
		this.name = name != null ? new BiffString (name) : null;
	}

	public SummaryField.EFunctionType getFunction ()
	{
		// An index outside s_functions, such as a negative stored code, reads as eSum rather than
		// failing.
		return function >= 0 && function < SummaryField.s_functions.length ?
			SummaryField.s_functions[function] : SummaryField.EFunctionType.eSum;
	}

	public void setFunction (SummaryField.EFunctionType function)
	{
		this.function = function.getValue ();
	}

	public int getCalculation ()
	{
		return calculation;
	}

	public void setCalculation (int calculation)
	{
		this.calculation = calculation;
	}

	public int getBaseField ()
	{
		return baseField;
	}

	public void setBaseField (int baseField)
	{
		this.baseField = baseField;
	}

	public int getBaseItem ()
	{
		return baseItem;
	}

	public void setBaseItem (int baseItem)
	{
		this.baseItem = baseItem;
	}

	public ValueFormat getValueFormat ()
	{
		return valueFormat;
	}

	public void setValueFormat (ValueFormat valueFormat)
	{
		this.valueFormat = valueFormat;
	}

	public boolean hasOption ()
	{
		return calculation != 0;
	}

	// The base field, and the base item when the calculation takes one, are given.
	public boolean isOptionEnabled ()
	{
		// For example, calculation 2 with base field 3 and base item -1 is not enabled.
		// Calculation 4 with base field 3 is enabled whatever the item, and calculations 0 and 5
		// are always enabled.
		if (calculation >= 1 && calculation <= 4 && baseField < 0)
			return false;
		return !(calculation >= 1 && calculation <= 3) || baseItem >= 0;
	}
} // SummaryDataItem
