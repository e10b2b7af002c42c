/*
 * Models one entry of a pivot field: either a data item pointing at a cache item, or a subtotal
 * item with no cache item, told apart by its type code. Plain flags hold what the file formats
 * write, while the transient link, auto-show position and API view are working state that copying
 * leaves out. Copying runs sharedNewInstance and then sharedCopy, compare drives Array.sort, and
 * the nested API wraps every read and change in the book lock, asking the range for a full refresh
 * after each change.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectList;
import app.collation.SortOptions;
import app.collation.XmlParseException;

import java.util.Iterator;

/**
 * An item of a pivot field: a cache item as the pivot range shows it, or a subtotal item of the
 * field. It holds the caption the user gave it and its hidden, detail, calculated and hit states.
 * The item type is the code the file formats use: 0 for a data item, 1 for the default subtotal
 * and 2 to 12 for the subtotals by function.
 */
public class PivotItem extends CopyableNode implements AbstractItem, DataItem, PivotValueItem
{
	// Item types of the file formats.
	public static final int eData = 0;
	/**
	 * Types 2 to 12 are the subtotals by function, given by forSubtotalIndex.
	 */
	public static final int eDefault = 1;

	private final PivotField field;
	private int itemType;
	private Item source;
	private BiffString name;
	private boolean hidden;
	private boolean showDetail = true;
	private boolean calculated;
	private boolean hit;
	private boolean append;
	private boolean marked;
	private boolean selected;
	private boolean string;
	private boolean childItems;
	private boolean expanded;
	private boolean drilling;
	/**
	 * A value of -1 means auto-show keeps no position; a new legacy index resets it.
	 */
	private transient int applicationIndex = -1;
	private transient PivotItem link;
	/**
	 * Created on the first getItemAPI call and reused after that.
	 */
	private transient API api;

	/**
	 * An item of the given type for the cache item source; source is null for a subtotal item.
	 */
	PivotItem (PivotField field, int itemType, Item source, BiffString name)
	{
		this.field = field;
		this.itemType = itemType;
		this.source = source;
		this.name = name;
	}

	// A data item for the cache item source.
	PivotItem (PivotField field, Item source)
	{
		this (field, eData, source, null);
	}

	/**
	 * The item type of the subtotal kept in flag i of a field: flags 0 to 10 are sum, counta,
	 * average, max, min, product, count, stddev, stddevp, var and varp, types 2 to 12.
	 */
	public static int forSubtotalIndex (int i)
	{
		// Example: flag 3, max, gives type 5, which ITEM_TYPES in PivotFieldWriter names max.
		return i + 2;
	}

	@Override
	protected ContextInstance sharedNewInstance (CopyContext context)
	{
		// Makes a bare data item on the copied field; sharedCopy, which runs next, fills in the
		// type, the cache item and the states.
		return new PivotItem ((PivotField) field.getDstCopy (context), null);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		PivotItem other = (PivotItem) from;
		itemType = other.itemType;
		// The cache item is mapped through the copy context, and the caption is rebuilt as a new
		// BiffString.
		source = other.source != null ? (Item) other.source.getDstCopy (context) : null;
		name = other.name != null ? new BiffString (other.name) : null;
		hidden = other.hidden;
		showDetail = other.showDetail;
		calculated = other.calculated;
		hit = other.hit;
		append = other.append;
		marked = other.marked;
		selected = other.selected;
		string = other.string;
		childItems = other.childItems;
		expanded = other.expanded;
		drilling = other.drilling;
		super.sharedCopy (from, context);
	}

	/**
	 * Sorted lists order items by value, or by the sort keys of the field's sort-by summary while
	 * the field sorts by one. Subtotal items stay last.
	 */
	@Override
	public int compare (CopyTarget other, SortOptions options)
	{
		PivotItem that = (PivotItem) other;
		// This return comes before the descending flip, so items without a cache item sort after
		// all others in either direction, and two of them compare equal. Example: a subtotal
		// compared with a data item gives 1.
		if (source == null || that.source == null)
			return source == null ? (that.source == null ? 0 : 1) : -1;

		int result;
		// While the field clears hits and has a calculated source, the field's sort helper ranks
		// the two items by the keys stored at their cache items' legacy indexes.
		if (field.isClearingHits () && field.hasCalcSource ())
		{
			PivotField.AutoSort helper = field.getSortHelper ();
			result = Double.compare (helper.getSortKey (source.getLegacyNewIndex ()),
				helper.getSortKey (that.source.getLegacyNewIndex ()));
		}
		else
			result = source.compare (field.getGroup (), that.source, true, false);

		// Only an Order asking for descending flips the result; any other options sort ascending.
		return options instanceof Order && ((Order) options).descending ? -result : result;
	}

