package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyableNode;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectArray;
import app.collation.UnsupportedFeature;

import java.util.Calendar;

public abstract class Item extends CopyableNode
	implements AbstractItem
{
	private boolean append;
	private boolean missing;
	private EngineContext group;

	//Constructor
	Item ()
	{
	}

	//Constructor
	Item (Item other, CopyContext context)
	{
		super (other, context);
		missing = other.missing;
	}

	// Set the append flag.
	protected void setAppend (boolean append)
	{
		this.append = append;
	}

	// Return the append flag.
	protected boolean isAppend ()
	{
		return append;
	}

	/**
	 * The item is no longer in the source data: a file keeps it for the pivot ranges that show
	 * it.
	 */
	public void setIsMissing (boolean missing)
	{
		this.missing = missing;
	}

	public boolean isMissing ()
	{
		return missing;
	}

	// The item carries no value: it is written as a blank.
	public boolean isEmptyValue ()
	{
		return isBlank ();
	}

	// The item was made by a refresh and has no index yet.
	boolean isUninitializedIndexFlag ()
	{
		return !isLegacyNewIndexDefined ();
	}

	// Common helpers
	// Append d as an integer if it is whole and fits in an int,
	// otherwise with the locale's decimal separator.
	protected static void appendNumber (EngineContext dc, BiffString buffer,
		double d)
	{
		// IEEEremainder is 0 for whole values, and the range check keeps the int cast exact. 3.0
		// gives "3" and -0.0 gives "0". 2.5 and 3e10 go through the context formatter, as do NaN
		// and infinities, whose remainder is NaN.
		if (Math.IEEEremainder (d, 1.0) == 0.0
			&& d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE)
			buffer.append (String.valueOf ((int) d));
		else
			dc.append (d, buffer,
				dc.getBasicLocaleInfo ().m_ctDecimalSeparator);
	}

	protected boolean isHidden ()
	{
		return false;
	}

	public BiffString getName ()
	{
		return null;
	}

	public boolean isCalculated ()
	{
		return false;
	}

	public boolean isHit ()
	{
		return false;
	}

	public boolean isNullItem ()
	{
		return false;
	}

	public boolean isShowingDetail ()
	{
		return false;
	}

	public boolean isSummary ()
	{
		return false;
	}

	public boolean isVisible ()
	{
		return false;
	}

	public String getFormula (LocaleFormatSpec localeFormatSets)
	{
		return null;
	}

	public EngineContext getGroup ()
	{
		return group;
	}

	public void setGroup (EngineContext dc)
	{
		this.group = dc;
	}

	public int getPosition ()
	{
		return 0;
	}

	public BiffString getSourceName ()
	{
		return null;
	}

	/**
	 * The name and formula setters throw UnsupportedFeature unless a subclass overrides them. The
	 * hit, position, detail and visibility setters below are silent no-ops.
	 */
	public void setFormula (String formula, LocaleFormatSpec localeFormatSpec)
	{
		throw new UnsupportedFeature ();
	}

	public void checkName (BiffString name)
	{
		throw new UnsupportedFeature ();
	}

	public void setName (BiffString name)
	{
		throw new UnsupportedFeature ();
	}

	public void setHit ()
	{
		//do nothing
	}

	public void clearHit ()
	{
		//do nothing
	}


	public void setPosition (int pos)
	{
		//do nothing
	}

	public void setShowDetail (boolean showdetail)
	{
		//do nothing
	}

	public void setVisibility (boolean visible)
	{
		//do nothing
	}

	public ItemApi getItemAPI ()
	{
		return null;
	}

	protected double computeNumber ()
	{
		return 0.0;
	}

	// Return value of the item in char buffer.
	protected abstract BiffString getValueAsCharBuffer (EngineContext dc);

	protected abstract Object getKey ();

	protected abstract void getValueInValue (CellValue value);

	protected abstract int getSortingPriority ();

	protected abstract int compare (EngineContext dc, Item item,
		boolean ignoreCase, boolean wildcards);

	/**
	 * Type tests go by runtime subclass, not by the stored value.
	 */
	public boolean isNumber ()
	{
		return (this instanceof NumberItem);
	}

	public boolean isString ()
	{
		return (this instanceof WeightTableRef);
	}

	public boolean isDate ()
	{
		return (this instanceof DateItem);
	}

	public boolean isError ()
	{
		return (this instanceof ErrorItem);
	}

	public boolean isBlank ()
	{
		return (this instanceof BlankItem);
	}

	public boolean isBoolean ()
	{
		return (this instanceof BooleanItem);
	}

	/**
	 * Each typed getter throws AssertionError unless the matching isX test holds, so check the
	 * type first.
	 */
	public double getNumberValue ()
	{
		if (!isNumber ()) throw new AssertionError ();
		return computeNumber ();
	}

	public String getStringValue ()
	{
		if (!isString ())
		{
			throw new AssertionError ();
		}
		// Rendered in the context set by setGroup.
		BiffString sBuf = getValueAsCharBuffer (getGroup ());
		return sBuf.toString ();
	}

	public Calendar getDateValue ()
	{
		if (!isDate ())
		{
			throw new AssertionError ();
		}
		return ((DateItem) this).toCalendar ();
	}

	public boolean getBooleanValue ()
	{
		if (!isBoolean ())
		{
			throw new AssertionError ();
		}
		return ((BooleanItem) this).getValue ();
	}

	public String getErrorValue ()
	{
		if (!isError ())
		{
			throw new AssertionError ();
		}
		BiffString sBuf = getValueAsCharBuffer (getGroup ());
		return sBuf.toString ();
	}

	public int getIndex ()
	{
		return getLegacyNewIndex ();
	}


	public static class Array extends ObjectArray
	{
		// Create an empty array of the same kind.
		@Override
		public ContextInstance newInstance (CopyContext context)
		{
			return new Array ();
		}

		// Keep a typed reference to the backing array.
		@Override
		protected void setArray (Object[] objects)
		{
			super.setArray (objects);
			// The cast requires the backing array to be an Item[].
			items = (Item[]) objects;
		}

		// Return max (100, size ()) capped at 25000.
		@Override
		public int getGrowSize ()
		{
			// Sizes 40, 5000 and 60000 give 100, 5000 and 25000.
			int n = Math.max (100, getSize ());
			return Math.min (25000, n);
		}

		protected Item getItem (int index)
		{
			return items[index];
		}

		// Whether the array may hold the same item more than once; a list of items holds each
		// once, the per-record lists of a cache field override this.
		public boolean allowDups ()
		{
			return false;
		}

		// Make room for count items without changing the size.
		public void preAllocate (int count)
		{
			ensureCapacity (count);
		}

		// Return the last index whose value equals key, or -1.
		protected int indexOfValue (BiffString key, EngineContext dc)
		{
			BiffString name;
			Item item;
			int i = getSize ();
			// Scans from the end, so the last equal item wins. Items with a null value are
			// skipped, and the loop exits at -1 when nothing matches.
			while (--i >= 0)
			{
				item = (Item) getItem (i);
				name = item.getValueAsCharBuffer (dc);
				if (name != null && name.compare (dc, key, true) == 0) break;
			}
			return i;
		}

		public Array ()
		{
			super (Item.class);
		}

		private Item[] items;
	}
}
