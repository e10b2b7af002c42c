/*
 * A named group item with the list of base field items it stands for. BaseFieldGroup finds an
 * item's label by asking each combined item whether it contains that item. Lookup and removal both
 * go through the list's find, and removing an item that is not in the list does nothing. A copy
 * fills its list with a shallowCopy of the source's list.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A group item of a field grouped by hand: a named item standing for several items of the base
 * field.
 */
public class CombinedItem extends WeightTableRef
{
	private Item.Array items = new Item.Array ();

	public CombinedItem (BiffString name)
	{
		super (name);
	}

	CombinedItem (CombinedItem other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		items.shallowCopy (((CombinedItem) from).items, context);
		super.sharedCopy (from, context);
	}

	public void addItem (Item item)
	{
		items.add (item);
	}

	public int getItemCount ()
	{
		return items.getSize ();
	}

	public Item getItem (int index)
	{
		return (Item) items.getObject (index);
	}

	public boolean contains (Item item)
	{
		return items.find (item) >= 0;
	}

	public void removeItem (Item item)
	{
		int index = items.find (item);
		if (index >= 0) items.delete (index, 1);
	}
} // CombinedItem
