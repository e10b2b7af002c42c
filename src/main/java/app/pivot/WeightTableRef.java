/*
 * Represents one text value in a pivot cache field, with a flag marking it as a calculated item.
 * Besides the Item hooks for copying, keys, cell values and sorting, it carries Hashtable, a map
 * that lets a field look items up by text regardless of case, using the cache's string comparator
 * when one is given.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.StringComparator;

/**
 * A text shared item of a pivot cache field. A calculated item of the field is a text item with
 * the calculated flag set.
 */
public class WeightTableRef extends Item
{
	private BiffString value;
	private boolean calculated;

	public WeightTableRef (BiffString value)
	{
		// A null value becomes a new BiffString, so value is never null and getName, getKey and
		// the comparisons need no null checks.
		this.value = value != null ? value : new BiffString ();
	}

	WeightTableRef (WeightTableRef other, CopyContext context)
	{
		super (other, context);
		value = new BiffString (other.value);
		calculated = other.calculated;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		WeightTableRef other = (WeightTableRef) from;
		value = new BiffString (other.value);
		calculated = other.calculated;
		super.sharedCopy (from, context);
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		if (other == null || other.getClass () != getClass ()) return 1;
		WeightTableRef item = (WeightTableRef) other;
		// Only tells equal from unequal: 0 when class, flag and text all match, 1 otherwise. It
		// never gives a negative result, so it cannot order items.
		return calculated == item.calculated && value.equals (item.value) ? 0 : 1;
	}

	@Override
	public boolean isCalculated ()
	{
		return calculated;
	}

	public void setCalculated (boolean calculated)
	{
		this.calculated = calculated;
	}

	@Override
	public BiffString getName ()
	{
		return value;
	}

	// The key is the text itself; the field's Hashtable compares keys with its comparator.
	@Override
	protected Object getKey ()
	{
		return value;
	}

	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		return value;
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.setText (value.toString ());
	}

	@Override
	protected int getSortingPriority ()
	{
		return 3;
	}

	// Text compares in the context's collation; wildcards are not expanded here.
	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		if (item instanceof WeightTableRef)
			return value.compare (dc, ((WeightTableRef) item).value, ignoreCase);
		// Against an item of another kind, the order falls to the sorting priorities, with this
		// class taking 3.
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	/**
	 * A map from text to item whose keys match as the cache's string comparator ranks them:
	 * texts the comparator finds equal, ignoring case, are one key.
	 */
	public static class Hashtable extends java.util.HashMap
	{
		private final StringComparator comparator;

		public Hashtable (StringComparator comparator, int capacity)
		{
			super (capacity);
			this.comparator = comparator;
		}

		private Object wrap (Object key)
		{
			// Text keys are stored and looked up as Key wrappers, while other keys pass through as
			// they are. Entries put under text therefore appear as Key objects when the map's keys
			// are iterated.
			return key instanceof BiffString ? new Key ((BiffString) key) : key;
		}

		@Override
		public Object get (Object key)
		{
			return super.get (wrap (key));
		}

		@Override
		public Object put (Object key, Object value)
		{
			return super.put (wrap (key), value);
		}

		@Override
		public Object remove (Object key)
		{
			return super.remove (wrap (key));
		}

		@Override
		public boolean containsKey (Object key)
		{
			return super.containsKey (wrap (key));
		}

		// A text key compared with the table's comparator; the hash ignores case to match.
		private final class Key
		{
			private final BiffString text;

			Key (BiffString text)
			{
				this.text = new BiffString (text);
			}

			@Override
			public int hashCode ()
			{
				// Keys equal under the comparator must hash alike, so the comparator must not
				// match texts whose upper-case forms differ.
				return text.toString ().toUpperCase ().hashCode ();
			}

			@Override
			public boolean equals (Object o)
			{
				if (!(o instanceof Key)) return false;
				BiffString other = ((Key) o).text;
				// Without a comparator, equality falls back to the BiffString's own case-blind
				// test.
				if (comparator == null) return text.equalsIgnoreCase (other);
				return comparator.compare (text.m_chars, text.m_nLength,
					other.m_chars, other.m_nLength, true) == 0;
			}
		}
	}
} // WeightTableRef
