/*
 * Stores a number-or-blank field's records as a growing double array and turns them into items on
 * demand. getItemFromRecord builds one item per call, setFlags reports blanks and the value range
 * to the field, and makeItemList hands every record to the field as an item. The blank item is
 * made once and reused, while each number item is new.
 */
package app.pivot;

import app.collation.CopyContext;
import app.collation.CopyTarget;

import java.util.Arrays;

/**
 * The compact store of a cache field whose records are numbers or blanks: one double per record,
 * NaN standing for a blank.
 */
public class NumberItemList extends AnchorListener
{
	/**
	 * Starts with 16 slots and at least doubles when full (see ensure), so adding n records costs
	 * O(n) overall.
	 */
	private double[] values = new double[16];
	private int size;
	private transient Item current;
	private transient BlankItem blank;

	public NumberItemList ()
	{
	}

	protected NumberItemList (NumberItemList other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		NumberItemList other = (NumberItemList) from;
		// Keeps at least 16 slots even when the source holds fewer records.
		values = Arrays.copyOf (other.values, Math.max (other.size, 16));
		size = other.size;
		super.sharedCopy (from, context);
	}

	@Override
	public boolean equals (Object o)
	{
		if (!(o instanceof NumberItemList))
			return false;
		NumberItemList other = (NumberItemList) o;
		if (other.size != size)
			return false;
		// Only the first size slots count; spare capacity never affects equality or the hash.
		for (int i = 0; i < size; ++i)
			if (Double.compare (values[i], other.values[i]) != 0)
				return false;
		return true;
	}

	@Override
	public int hashCode ()
	{
		int hash = size;
		for (int i = 0; i < size; ++i)
			hash = 31 * hash + Double.hashCode (values[i]);
		return hash;
	}

	private void ensure (int count)
	{
		if (count > values.length)
			values = Arrays.copyOf (values, Math.max (count, 2 * values.length));
	}

	public int getSize ()
	{
		return size;
	}

	public void preAllocate (int count)
	{
		ensure (count);
	}

	public void add ()
	{
		ensure (size + 1);
		values[size++] = Double.NaN;
	}

	// Adds a record holding number.
	public void addNumber (double number)
	{
		ensure (size + 1);
		values[size++] = number;
	}

	public Item getItemFromRecord (int n)
	{
		// An out-of-range record number gives null rather than throwing.
		if (n < 0 || n >= size)
			return null;
		double value = values[n];
		if (Double.isNaN (value))
		{
			if (blank == null)
				blank = new BlankItem ();
			current = blank;
		}
		else
			current = new NumberItem (value);
		return current;
	}

	public void releaseItem ()
	{
		current = null;
	}

	public void setFlags (PivotField2 field)
	{
		double min = Double.NaN, max = Double.NaN;
		boolean blanks = false;
		for (int i = 0; i < size; ++i)
		{
			double value = values[i];
			if (Double.isNaN (value))
			{
				blanks = true;
				continue;
			}
			// min and max start as NaN, so the first number sets both; e.g. records 3, blank, -1
			// give min -1, max 3 and blanks true.
			if (Double.isNaN (min) || value < min)
				min = value;
			if (Double.isNaN (max) || value > max)
				max = value;
		}
		field.setContainsBlank (blanks);
		// A store holding only blanks leaves the field's min and max untouched.
		if (!Double.isNaN (min))
		{
			field.setMinValue (min);
			field.setMaxValue (max);
		}
	}

	public boolean makeItemList (PivotField2 field, boolean records)
	{
		// The records live only here and the store is dropped after this, so each record takes
		// its item even when only the items are asked for.
		for (int i = 0; i < size; ++i)
		{
			if (Double.isNaN (values[i]))
				field.addBlankItem (true);
			else
				field.addNumberItem (values[i], true);
		}
		current = null;
		return true;
	}
} // NumberItemList
