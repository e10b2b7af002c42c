/*
 * Stands for an empty value among a cache field's shared items. It has no key, renders as empty
 * text, clears a cell value and sorts after every kind with a lower priority. Every blank equals
 * every other blank and hashes to 0, so a set or map holds at most one.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.EngineContext;

/**
 * The blank shared item of a pivot cache field; a field holds at most one.
 */
public class BlankItem extends Item
{
	public BlankItem ()
	{
	}

	BlankItem (BlankItem other, CopyContext context)
	{
		super (other, context);
	}

	// All blanks share the null key.
	@Override
	protected Object getKey ()
	{
		return null;
	}

	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		return new BiffString ();
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.clear ();
	}

	// Blanks sort last.
	@Override
	protected int getSortingPriority ()
	{
		return 6;
	}

	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		// Only the kind priority decides. Two blanks give 0. Against a logical item (priority 4)
		// the result is Integer.compare (6, 4) = 1, so the blank goes after it.
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	@Override
	public int hashCode ()
	{
		return 0;
	}

	@Override
	public boolean equals (Object o)
	{
		return o instanceof BlankItem;
	}
} // BlankItem
