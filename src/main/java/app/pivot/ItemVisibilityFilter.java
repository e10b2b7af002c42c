/*
 * setOwner takes a snapshot of a pivot field's item names and hidden states, callers then change
 * visibility by index, and attach writes the states back. Indexes match the field's item
 * positions, so attach expects a field whose items sit in the same order as those setOwner read.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.EngineContext;

/**
 * Which items of a pivot field are shown, taken from the field to be changed (as a filter list
 * does) and given back to it. The subtotal items at the end of the field are left out.
 */
public class ItemVisibilityFilter
{
	private final EngineContext group;
	private PivotField owner;
	private String[] names = new String[0];
	private boolean[] visible = new boolean[0];

	public ItemVisibilityFilter (EngineContext group)
	{
		this.group = group;
	}

	// Takes the items of field and whether each is shown.
	void setOwner (PivotField field)
	{
		owner = field;
		// Counts the items less the deleted ones, never below zero. Example: 12 items with 2
		// deleted give positions 0 to 9.
		int count = Math.max (0, field.getItemTotal () - field.getDeletedCount ());
		names = new String[count];
		visible = new boolean[count];
		for (int i = 0; i < count; ++i)
		{
			PivotItem item = field.getItem (i);
			BiffString name = item.getDisplayName ();
			// A missing display name becomes an empty string, so getItemName never returns null.
			names[i] = name != null ? name.toString () : "";
			visible[i] = !item.isHidden ();
		}
	}

	public PivotField getOwner ()
	{
		return owner;
	}

	public EngineContext getGroup ()
	{
		return group;
	}

	public int getItemCount ()
	{
		return names.length;
	}

	public String getItemName (int index)
	{
		return names[index];
	}

	public boolean isVisible (int index)
	{
		return visible[index];
	}

	public void setVisible (int index, boolean shown)
	{
		visible[index] = shown;
	}

	// Shows and hides the items of field as the filter says.
	void attach (PivotField field)
	{
		// Only positions that both the filter and the field have are touched; extra entries on
		// either side are left alone.
		int count = Math.min (visible.length, field.getItemTotal ());
		boolean anyHidden = false;
		for (int i = 0; i < count; ++i)
		{
			PivotItem item = field.getItem (i);
			item.setIsHidden (!visible[i]);
			anyHidden |= !visible[i];
		}
		// Tells the field through setFindDerivedItem whether any item ended up hidden.
		field.setFindDerivedItem (anyHidden);
	}
} // ItemVisibilityFilter
