/*
 * Groups a field's own items under the combined items that the same field holds. The derived items
 * are just the field's items, read from the field on each call, so the grouping follows the field
 * as items come and go. An item's label is the first CombinedItem in the field's order that
 * contains it, or null when none does.
 */
package app.pivot;

import app.collation.CopyContext;

/**
 * The grouping of a field whose own items are gathered into combined items: an item maps to the
 * combined item holding it, or to itself.
 */
public class BaseFieldGroup extends FieldGroup
{
	public BaseFieldGroup (PivotField2 field)
	{
		super (field, null);
	}

	protected BaseFieldGroup (BaseFieldGroup other, CopyContext context)
	{
		super (other, context);
	}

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
		PivotField2 field = getField ();
		int count = field.getItemCountInternal ();
		for (int i = 0; i < count; ++i)
		{
			Item candidate = field.itemAt (i);
			if (candidate instanceof CombinedItem && ((CombinedItem) candidate).contains (item))
				return candidate;
		}
		return null;
	}
} // BaseFieldGroup