	// The options of a descending sort.
	private static final class Order implements SortOptions
	{
		final boolean descending;

		Order (boolean descending)
		{
			this.descending = descending;
		}
	}

	public final PivotField getField ()
	{
		return field;
	}

	// The type code the file formats write for this item.
	public int getItemIndex ()
	{
		return itemType;
	}

	// The cache item the item stands for; null for a subtotal item.
	public Item getItemSource ()
	{
		return source;
	}

	/**
	 * Slot links: the entry at the index of a cache item links to the item showing that cache
	 * item, and resolve follows the link.
	 */
	void linkTo (PivotItem item)
	{
		link = item;
	}

	PivotItem resolve ()
	{
		// An unlinked item resolves to itself.
		return link != null ? link : this;
	}

	/**
	 * A new legacy index drops the auto-show position.
	 */
	@Override
	public void setLegacyNewIndex (int index)
	{
		super.setLegacyNewIndex (index);
		// Clearing the auto-show position keeps getAnyIndex from using a position taken under the
		// old index.
		applicationIndex = -1;
	}

	// The position auto-show keeps the item at, or -1 when auto-show drops it.
	void setApplicationIndex (int index)
	{
		applicationIndex = index;
	}

	boolean isApplicationIndex ()
	{
		return applicationIndex >= 0;
	}

	// The position kept by auto-show, else the legacy index.
	int getAnyIndex ()
	{
		return applicationIndex >= 0 ? applicationIndex : getLegacyNewIndex ();
	}

	// As settings of a line: the function of a subtotal item, sum for others.
	public SummaryField.EFunctionType getFunction ()
	{
		// Example: type 5 gives index 3 in s_functions. A data item (type 0) or the default
		// subtotal (type 1) gives a negative index and falls back to eSum, as does any index past
		// the end of the table.
		int function = itemType - forSubtotalIndex (0);
		return function >= 0 && function < SummaryField.s_functions.length ?
			SummaryField.s_functions[function] : SummaryField.EFunctionType.eSum;
	}

	// A subtotal item carries its function as its option.
	public boolean hasOption ()
	{
		// Any nonzero type counts, so the default subtotal has an option too.
		return itemType != eData;
	}

	public boolean isOptionEnabled ()
	{
		return !hidden;
	}

	// A subtotal item is never used: rebuilding the items drops and remakes it.
	boolean isUsed ()
	{
		return source != null && isUsedIndexFlag ();
	}

	// Names

	// The caption the user gave the item, or null.
	public BiffString getName ()
	{
		return name;
	}

	public void setName (BiffString name)
	{
		// An empty caption is stored as null, so the item falls back to showing its cache value.
		this.name = name != null && name.length () > 0 ? name : null;
	}

	public void setUserCaption (String caption)
	{
		setName (caption != null ? new BiffString (caption) : null);
	}

	boolean isNamed ()
	{
		return name != null;
	}

	public BiffString getSourceName ()
	{
		return source != null ? source.getValueAsCharBuffer (field.getGroup ()) : null;
	}

	// The caption, else the value of the cache item.
	BiffString getDisplayName ()
	{
		return name != null ? name : getSourceName ();
	}

	public int getIndex ()
	{
		return getLegacyNewIndex ();
	}

	// States

	public boolean isHidden ()
	{
		return hidden;
	}

	public void setIsHidden (boolean hidden)
	{
		this.hidden = hidden;
		// Hiding flags the field to find derived items; showing the item again leaves that flag
		// set.
		if (hidden)
			field.setFindDerivedItem (true);
	}

	public boolean isVisible ()
	{
		return !hidden;
	}

	public void setVisibility (boolean visible)
	{
		setIsHidden (!visible);
	}

	/**
	 * The records of a hidden item are left out, unless the range counts hidden items in its
	 * subtotals.
	 */
	boolean isExcluded ()
	{
		return hidden && !field.getRange ().subtotalHiddenItems ();
	}

	// A selected item of the field's filter list counts as shown even when hidden.
	boolean isForced ()
	{
		return selected;
	}

