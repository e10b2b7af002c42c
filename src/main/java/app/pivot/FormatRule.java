/*
 * Describes a region of a pivot table that formats or calculated items apply to. The factories
 * build a rule for a range, a cache, a calculated item or a whole range, and callers then set
 * flags and add filters. supersedes, covers, appliesTo, matches and appliesToRecord compare rules
 * and test items or lines against the filters. The transient valid flag is cleared whenever
 * filters change, and the owner resets it through validate. sharedCopy maps range, cache and field
 * to their copies, and finish drops gone items and marks a rule completed when a filter empties.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.ObjectList;

/**
 * A rule over a region of a pivot table (a pivot area): the area type, axis and field it is on,
 * the flags that narrow it to data, labels or grand totals, and filters that pick the items of
 * fields. A rule of a pivot range carries the FormatData its cells take; a rule of a cache (cache
 * based) picks cache items and carries the CalcFields.Item formula of a calculated item. Area
 * types 0 to 6 are none, normal, data, all, origin, button and top right.
 */
public class FormatRule extends CopyableNode
{
	public static final int eNone = 0;
	public static final int eNormal = 1;
	public static final int eData = 2;
	public static final int eAll = 3;

	private PivotRangeImpl range;
	private PivotCache cache;
	private boolean cacheBased;
	/**
	 * New rules default to eNormal; the data-items and whole-range factories set other types.
	 */
	private int type = eNormal;
	private int axis;
	/**
	 * -1 means no field; createRule stores the area's field here after checking its range.
	 */
	private int extraFieldIndex = -1;
	private int extraFieldPos;
	private AbstractPivotField extraField;
	/**
	 * True by default, so a rule takes data cells only until a caller or createPivotRangeRule
	 * clears it.
	 */
	private boolean noHeader = true;
	private boolean noData;
	private boolean rowGrandTotal;
	private boolean columnGrandTotal;
	private boolean indentedHeading = true;
	public boolean m_bCollapsedLevelsAreSubtotals;
	private final ObjectList filters = new ObjectList (ItemFilter.class);
	/**
	 * A FormatData for a range rule or a CalcFields.Item for a calculated item; setData links a
	 * FormatData back to this rule.
	 */
	private Object data;
	private boolean completed;
	/**
	 * Not copied by sharedCopy, so a copied rule starts invalid and is computed again.
	 */
	private transient boolean valid;

	protected FormatRule ()
	{
	}

	protected FormatRule (FormatRule other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		FormatRule other = (FormatRule) from;
		// References to other nodes are mapped to their copies in the same context, so a copied
		// rule points into the copied range and cache.
		range = other.range != null ? (PivotRangeImpl) other.range.getDstCopy (context) : null;
		cache = other.cache != null ? (PivotCache) other.cache.getDstCopy (context) : null;
		cacheBased = other.cacheBased;
		type = other.type;
		axis = other.axis;
		extraFieldIndex = other.extraFieldIndex;
		extraFieldPos = other.extraFieldPos;
		extraField = other.extraField instanceof CopyableNode ?
			(AbstractPivotField) ((CopyableNode) other.extraField).getDstCopy (context) : other.extraField;
		noHeader = other.noHeader;
		noData = other.noData;
		rowGrandTotal = other.rowGrandTotal;
		columnGrandTotal = other.columnGrandTotal;
		indentedHeading = other.indentedHeading;
		m_bCollapsedLevelsAreSubtotals = other.m_bCollapsedLevelsAreSubtotals;
		filters.copy (other.filters, context);
		// A calculated item's formula is cloned for the copy, while any other data, such as a
		// FormatData, is shared between both rules.
		data = other.data instanceof CalcFields.Item ?
			((CalcFields.Item) other.data).clone (context) : other.data;
		completed = other.completed;
		super.sharedCopy (from, context);
	}

	// Factories

