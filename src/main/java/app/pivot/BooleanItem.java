/*
 * Holds one logical value of a cache field and gives it in each form the cache needs: a number (1
 * or 0), a map key, the text TRUE or FALSE, a cell value and a sort position. Two comparisons live
 * side by side. The copy-context compare only answers same (0) or different (1) when copies are
 * matched. The engine compare orders items.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;

/**
 * A logical shared item of a pivot cache field.
 */
public class BooleanItem extends Item
{
	private boolean value;

	public BooleanItem (boolean value)
	{
		this.value = value;
	}

	BooleanItem (BooleanItem other, CopyContext context)
	{
		super (other, context);
		value = other.value;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		value = ((BooleanItem) from).value;
		super.sharedCopy (from, context);
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		// Never negative: an item of another class, or a different value, gives 1.
		return other instanceof BooleanItem
			&& value == ((BooleanItem) other).value ? 0 : 1;
	}

	public boolean getValue ()
	{
		return value;
	}

	@Override
	protected double computeNumber ()
	{
		return value ? 1.0 : 0.0;
	}

	@Override
	protected Object getKey ()
	{
		return Boolean.valueOf (value);
	}

	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		return new BiffString (value ? "TRUE" : "FALSE");
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.setValue (value);
	}

	@Override
	protected int getSortingPriority ()
	{
		return 4;
	}

	// FALSE sorts before TRUE.
	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		if (item instanceof BooleanItem)
			return Boolean.compare (value, ((BooleanItem) item).value);
		// Against an item of another kind only the kind priority decides. A blank has priority 6,
		// so Integer.compare (4, 6) = -1 and the logical value sorts before it.
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	@Override
	public int hashCode ()
	{
		// These are the numbers Boolean.hashCode returns, so items that are equal also hash alike.
		return value ? 1231 : 1237;
	}

	@Override
	public boolean equals (Object o)
	{
		return o instanceof BooleanItem && value == ((BooleanItem) o).value;
	}
} // BooleanItem
