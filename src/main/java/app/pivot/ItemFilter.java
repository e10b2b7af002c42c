/*
 * Holds one reference of a format or calculation rule: the field it picks from, a selected flag,
 * apply flags for subtotals and a list of items. An unresolved field leaves the file's index in
 * its place through getFieldIndex. sameAs and containsAll compare filters as sets of items.
 * dropGoneItems prunes items that have left their field or cache and reports whether any remain.
 */
package app.pivot;

import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.CopyableNode;
import app.collation.ObjectArray;

/**
 * One reference of a format or calculation rule: the items of one field the rule picks. Its field
 * and items are those of a pivot range for a rule of the range, and cache fields and cache items
 * for a rule of the cache. The apply flags tell the subtotals it reaches, bit 0 for the default
 * subtotal.
 */
public class ItemFilter extends CopyableNode
{
	private FormatRule rule;
	private AbstractPivotField field;
	private boolean selected;
	private int applyFlags;
	/**
	 * Stays -1 until setFieldIndex is called; it is read only while field is null.
	 */
	private int fieldIndex = -1;
	private final ObjectArray items = new ObjectArray (AbstractItem.class);

	public ItemFilter (FormatRule rule, AbstractPivotField field, boolean selected)
	{
		this.rule = rule;
		this.field = field;
		this.selected = selected;
	}

	protected ItemFilter (ItemFilter other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		ItemFilter other = (ItemFilter) from;
		// The rule maps to its copy in the context; the field and the items map to copies where
		// the context made them, and otherwise stay shared.
		rule = other.rule != null ? (FormatRule) other.rule.getDstCopy (context) : null;
		field = copyOf (other.field, context);
		selected = other.selected;
		applyFlags = other.applyFlags;
		fieldIndex = other.fieldIndex;
		// Cleared first so that copying onto a filter that already has items replaces them rather
		// than appending.
		items.clear ();
		for (int i = 0; i < other.items.getSize (); ++i)
			items.add (copyOf (other.items.getObject (i), context));
		super.sharedCopy (from, context);
	}

	// A field or item copied with the context, or the same one when it is not copied.
	private static AbstractPivotField copyOf (AbstractPivotField field, CopyContext context)
	{
		return (AbstractPivotField) copyOf ((Object) field, context);
	}

	private static Object copyOf (Object object, CopyContext context)
	{
		// Objects that are not CopyClient, and any object under a null context, pass through
		// unchanged.
		if (object instanceof CopyClient && context != null)
		{
			CopyClient copy = CopyUtil.getDstCopy ((CopyClient) object, context);
			if (copy != null)
				return copy;
		}
		return object;
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		return other instanceof ItemFilter && sameAs ((ItemFilter) other) ? 0 : 1;
	}

	// Same field, selection and items.
	boolean sameAs (ItemFilter other)
	{
		// The field is compared by identity; applyFlags and the rule take no part in the match.
		if (field != other.field || selected != other.selected || getItemCount () != other.getItemCount ())
			return false;
		// With equal counts, every item of this filter must be found in other; order does not
		// matter.
		for (int i = 0; i < getItemCount (); ++i)
			if (!other.contains (getItem (i)))
				return false;
		return true;
	}

	public FormatRule getRule ()
	{
		return rule;
	}

	public AbstractPivotField getAbstractField ()
	{
		return field;
	}

	public boolean isSelected ()
	{
		return selected;
	}

	public void setApplyFlags (int flags)
	{
		applyFlags = flags;
	}

	public int getApplyFlags ()
	{
		return applyFlags;
	}

	/**
	 * The index of the field as the file gave it; it takes the place of the field's own index
	 * until the field is resolved.
	 */
	public void setFieldIndex (int index)
	{
		fieldIndex = index;
	}

	public int getFieldIndex ()
	{
		return field != null ? field.getIndex () : fieldIndex;
	}

	// Items

	public int getItemCount ()
	{
		return items.getSize ();
	}

	public AbstractItem getItem (int index)
	{
		return (AbstractItem) items.getObject (index);
	}

	public void addItem (AbstractItem item)
	{
		// Null items are skipped, so addItem never puts a null into the list.
		if (item != null)
			items.add (item);
	}

	public void removeItem (int index)
	{
		items.delete (index, 1);
	}

	public boolean contains (AbstractItem item)
	{
		return items.find (item) >= 0;
	}

	// Every item of other is here too.
	boolean containsAll (ItemFilter other)
	{
		for (int i = 0; i < other.getItemCount (); ++i)
			if (!contains (other.getItem (i)))
				return false;
		return true;
	}

	/**
	 * Drops the items that are gone: cache items no longer used and pivot items no longer in
	 * their field. Returns whether any item is left.
	 */
	boolean dropGoneItems ()
	{
		// Walks backward so that deleting an item does not shift the ones still to be visited.
		for (int i = items.getSize (); --i >= 0; )
		{
			Object item = items.getObject (i);
			// A cache item is gone once it is marked unused, and a pivot item once its field no
			// longer finds it; items of other kinds are kept.
			boolean gone = item instanceof Item && ((Item) item).isUnusedIndexFlag ()
				|| item instanceof PivotItem && ((PivotItem) item).getField ().indexOfItem ((PivotItem) item) < 0;
			if (gone)
				items.delete (i, 1);
		}
		return items.getSize () > 0;
	}
} // ItemFilter