	/**
	 * A rule of range over the region area describes, or of cache when cacheBased is set. The
	 * caller sets the flags and adds the filters. An area on a field the range does not have
	 * gives no rule.
	 */
	static FormatRule createRule (PivotArea area, PivotRangeImpl range, int fieldPosition,
		boolean cacheBased, PivotCache cache) throws PivotException
	{
		FormatRule rule = new FormatRule ();
		rule.range = range;
		rule.cacheBased = cacheBased;
		// An explicit cache wins; otherwise the range's cache is used, and with neither the rule
		// has no cache.
		rule.cache = cache != null ? cache : range != null ? range.getCache () : null;
		if (area != null)
		{
			int field = area.getField ();
			// Fields are counted in the cache for a cache-based rule and in the range's item zones
			// otherwise; with no source the count is 0.
			int fieldCount = cacheBased ? (rule.cache != null ? rule.cache.getFieldCount () : 0)
				: (range != null ? range.getItemZoneCount () : 0);
			// With 3 fields, field 3 throws and 2 passes. Field 0 always passes, even when the
			// count is 0, and -1 and -2 always pass, while -3 throws.
			if (field > 0 && field >= fieldCount || field < -2)
				throw new PivotException (PivotException.eGeneric);
			rule.type = area.getType ();
			rule.axis = area.getAxis ();
			rule.extraFieldIndex = field;
		}
		// Stored even when area is null, in which case type, axis and field keep their defaults.
		rule.extraFieldPos = fieldPosition;
		return rule;
	}

	/**
	 * The rule of a calculated item of cache: its filter picks the item, its data is the item's
	 * formula.
	 */
	static FormatRule createCalculatedItemsRule (PivotCache cache)
	{
		// Type stays eNormal and noHeader stays true; the caller adds the filter and the formula
		// data.
		FormatRule rule = new FormatRule ();
		rule.cache = cache;
		rule.cacheBased = true;
		return rule;
	}

	/**
	 * A rule of cache over the data cells of the items its filters pick, as the values of
	 * calculated items are looked up by.
	 */
	static FormatRule createDataItemsRule (PivotCache cache, boolean noData, boolean noHeader)
	{
		FormatRule rule = new FormatRule ();
		rule.cache = cache;
		rule.cacheBased = true;
		rule.type = eData;
		rule.noData = noData;
		rule.noHeader = noHeader;
		return rule;
	}

	// The rule over the whole of range.
	static FormatRule createPivotRangeRule (PivotRangeImpl range)
	{
		FormatRule rule = new FormatRule ();
		rule.range = range;
		rule.cache = range.getCache ();
		rule.type = eAll;
		// Cleared so labels count too, although FormatRuleBuilder takes the whole selection range
		// for eAll in any case.
		rule.noHeader = false;
		return rule;
	}

	// Settings

	public boolean isCacheBased ()
	{
		return cacheBased;
	}

	public PivotRangeImpl getRange ()
	{
		return range;
	}

	public PivotCache getCache ()
	{
		return cache;
	}

	public int getType ()
	{
		return type;
	}

	public int getAxis ()
	{
		return axis;
	}

	public void setAxis (int axis)
	{
		this.axis = axis;
	}

	public int getExtraFieldIndex ()
	{
		// A field object set on the rule wins, so the index follows that field's current index;
		// the stored index is only a fallback.
		return extraField != null ? extraField.getIndex () : extraFieldIndex;
	}

	public void setExtraFieldIndex (int index)
	{
		extraFieldIndex = index;
	}

	public int getExtraFieldPos ()
	{
		return extraFieldPos;
	}

	public void setExtraFieldPos (int position)
	{
		extraFieldPos = position;
	}

	public void setExtraField (AbstractPivotField field)
	{
		extraField = field;
	}

	/**
	 * The field of the rule: the field set on it, else the field of its first filter.
	 */
	public AbstractPivotField getField ()
	{
		if (extraField != null)
			return extraField;
		if (getFilterCount () > 0)
			return getFilter (0).getAbstractField ();
		// -1 means no field. -2 and non-negative indexes are looked up in the range, which a
		// cache-based rule does not use.
		if (!cacheBased && range != null && extraFieldIndex >= -2 && extraFieldIndex != -1)
			return range.getFieldAt (extraFieldIndex);
		return null;
	}

	// The rule takes data cells only (the area's data only flag).
	public boolean isNoHeader ()
	{
		return noHeader;
	}

	public void setNoHeader (boolean noHeader)
	{
		this.noHeader = noHeader;
	}

