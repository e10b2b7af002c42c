/*
 * Value objects describing the format of one item combination of a pivot range. Record is the key
 * a line is looked up by, and Array is a typed list of entries. An entry copies its items array at
 * construction, so later changes to the caller's array do not reach it. A Record keeps the array
 * it is given. Both answer null for an index out of range, just as for a position that takes any
 * item.
 */
package app.pivot;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.ObjectList;

/**
 * A format given to one combination of items of a pivot range: its id (made from the items'
 * indexes), type and style, whether it is skipped, and the items, one per field position (null
 * where the combination takes any item).
 */
public class FormatEntry
{
	private final long visibilityId;
	private final short type;
	private final int style;
	private final boolean skipped;
	private final PivotItem[] items;

	public FormatEntry (long visibilityId, short type, int style, boolean skipped, PivotItem[] items)
	{
		this.visibilityId = visibilityId;
		this.type = type;
		this.style = style;
		this.skipped = skipped;
		// The clone is shallow: the PivotItem objects are shared. A null array becomes an empty
		// one, so getCount is 0.
		this.items = items != null ? (PivotItem[]) items.clone () : new PivotItem[0];
	}

	public long getVisibilityId ()
	{
		return visibilityId;
	}

	public short getType ()
	{
		return type;
	}

	public int getStyle ()
	{
		return style;
	}

	public boolean isSkipped ()
	{
		return skipped;
	}

	public int getCount ()
	{
		return items.length;
	}

	public PivotItem getItem (int index)
	{
		// An index out of range gives null, the same answer as a position that matches any item.
		return index >= 0 && index < items.length ? items[index] : null;
	}

	/**
	 * The items of a line to look an entry up by, one per field position.
	 */
	public static class Record
	{
		private final PivotItem[] items;

		public Record (PivotItem[] items)
		{
			// Not copied, unlike FormatEntry, so changes the caller makes to the array show
			// through.
			this.items = items != null ? items : new PivotItem[0];
		}

		public int getCount ()
		{
			return items.length;
		}

		public PivotItem getItem (int index)
		{
			return index >= 0 && index < items.length ? items[index] : null;
		}
	}

	/**
	 * A bucket of entries.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			super (FormatEntry.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			// Gives an Array rather than a plain ObjectList, so a copy made through the context
			// keeps the typed get.
			return new Array ();
		}

		public FormatEntry get (int index)
		{
			return (FormatEntry) getObject (index);
		}
	}
} // FormatEntry