	public boolean isSelected ()
	{
		return selected;
	}

	public void setIsSelected (boolean selected)
	{
		this.selected = selected;
	}

	public boolean isShowingDetail ()
	{
		return showDetail;
	}

	public void setShowDetail (boolean show)
	{
		showDetail = show;
	}

	public void setIsShowingDetail (boolean show)
	{
		setShowDetail (show);
	}

	public boolean isCalculated ()
	{
		return calculated;
	}

	public void setCalculated (boolean calculated)
	{
		this.calculated = calculated;
	}

	public void setIsCalculated (boolean calculated)
	{
		setCalculated (calculated);
	}

	// The cache item is gone from the source data.
	public boolean isMissing ()
	{
		// Also true when the cache item carries the unused-index flag; always false for a subtotal
		// item.
		return source != null && (source.isMissing () || source.isUnusedIndexFlag ());
	}

	public boolean isNullItem ()
	{
		return source == null;
	}

	/**
	 * Always false: a PivotItem is never a summary line.
	 */
	public boolean isSummary ()
	{
		return false;
	}

	boolean isHit ()
	{
		return hit;
	}

	void setHit ()
	{
		hit = true;
	}

	void clearHit ()
	{
		hit = false;
	}

	void setHitValue (boolean hit)
	{
		this.hit = hit;
	}

	boolean isAppend ()
	{
		return append;
	}

	void setAppend (boolean append)
	{
		this.append = append;
	}

	boolean isMarked ()
	{
		return marked;
	}

	void setMarked (boolean marked)
	{
		this.marked = marked;
		// Marking also sets the field's find flag; unmarking leaves that flag as it is.
		if (marked)
			field.setFind (true);
	}

	// The item has a text value (the file formats' string flag).
	public boolean isString ()
	{
		return string;
	}

	public void setIsString (boolean string)
	{
		this.string = string;
	}

	public boolean hasChildItems ()
	{
		return childItems;
	}

	public void setHasChildItems (boolean childItems)
	{
		this.childItems = childItems;
	}

	public boolean isExpanded ()
	{
		return expanded;
	}

	public void setIsExpanded (boolean expanded)
	{
		this.expanded = expanded;
	}

	public boolean allowsDrilling ()
	{
		return drilling;
	}

	public void setAllowsDrilling (boolean drilling)
	{
		this.drilling = drilling;
	}

	// Formulas

	/**
	 * The calculation rule of the cache that computes this item, or null.
	 */
	private FormatRule findRule ()
	{
		// Only a calculated data item has a rule. All rules of the cache for the source field are
		// scanned, and the last one that applies wins.
		if (!calculated || source == null)
			return null;
		PivotField2 cacheField = field.getSourceField ();
		FormatRule found = null;
		for (Iterator it = field.getRange ().getCache ().getRuleList ().iterator (cacheField); it.hasNext (); )
		{
			FormatRule rule = (FormatRule) it.next ();
			if (rule.appliesTo (cacheField, source))
				found = rule;
		}
		return found;
	}

	public String getFormula (LocaleFormatSpec locale)
	{
		FormatRule rule = findRule ();
		// A rule whose data is not a calculated item gives no formula.
		if (rule == null || !(rule.getData () instanceof CalcFields.Item))
			return null;

		PivotRangeImpl range = field.getRange ();
		// The name source is taken from the range and given back in finally, even when formatting
		// fails.
		NameSource names = range.takeNameSource (null);
		try
		{
			return ((CalcFields.Item) rule.getData ()).format (names, locale).toString ();
		}
		finally
		{
			range.releaseNameSource (names);
		}
	}

	// Redefines a calculated item under its own name.
	public void setFormula (String formula, LocaleFormatSpec locale) throws XmlParseException
	{
		// A plain item is refused with eFieldNotCalcField before anything changes.
		if (!calculated)
			throw new PivotException (PivotException.eFieldNotCalcField);
		// The item is redefined under the name it shows: its caption if it has one, else its
		// value.
		field.putCalculatedItem (getDisplayName (), new BiffString (formula), locale);
	}

	public ItemApi getItemAPI ()
	{
		if (api == null)
		{
			api = new API ()
			{
				@Override
				protected EngineContext getGroup ()
				{
					return field.getGroup ();
				}

				@Override
				protected AbstractItem getItem ()
				{
					return PivotItem.this;
				}

				@Override
				protected PivotRangeImpl getPivotRange ()
				{
					return field.getRange ();
				}
			};
		}
		return api;
	}