	// The rule takes labels only.
	public boolean isNoData ()
	{
		return noData;
	}

	public void setNoData (boolean noData)
	{
		this.noData = noData;
	}

	public boolean isRowGrandTotal ()
	{
		return rowGrandTotal;
	}

	public void setRowGrandTotal (boolean grandTotal)
	{
		rowGrandTotal = grandTotal;
	}

	public boolean isColumnGrandTotal ()
	{
		return columnGrandTotal;
	}

	public void setColumnGrandTotal (boolean grandTotal)
	{
		columnGrandTotal = grandTotal;
	}

	// The rule follows the outline form of the labels.
	public boolean isIndentedHeading ()
	{
		return indentedHeading;
	}

	public void setIndentedHeading (boolean indented)
	{
		indentedHeading = indented;
	}

	// Data

	public Object getData ()
	{
		return data;
	}

	public void setData (Object data)
	{
		this.data = data;
		// Only a FormatData is linked back; other data is stored as is.
		if (data instanceof FormatData)
			((FormatData) data).setRule (this);
	}

	// Filters

	public int getFilterCount ()
	{
		return filters.getSize ();
	}

	public ItemFilter getFilter (int index)
	{
		return (ItemFilter) filters.getObject (index);
	}

	public void addFilter (ItemFilter filter)
	{
		filters.add (filter);
		// Changing the filters makes any computed values stale.
		valid = false;
	}

	// The filter of field, or null.
	ItemFilter findFilter (AbstractPivotField field)
	{
		// Fields are compared by identity and the first match wins.
		for (int i = 0; i < getFilterCount (); ++i)
			if (getFilter (i).getAbstractField () == field)
				return getFilter (i);
		return null;
	}

	// Relations between rules

	/**
	 * Whether the rule replaces other when added after it: both are of the same kind and pick
	 * the same items of the same fields.
	 */
	boolean supersedes (FormatRule other)
	{
		// Filters are paired by field, not by position, so the same filters in another order still
		// count as the same. Axis, flags and data are not compared.
		if (other == this || other.cacheBased != cacheBased || other.type != type
			|| other.getFilterCount () != getFilterCount ())
			return false;
		for (int i = 0; i < getFilterCount (); ++i)
		{
			ItemFilter theirs = other.findFilter (getFilter (i).getAbstractField ());
			if (theirs == null || !getFilter (i).sameAs (theirs))
				return false;
		}
		return true;
	}

	/**
	 * Whether every item other picks is picked here as well, field by field.
	 */
	boolean covers (FormatRule other)
	{
		for (int i = 0; i < other.getFilterCount (); ++i)
		{
			ItemFilter theirs = other.getFilter (i);
			ItemFilter mine = findFilter (theirs.getAbstractField ());
			if (mine == null || !mine.containsAll (theirs))
				return false;
		}
		// A rule with no filters covers nothing. A rule with filters covers one with none, because
		// the loop has nothing to reject: with mine {A, B} on field F and theirs {A} on F the
		// answer is true, and with theirs {C} it is false.
		return getFilterCount () > 0;
	}

	// Whether the rule picks item of field.
	boolean appliesTo (AbstractPivotField field, AbstractItem item)
	{
		ItemFilter filter = findFilter (field);
		return filter != null && filter.contains (item);
	}

	/**
	 * Whether the rule picks the item whose legacy index is which in the field at index: a field
	 * of the cache for a cache based rule, of range otherwise.
	 */
	boolean matches (PivotRangeImpl range, int index, int which)
	{
		for (int i = 0; i < getFilterCount (); ++i)
		{
			ItemFilter filter = getFilter (i);
			AbstractPivotField field = filter.getAbstractField ();
			// A cache-based rule, or a call without a range, uses the filter's own field index;
			// otherwise the field is found in the given range.
			int fieldIndex = cacheBased || range == null ?
				filter.getFieldIndex () : range.findFieldIndex (field);
			if (fieldIndex != index)
				continue;
			// Returns true at the first item of the field whose legacy new index equals which,
			// whatever the other filters pick.
			for (int k = 0; k < filter.getItemCount (); ++k)
				if (filter.getItem (k).getLegacyNewIndex () == which)
					return true;
		}
		return false;
	}

