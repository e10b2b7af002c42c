/*
 * Groups numeric pivot items into fixed-width ranges and names each range. buildLabels fills the
 * derived items with a "<start" label, one "low-high" label per step and a ">end" label.
 * getLabelFor then maps a number or date to one of those labels by index, so it relies on
 * buildLabels having run with the current start, end and step. sharedCopy carries the start, end,
 * step and default flags to a copy before the base class copies its own part.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A grouping of numbers into ranges from a start to an end by a step. The labels are "<start",
 * one label per step, and ">end"; a value below the start or above the end falls in the outer
 * labels.
 */
public class RangeGroup extends FieldGroup
{
	private double initialValue;
	private double finalValue;
	private double increment = 1.0;
	private boolean defaultInitialValue = true;
	private boolean defaultFinalValue = true;

	public RangeGroup (PivotField2 field, PivotField2 baseField, int index, int recordCount)
	{
		super (field, baseField);
	}

	protected RangeGroup (RangeGroup other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		RangeGroup other = (RangeGroup) from;
		initialValue = other.initialValue;
		finalValue = other.finalValue;
		increment = other.increment;
		defaultInitialValue = other.defaultInitialValue;
		defaultFinalValue = other.defaultFinalValue;
		super.sharedCopy (from, context);
	}

	public double getInitialValue ()
	{
		return initialValue;
	}

	public long getInitialValueAsLong ()
	{
		// Gives the raw IEEE 754 bit pattern of the double, not a rounded value;
		// getFinalValueAsLong does the same.
		return Double.doubleToLongBits (getInitialValue ());
	}

	public void setInitialValue (double value)
	{
		initialValue = value;
	}

	// Dates are kept as serial numbers here; DateGroup kinds keep the parts.
	public void setInitialValue (int year, int month, int day, int hour, int minute, int second)
	{
		setInitialValue (DateItem.toDouble (DateItem.pack (year, month, day, hour, minute, second)));
	}

	public double getFinalValue ()
	{
		return finalValue;
	}

	public long getFinalValueAsLong ()
	{
		return Double.doubleToLongBits (getFinalValue ());
	}

	public void setFinalValue (double value)
	{
		finalValue = value;
	}

	public void setFinalValue (int year, int month, int day, int hour, int minute, int second)
	{
		setFinalValue (DateItem.toDouble (DateItem.pack (year, month, day, hour, minute, second)));
	}

	public double getIncrement ()
	{
		return increment;
	}

	public void setIncrement (double increment)
	{
		this.increment = increment;
	}

	public boolean useDefaultInitialValue ()
	{
		return defaultInitialValue;
	}

	public void setUseDefaultInitialValue (boolean b)
	{
		defaultInitialValue = b;
	}

	public boolean useDefaultFinalValue ()
	{
		return defaultFinalValue;
	}

	public void setUseDefaultFinalValue (boolean b)
	{
		defaultFinalValue = b;
	}

	/**
	 * The label whose text equals the given text, or null.
	 */
	public Item findLabel (WeightTableRef text)
	{
		// Matching is exact BiffString equality over a linear scan, so a difference in case gives
		// no match, and derived items that are not text labels are skipped.
		BiffString key = text.getName ();
		for (int i = 0; i < getNumDerivedItems (); ++i)
		{
			Item label = getDerivedItem (i);
			if (label instanceof WeightTableRef && ((WeightTableRef) label).getName ().equals (key))
				return label;
		}
		return null;
	}

	// Number of step labels between the start and the end.
	protected int getStepCount ()
	{
		// A step that is not positive, or an end below the start, gives no step labels and leaves
		// only the two outer labels. For start 0, end 100 and step 10, (100 - 0) / 10 = 10,
		// floored to 10, plus 1 gives 11 steps, the last starting at the end value itself.
		if (increment <= 0.0 || finalValue < initialValue) return 0;
		return (int) Math.floor ((finalValue - initialValue) / increment) + 1;
	}

	@Override
	protected void buildLabels ()
	{
		// The list is rebuilt from scratch each time, so the indexes always run 0 for "<start", 1
		// to steps for the steps, and steps + 1 for ">end"; getLabelFor depends on that order.
		derivedItems.clear ();
		addLabel (new WeightTableRef (new BiffString ("<" + formatValue (initialValue))));
		int steps = getStepCount ();
		for (int i = 0; i < steps; ++i)
		{
			double low = initialValue + i * increment;
			double high = low + increment;
			// Whole steps end one below the next start: 0-9, 10-19.
			boolean whole = low == Math.rint (low) && increment == Math.rint (increment);
			// For start 0 and step 10 the first label reads "0-9". With a start of 0.5 and step 1
			// the labels read "0.5-1.5", since a fractional bound does not end one below the next.
			if (whole) high -= 1.0;
			addLabel (new WeightTableRef (new BiffString (formatValue (low) + "-" + formatValue (high))));
		}
		addLabel (new WeightTableRef (new BiffString (">" + formatValue (finalValue))));
		resetIndexes ();
	}

	protected String formatValue (double value)
	{
		// Whole values below 1e15 in size print through a long cast without a trailing ".0", so
		// 10.0 shows as "10"; other values, such as 2.5, print as the double does.
		if (value == Math.rint (value) && Math.abs (value) < 1e15)
			return String.valueOf ((long) value);
		return String.valueOf (value);
	}

	/**
	 * Numbers (and dates, by their serial number) fall in the label of their step; other items
	 * have no label.
	 */
	@Override
	protected Item getLabelFor (Item item)
	{
		if (!(item instanceof NumberItem || item instanceof DateItem)) return null;
		int count = getNumDerivedItems ();
		if (count == 0) return null;
		double value = item.computeNumber ();
		if (value < initialValue) return getDerivedItem (0);
		if (value > finalValue) return getDerivedItem (count - 1);
		int step = increment > 0.0 ? (int) Math.floor ((value - initialValue) / increment) : 0;
		// The index is the step plus one, to skip the "<start" label, capped at count - 2 so it
		// never reaches ">end". With start 0, step 10 and end 100 there are 13 labels: 25 gives
		// step 2 and index 3, "20-29"; 100 gives step 10 and index 11, "100-109".
		return getDerivedItem (Math.min (count - 2, 1 + step));
	}
} // RangeGroup