	/**
	 * The public view of an item. Subclasses tell it the item, its range and the engine context
	 * the formulas are read and written in.
	 */
	protected abstract static class API implements ItemApi
	{
		protected abstract EngineContext getGroup ();

		protected abstract AbstractItem getItem ();

		protected abstract PivotRangeImpl getPivotRange ();

		/**
		 * Every public method below takes the book lock first and releases it in finally, so a
		 * thrown exception never leaves the book locked.
		 */
		private void lock ()
		{
			getPivotRange ().lockBook ();
		}

		private void unlock ()
		{
			getPivotRange ().unlockBook ();
		}

		public String getName ()
		{
			lock ();
			try
			{
				AbstractItem item = getItem ();
				// A PivotItem answers with its caption or, lacking one, its value; other items
				// answer with their own name.
				BiffString name = item instanceof PivotItem ?
					((PivotItem) item).getDisplayName () : item.getName ();
				return name != null ? name.toString () : null;
			}
			finally
			{
				unlock ();
			}
		}

		public void setName (String name) throws XmlParseException
		{
			lock ();
			try
			{
				// Empty names are refused here because PivotItem.setName would store them as null
				// and clear the caption.
				if (name == null || name.length () == 0)
					throw new PivotException (PivotException.eNoNullName);
				getItem ().setName (new BiffString (name));
				// The refresh is requested only when the change went through; a throw skips it.
				getPivotRange ().requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public boolean isVisible ()
		{
			lock ();
			try
			{
				return getItem ().isVisible ();
			}
			finally
			{
				unlock ();
			}
		}

		public void setVisible (boolean visible) throws XmlParseException
		{
			lock ();
			try
			{
				// Goes through setVisibility, so hiding also flags the field to find derived
				// items.
				getItem ().setVisibility (visible);
				getPivotRange ().requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public boolean isShowingDetail ()
		{
			lock ();
			try
			{
				return getItem ().isShowingDetail ();
			}
			finally
			{
				unlock ();
			}
		}

		public void setShowingDetail (boolean show) throws XmlParseException
		{
			lock ();
			try
			{
				getItem ().setShowDetail (show);
				getPivotRange ().requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public boolean isCalculated ()
		{
			lock ();
			try
			{
				return getItem ().isCalculated ();
			}
			finally
			{
				unlock ();
			}
		}

		public String getFormula ()
		{
			lock ();
			try
			{
				// Formulas are formatted in the basic locale of the engine context the subclass
				// gives.
				return getItem ().getFormula (getGroup ().getBasicLocaleInfo ());
			}
			finally
			{
				unlock ();
			}
		}

		public void setFormula (String formula) throws XmlParseException
		{
			lock ();
			try
			{
				getItem ().setFormula (formula, getGroup ().getBasicLocaleInfo ());
				getPivotRange ().requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}
	}

	/**
	 * The items of a pivot field, in the order the field shows them.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			// Elements are typed as PivotItem, which getItem casts to.
			super (PivotItem.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public PivotItem getItem (int index)
		{
			return (PivotItem) getObject (index);
		}

		public PivotItem get (int index)
		{
			return getItem (index);
		}

		public void insert (PivotItem item, int index)
		{
			// Opens one slot at index, then fills it with the item.
			insert (index, 1);
			setObject (index, item);
		}

		public void clearContents ()
		{
			clear ();
		}

		/**
		 * The index of the first item whose caption, or value when it has none, equals key
		 * ignoring case, or -1.
		 */
		public int findIndexByName (BiffString key)
		{
			for (int i = 0; i < getSize (); ++i)
			{
				PivotItem item = getItem (i);
				BiffString name = item != null ? item.getDisplayName () : null;
				// Matches ignore case under the field's engine context. Null entries and items
				// with neither caption nor value are skipped, and the first match wins.
				if (name != null && name.compare (item.field.getGroup (), key, true) == 0)
					return i;
			}
			return -1;
		}

		// Sorts by value or sort key, descending when asked.
		public void sort (boolean descending)
		{
			// The Order passed here is what compare reads to flip its result; subtotal items stay
			// last either way.
			sort (new Order (descending));
		}
	}
} // PivotItem
