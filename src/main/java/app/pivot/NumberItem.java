/*
 * Holds one number as a shared cache item and supplies it in each form the cache asks for: a
 * number, a map key, text formatted through the engine context, or a cell value. Two comparisons
 * exist. The copy compare reports only equal (0) or different (1). The sorting compare orders
 * numbers by value and other kinds of item by sorting priority.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;

/**
 * A number shared item of a pivot cache field.
 */
public class NumberItem extends Item
{
	private double value;

	public NumberItem (double value)
	{
		this.value = value;
	}

	NumberItem (NumberItem other, CopyContext context)
	{
		super (other, context);
		value = other.value;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		value = ((NumberItem) from).value;
		super.sharedCopy (from, context);
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, the same rule
		// equals and hashCode follow.
		return other instanceof NumberItem
			&& Double.compare (value, ((NumberItem) other).value) == 0 ? 0 : 1;
	}

	@Override
	protected double computeNumber ()
	{
		return value;
	}

	// The key is the boxed value, as the field's number map uses it.
	@Override
	protected Object getKey ()
	{
		return Double.valueOf (value);
	}

	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		BiffString buffer = new BiffString ();
		appendNumber (dc, buffer, value);
		return buffer;
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.setValue (value);
	}

	// Numbers sort before dates, text, booleans, errors and blanks.
	@Override
	protected int getSortingPriority ()
	{
		return 1;
	}

	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		if (item instanceof NumberItem)
			return Double.compare (value, ((NumberItem) item).value);
		// An item of another kind is ordered by kind alone; ignoreCase and wildcards play no part
		// for numbers.
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	@Override
	public int hashCode ()
	{
		return Double.hashCode (value);
	}

	@Override
	public boolean equals (Object o)
	{
		return o instanceof NumberItem
			&& Double.compare (value, ((NumberItem) o).value) == 0;
	}
} // NumberItem
