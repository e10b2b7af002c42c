/*
 * Keeps a cache field's values per record without one item per distinct value, and hands out a
 * record's value as a short-lived item. A caller reads a value with getItemFromRecord and lets it
 * go with releaseItem before asking for the next one. setFlags passes the blank and numeric range
 * facts to the field. When the field needs real items, makeItemList moves every record into it,
 * and a true result tells the field to drop the store.
 */
package app.pivot;

import app.collation.CopyContext;
import app.collation.CopyableNode;

/**
 * A compact store of the records of a pivot cache field, kept instead of the field's items while
 * its values do not need items of their own (a field of many distinct numbers). It gives each
 * record's value as an item on demand, and turns itself into the field's item list when the
 * field needs one.
 */
public abstract class AnchorListener extends CopyableNode
{
	protected AnchorListener ()
	{
	}

	/**
	 * Only what CopyableNode copies is handled here with context; this class has no record state
	 * of its own to copy.
	 */
	protected AnchorListener (AnchorListener other, CopyContext context)
	{
		super (other, context);
	}

	// The number of records.
	public abstract int getSize ();

	// Makes room for count records.
	public abstract void preAllocate (int count);

	// Adds a blank record.
	public abstract void add ();

	/**
	 * The value of record n as an item. The item is made for the call: it belongs to no field
	 * and is let go by releaseItem.
	 */
	public abstract Item getItemFromRecord (int n);

	// Lets go of the item getItemFromRecord made last.
	public abstract void releaseItem ();

	/**
	 * Sets what the store knows of its values on field: whether it has blanks, and the smallest
	 * and largest number.
	 */
	public abstract void setFlags (PivotField2 field);

	/**
	 * Adds every record to field as an item, each record taking its item when records is set.
	 * Returns whether the store was turned into the item list, so the field can drop it.
	 */
	public abstract boolean makeItemList (PivotField2 field, boolean records);
} // AnchorListener