	/**
	 * Whether the rule reaches a line of area: every filter on a field of the area picks the
	 * line's item at that field's position, and a filter on the data field picks the summary
	 * dataIndex.
	 */
	boolean appliesToRecord (AxisFieldList area, LineItem.Record record, int dataIndex)
	{
		boolean any = false;
		for (int i = 0; i < getFilterCount (); ++i)
		{
			ItemFilter filter = getFilter (i);
			AbstractPivotField field = filter.getAbstractField ();
			// Filters on fields other than FieldRef never reject a line.
			if (!(field instanceof FieldRef))
				continue;
			FieldRef ref = (FieldRef) field;
			if (ref.isDataField ())
			{
				// A data-field filter is checked against the range's summary at dataIndex; a
				// negative dataIndex or no range fails it.
				PivotSummaryItem summary = dataIndex >= 0 && range != null ?
					range.getDataArea ().getSummary (dataIndex) : null;
				if (summary == null || !filter.contains (summary))
					return false;
				any = true;
				continue;
			}
			// Filters on fields of the other axis do not narrow this line.
			if (ref.getLayout () != area)
				continue;
			int position = ref.getPosition ();
			// A position past the record's items counts as no item and fails the filter. For
			// example, position 2 with a record of 2 items returns false.
			PivotItem item = position < record.getItemCount () ? record.getItem (position) : null;
			if (item == null || !filter.contains (item))
				return false;
			any = true;
		}
		// False when no filter touched this line, so a rule with no matching filters reaches no
		// line.
		return any;
	}

	// The rule no longer picks anything and is to be removed.
	boolean isCompleted ()
	{
		return completed;
	}

	// The values computed by the rule are to be computed again.
	void invalidate ()
	{
		valid = false;
	}

	boolean isValid ()
	{
		return valid;
	}

	void validate ()
	{
		valid = true;
	}

	/**
	 * Drops the items of the filters that are gone; a rule left with an empty filter is
	 * completed.
	 */
	void finish ()
	{
		// Every filter is visited so each drops its gone items. completed is never cleared here
		// once set.
		for (int i = 0; i < getFilterCount (); ++i)
			if (!getFilter (i).dropGoneItems ())
				completed = true;
	}

	/**
	 * The name of the calculated item the rule defines: its caption in range when the range
	 * shows it with one, else the item's value.
	 */
	BiffString getDisplayName (PivotRangeImpl range)
	{
		// Only the first item of the first filter names the calculated item; with none the name is
		// empty.
		if (getFilterCount () == 0 || getFilter (0).getItemCount () == 0)
			return new BiffString ();
		AbstractItem item = getFilter (0).getItem (0);
		AbstractPivotField field = getFilter (0).getAbstractField ();
		if (range != null && field instanceof PivotField2 && item instanceof Item)
		{
			PivotField pivotField = range.findPivotField ((PivotField2) field);
			PivotItem shown = pivotField != null ? pivotField.findItemByField ((Item) item) : null;
			if (shown != null && shown.getName () != null)
				return new BiffString (shown.getName ());
		}
		BiffString name = item.getName ();
		if (name == null && item instanceof Item)
			name = ((Item) item).getValueAsCharBuffer (range != null ?
				range.getEngineContext () : cache.getEngineContext ());
		return name != null ? new BiffString (name) : new BiffString ();
	}

	/**
	 * The rules of a list.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			super (FormatRule.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public FormatRule get (int index)
		{
			return (FormatRule) getObject (index);
		}

		/**
		 * Moves count rules from index from to index to; the rules between shift to make room.
		 */
		public void move (int to, int from, int count)
		{
			if (to == from || count <= 0)
				return;
			// The moved rules are held aside, removed, and slots are inserted at to, which counts
			// positions after the removal. For example, with A B C D E, move(3, 0, 2) leaves C D
			// E, then fills slots 3 and 4 to give C D E A B.
			Object[] moved = new Object[count];
			for (int i = 0; i < count; ++i)
				moved[i] = getObject (from + i);
			delete (from, count);
			insert (to, count);
			for (int i = 0; i < count; ++i)
				setObject (to + i, moved[i]);
		}
	}
} // FormatRule
