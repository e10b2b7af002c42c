/*
 * Answers label lookups from an index table that maps base items to items of the grouping field.
 * The field's own items serve as the derived labels, so these overrides read the field and not
 * derivedItems.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A grouping made by hand: each item of the base field maps, by index, to one item of the
 * grouping field (a combined item or the item's own copy).
 */
public class DiscreteGroup extends FieldGroup
{
	/**
	 * Entry i is the grouping field's item index for base item i; a negative entry means that base
	 * item has no label.
	 */
	private int[] discreteItems = new int[0];
	private BiffString groupName;

	public DiscreteGroup (PivotField2 field, PivotField2 baseField)
	{
		super (field, baseField);
	}

	protected DiscreteGroup (DiscreteGroup other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		DiscreteGroup other = (DiscreteGroup) from;
		discreteItems = other.discreteItems.clone ();
		groupName = other.groupName != null ? new BiffString (other.groupName) : null;
		super.sharedCopy (from, context);
	}

	public int[] getDiscreteItems ()
	{
		return discreteItems;
	}

	public void setDiscreteItems (int[] items)
	{
		// Null becomes an empty table, so getLabelFor can always read its length.
		discreteItems = items != null ? items : new int[0];
	}

	// The name given to the next combined item; null lets the field make one up.
	public BiffString getGroupName ()
	{
		return groupName;
	}

	public void setGroupName (BiffString name)
	{
		groupName = name;
	}

	// The grouping field's own items are the labels.
	@Override
	public int getNumDerivedItems ()
	{
		return getField ().getItemCountInternal ();
	}

	@Override
	public Item getDerivedItem (int index)
	{
		return getField ().itemAt (index);
	}

	@Override
	protected Item getLabelFor (Item item)
	{
		PivotField2 base = getSource ();
		// Base items past the end of the table take no label. Example: the table {2, -1} gives
		// base item 0 the field's item 2, and gives base items 1 and 2 null.
		int count = Math.min (discreteItems.length, base.getItemCountInternal ());
		for (int i = 0; i < count; ++i)
		{
			// Items are matched by identity, so the caller must pass the base field's own
			// instance.
			if (base.itemAt (i) == item)
				return discreteItems[i] >= 0 ? getField ().itemAt (discreteItems[i]) : null;
		}
		return null;
	}
} // DiscreteGroup
