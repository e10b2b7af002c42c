/*
 * Base for every field a pivot range places in its areas. It keeps the display name, the data-area
 * flags and the deleted mark, finds its own area and position by scanning the range, and gives
 * defaults for everything the concrete kinds override. Those defaults answer "none" for items,
 * formulas and grouping, or throw a PivotException for actions the kind cannot do. Outside callers
 * go through the inner API, which holds the book lock around each call and asks the range for a
 * full refresh after changes that succeed.
 */
package app.pivot;

import app.collation.AbstractFilterRecord;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectList;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.sheet.ControlHost;
import app.sheet.Workbook;

/**
 * A field of a pivot range as its areas hold it: a pivot field (PivotField), a summary of the
 * data area (PivotSummaryItem) or the data field that stands for all summaries in the row or
 * column area (DataFieldList.DataField). It keeps the name given in the range, the area flags and
 * the field's public view; the hooks below are what the kinds of field change.
 */
public abstract class FieldRef extends AbstractFilterRecord implements AbstractPivotField
{
	private final PivotRangeImpl range;
	/**
	 * Null means the field shows the name of its source; reset with clearName sets it back to
	 * null.
	 */
	private BiffString name;
	private boolean dataField;
	private boolean inDataArea;
	private boolean deleted;
	/**
	 * Like api below, made on first use and not copied by sharedCopy, so a copy builds its own.
	 */
	private PivotItem allItem;
	private transient ControlHost comboBox;
	private transient API api;

	protected FieldRef (PivotRangeImpl range)
	{
		this (range, null);
	}

	protected FieldRef (PivotRangeImpl range, BiffString name)
	{
		this.range = range;
		this.name = name;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		FieldRef other = (FieldRef) from;
		name = other.name != null ? new BiffString (other.name) : null;
		dataField = other.dataField;
		inDataArea = other.inDataArea;
		deleted = other.deleted;
		super.sharedCopy (from, context);
	}

	// The range

	public final PivotRangeImpl getRange ()
	{
		return range;
	}

	public final PivotRangeImpl getPivotRange ()
	{
		return range;
	}

	public final Workbook getBook ()
	{
		return range.getBook ();
	}

	public final Workbook getOwnerBook ()
	{
		return range.getBook ();
	}

	public EngineContext getGroup ()
	{
		return range.getEngineContext ();
	}

	/**
	 * The area holding the field, or null. A pivot field whose only place is the data area has no
	 * layout: the data area holds its summaries.
	 */
	public Separator getLayout ()
	{
		// Areas are scanned in order and fields are matched by identity; null area slots are
		// skipped, and the first area holding this object wins.
		for (int i = 0, n = range.getAreaCount (); i < n; ++i)
		{
			Separator area = range.getArea (i);
			if (area == null)
				continue;
			for (int f = area.getFieldCount2 (); --f >= 0; )
				if (area.getField2 (f) == this)
					return area;
		}
		return null;
	}

	// The position of the field in its area, or -1.
	public int getPosition ()
	{
		Separator layout = getLayout ();
		if (layout == null)
			return -1;
		// The result is -1 both for a field with no area and for one its area does not list.
		for (int f = layout.getFieldCount2 (); --f >= 0; )
			if (layout.getField2 (f) == this)
				return f;
		return -1;
	}

	// Name

	/**
	 * The name the field has in the range, or null when it takes the name of its source.
	 */
	public BiffString getName ()
	{
		return name;
	}

	public void setName (BiffString name)
	{
		this.name = name;
	}

	public String getName000 ()
	{
		BiffString name = getName ();
		return name != null ? name.toString () : null;
	}

	public BiffString getSourceName ()
	{
		return getName ();
	}

	// The index written for the field: its index among the range's fields.
	public int getIndex ()
	{
		return getLegacyNewIndex ();
	}

	// Kind

	// The field is the data field or a summary of the data area.
	public boolean isDataField ()
	{
		return dataField;
	}

	protected void setDataField (boolean dataField)
	{
		this.dataField = dataField;
	}

	// The data field as it stands in the row or column area for all summaries.
	public boolean isPlaceholder ()
	{
		// Kinds that are summaries override isSummary, so only the data field itself, standing in
		// an area for all summaries, answers true.
		return isDataField () && !isSummary ();
	}

	public boolean isSummary ()
	{
		return false;
	}

	// The field is summarized in the data area.
	public boolean isDataAxis ()
	{
		return inDataArea;
	}

	public void setInDataArea (boolean inDataArea)
	{
		this.inDataArea = inDataArea;
	}

	protected boolean isCalculated ()
	{
		return false;
	}

	protected boolean hasDataSource ()
	{
		return false;
	}

	// The source of the field is still being read.
	protected boolean isNotFinished ()
	{
		return false;
	}

	protected boolean isAggregated ()
	{
		return true;
	}

	public boolean isDeleted ()
	{
		return deleted;
	}

	void setDeleted ()
	{
		deleted = true;
	}

	// Abilities

	// A placed field, or one summarized in the data area, can be selected on the sheet.
	protected boolean isSelectable ()
	{
		return getLayout () != null || isDataAxis ();
	}

	// Items of a row or column field before the last one can be expanded and collapsed.
	protected boolean isExpandable ()
	{
		Separator layout = getLayout ();
		// Example: in a row area with three fields, positions 0 and 1 expand and position 2 does
		// not. Areas that are not AxisFieldList never expand.
		return layout instanceof AxisFieldList && getPosition () < layout.getFieldCount2 () - 1;
	}

	protected boolean isCollapsible ()
	{
		return isExpandable ();
	}

	protected boolean isGroupable ()
	{
		return !isCalculated () && !isDataField ();
	}

	protected boolean isSortable ()
	{
		return !isDataField ();
	}

	// The order of this field's lines against an item of another field; 0 keeps them.
	protected int compareToItem (PivotItem other)
	{
		return 0;
	}

	// Drag options: row, column, page, leaving the range, and showing all items.

	protected boolean isDispose ()
	{
		return true;
	}

	protected boolean isAllItemsHidden ()
	{
		return true;
	}

	protected boolean isAutomatic ()
	{
		return true;
	}

	protected boolean isCannotGroup ()
	{
		return true;
	}

	protected boolean isDeleteCalculatedItem ()
	{
		return false;
	}

	/**
	 * Whether the drag options let the field go to newLayout: axis types 1, 2 and 3 are the row,
	 * column and page areas, null takes the field out of the range. The data area takes any field.
	 */
	protected boolean canAcceptLayout (Separator newLayout)
	{
		// Leaving the range is answered by isCannotGroup, the row area by isDispose, the column
		// area by isAllItemsHidden and the page area by isAutomatic. A data field is never let
		// into the page area.
		if (newLayout == null)
			return isCannotGroup ();
		switch (newLayout.getAxisType ())
		{
			case 1:
				return isDispose ();
			case 2:
				return isAllItemsHidden ();
			case 3:
				return isAutomatic () && !isDataField ();
			default:
				return true;
		}
	}

	// The field may be added to area: a summary stays in the data area.
	boolean canAddTo (Separator area)
	{
		// A summary may only go to the data area; any other field still needs canAcceptLayout to
		// agree.
		if (isSummary () && area != range.getDataArea ())
			return false;
		return canAcceptLayout (area);
	}

	/**
	 * Whether the field can make the move within its area: toward the start needs a place before
	 * it, toward the end one after it.
	 */
	protected boolean canMove (MovableItem.EMoveType move)
	{
		Separator layout = getLayout ();
		// An unplaced or unselectable field cannot move. Example: with three fields, position 0
		// cannot go to the beginning or back, and position 2 cannot go to the end or forward;
		// other move kinds return false.
		if (layout == null || !isSelectable ())
			return false;
		int index = getPosition ();
		if (move == MovableItem.EMoveType.eToBeginning || move == MovableItem.EMoveType.eToPrevious)
			return index > 0;
		if (move == MovableItem.EMoveType.eToEnd || move == MovableItem.EMoveType.eToNext)
			return index < layout.getFieldCount2 () - 1;
		return false;
	}

	// Life in the range

	/**
	 * Called once the range has its fields, so the field can take the indexes it needs.
	 */
	protected void establishIndices ()
	{
		resetIndexes ();
	}

	protected void resetIndexes ()
	{
	}

	// Lets the range dispose of the fields it drops.
	@Override
	protected void dispose ()
	{
		super.dispose ();
	}

	void attach ()
	{
		onRangeAttach (range);
	}

	protected void onRangeAttach (PivotRangeImpl range)
	{
	}

	// Called when an area takes the field and when it lets it go.
	void onInsert ()
	{
	}

	void onRemove ()
	{
	}

	// The field leaves its area: its dropdown goes and its hits are cleared.
	void detach ()
	{
		// The dropdown and hits are cleared before onRemove runs, so kinds that override onRemove
		// already see neither.
		comboBox = null;
		clearHits ();
		onRemove ();
	}

	// A field changed by a move is refreshed unless it says so.
	boolean needsRefresh ()
	{
		return true;
	}

	protected void refresh ()
	{
		onRefresh ();
	}

	protected void onRefresh ()
	{
	}

	/**
	 * Takes the field back to the state of its source after the cache changed: the indexes are
	 * reset and, with refresh, the field is refreshed.
	 */
	void reset (boolean clearName, boolean refresh)
	{
		// The name is cleared first, so resetIndexes and refresh already see no name of the
		// field's own. Refresh runs only when asked for and when needsRefresh agrees.
		if (clearName)
			name = null;
		resetIndexes ();
		if (refresh && needsRefresh ())
			refresh ();
	}

	protected void validateSource () throws PivotException
	{
	}

	// Marks the formats the field uses.
	protected void markUsed (PivotRangeImpl pivot)
	{
		// Only a non-null format is marked as used.
		ValueFormat format = getValueFormat ();
		if (format != null)
			format.setUsed ();
	}

	// Value format

	protected ValueFormat getFormatString ()
	{
		return getBook ().getDefaultValueFormat ();
	}

	protected ValueFormat resolveValueFormat (boolean refresh)
	{
		return getFormatString ();
	}

	protected ValueFormat getValueFormat ()
	{
		return resolveValueFormat (false);
	}

	// Items

	public int getItemCount () throws PivotException
	{
		return 0;
	}

	public AbstractItem getAbstractItem (int index)
	{
		return null;
	}

	protected AbstractItem getAbstractItemByName (BiffString name)
	{
		return null;
	}

	protected int indexOfItem (AbstractItem item)
	{
		return -1;
	}

	protected boolean hasRoomForItems ()
	{
		return true;
	}

	/**
	 * The item standing for all items of a page field.
	 */
	PivotItem getAllItem ()
	{
		// The owner is this field only when it is a PivotField; other kinds get an item with no
		// owner.
		if (allItem == null)
			allItem = new PivotItem (this instanceof PivotField ? (PivotField) this : null,
				PivotItem.eData, null, null);
		return allItem;
	}

	// Hits mark the items a format rule or selection reaches.

	void hitAll ()
	{
	}

	void clearHits ()
	{
	}

	// All items are hit.
	boolean isFormat ()
	{
		return false;
	}

	public boolean setHitItems (int flags)
	{
		return false;
	}

	// Page fields

	protected AbstractItem getCurrentItem () throws PivotException
	{
		// Only page fields can answer these four calls; elsewhere the default throws
		// eFieldNotInPageArea.
		throw new PivotException (PivotException.eFieldNotInPageArea);
	}

	protected void setCurrentItemName (String name) throws PivotException
	{
		throw new PivotException (PivotException.eFieldNotInPageArea);
	}

	protected void selectItem (PivotItem item) throws PivotException
	{
		throw new PivotException (PivotException.eFieldNotInPageArea);
	}

	protected AbstractItem.Array getVisibleItems () throws PivotException
	{
		throw new PivotException (PivotException.eFieldNotInPageArea);
	}

	// The dropdown of the field on the sheet, set while its area shows one.
	public ControlHost getComboBox ()
	{
		return comboBox;
	}

	// Calculated items and formulas

	protected PivotItem addCalculatedItem (String name, String formula, LocaleFormatSpec locale)
		throws XmlParseException
	{
		// Kinds without calculated items reject both adding and removing with a generic
		// PivotCalcException.
		throw new PivotCalcException (PivotCalcException.eGeneric);
	}

	protected void removeCalculatedItem (String name) throws XmlParseException
	{
		throw new PivotCalcException (PivotCalcException.eGeneric);
	}

	protected int countCalculatedItems () throws PivotException
	{
		return 0;
	}

	protected PivotItem getCalculatedItem (int index) throws PivotException
	{
		return null;
	}

	protected String getFormula (LocaleFormatSpec locale)
	{
		return null;
	}

	protected void setFormula (String formula, LocaleFormatSpec locale) throws XmlParseException
	{
		throw new PivotException (PivotException.eFieldNotCalcField);
	}

	// Grouping

	protected InvalidNameException createGroupRange ()
	{
		return null;
	}

	protected InvalidNameException createDefaultGroup ()
	{
		return null;
	}

	protected void applyGroup (InvalidNameException group) throws XmlParseException
	{
		throw new PivotException (PivotException.eCannotGroup);
	}

	// Visibility of the items

	protected ItemVisibilityFilter createVisibilityFilter ()
	{
		return null;
	}

	protected void applyVisibilityFilter (ItemVisibilityFilter filter) throws XmlParseException
	{
		throw new PivotException (PivotException.eGeneric);
	}

	// Settings

	/**
	 * The settings of the field for editing, or null when the field has none to edit.
	 */
	protected DataItem createDataItem ()
	{
		return null;
	}

	protected void applyTo (DataItem item) throws XmlParseException
	{
	}

	protected void validateFunction (DataItem item) throws PivotException
	{
	}

	// Public view

	public PivotFieldApi getFieldAPI ()
	{
		// Made once and cached, so repeated calls return the same view and fromAPI can map it
		// back.
		if (api == null)
			api = new API ();
		return api;
	}

	public static FieldRef fromAPI (PivotFieldApi api)
	{
		// api must come from getFieldAPI; any other PivotFieldApi implementation fails the cast.
		return api != null ? ((API) api).getOwner () : null;
	}

	/**
	 * The public view of a field. Each method holds the book lock while it runs; changes make the
	 * range lay itself out again.
	 */
	protected class API implements PivotFieldApi
	{
		protected final FieldRef getOwner ()
		{
			return FieldRef.this;
		}

		private void lock ()
		{
			range.lockBook ();
		}

		private void unlock ()
		{
			range.unlockBook ();
		}

		private LocaleFormatSpec locale ()
		{
			return getGroup ().getBasicLocaleInfo ();
		}

		private ItemApi apiOf (AbstractItem item)
		{
			return item != null ? item.getItemAPI () : null;
		}

		public String getName ()
		{
			// Every API method locks before its try and unlocks in finally, so the lock is
			// released even when the call throws.
			lock ();
			try
			{
				BiffString name = FieldRef.this.getName ();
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
				// Null and empty names are refused before anything changes, and the refresh
				// request runs only after the name is set.
				if (name == null || name.length () == 0)
					throw new PivotException (PivotException.eNoNullName);
				FieldRef.this.setName (new BiffString (name));
				range.requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public String getSourceName ()
		{
			lock ();
			try
			{
				BiffString name = FieldRef.this.getSourceName ();
				return name != null ? name.toString () : null;
			}
			finally
			{
				unlock ();
			}
		}

		public AreaAPI getArea ()
		{
			lock ();
			try
			{
				Separator layout = getLayout ();
				return layout != null ? layout.getAPI () : null;
			}
			finally
			{
				unlock ();
			}
		}

		public int getPosition ()
		{
			lock ();
			try
			{
				return FieldRef.this.getPosition ();
			}
			finally
			{
				unlock ();
			}
		}

		public boolean canMove (MovableItem.EMoveType move)
		{
			lock ();
			try
			{
				return FieldRef.this.canMove (move);
			}
			finally
			{
				unlock ();
			}
		}

		public void move (MovableItem.EMoveType move) throws XmlParseException
		{
			lock ();
			try
			{
				if (!FieldRef.this.canMove (move))
					throw new PivotException (PivotException.eGeneric);
				Separator layout = getLayout ();
				int index = FieldRef.this.getPosition ();
				// canMove has already refused other move kinds, so the final else is eToEnd.
				// Example: for a field at position 1 of three, eToBeginning passes 0, eToPrevious
				// 0, eToNext 3 and eToEnd 3.
				if (move == MovableItem.EMoveType.eToBeginning)
					index = 0;
				else if (move == MovableItem.EMoveType.eToPrevious)
					index--;
				else if (move == MovableItem.EMoveType.eToNext)
					index += 2;
				else
					index = layout.getFieldCount2 ();
				layout.moveField (layout, FieldRef.this, index);
				range.requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public int getItemCount () throws XmlParseException
		{
			lock ();
			try
			{
				return FieldRef.this.getItemCount ();
			}
			finally
			{
				unlock ();
			}
		}

		public ItemApi getItem (int index) throws XmlParseException
		{
			lock ();
			try
			{
				// The index is checked against the field's count first, so a bad index throws
				// IndexOutOfBoundsException instead of reaching getAbstractItem.
				if (index < 0 || index >= FieldRef.this.getItemCount ())
					throw new IndexOutOfBoundsException ();
				return apiOf (getAbstractItem (index));
			}
			finally
			{
				unlock ();
			}
		}

		public ItemApi getItem (String name)
		{
			lock ();
			try
			{
				// A name that matches no item yields null through apiOf.
				return apiOf (getAbstractItemByName (new BiffString (name)));
			}
			finally
			{
				unlock ();
			}
		}

		public ItemApi getCurrentItem () throws XmlParseException
		{
			lock ();
			try
			{
				return apiOf (FieldRef.this.getCurrentItem ());
			}
			finally
			{
				unlock ();
			}
		}

		public void setCurrentItem (String name) throws XmlParseException
		{
			lock ();
			try
			{
				setCurrentItemName (name);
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
				return FieldRef.this.isCalculated ();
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
				return FieldRef.this.getFormula (locale ());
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
				FieldRef.this.setFormula (formula, locale ());
				range.requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public ItemApi addCalculatedItem (String name, String formula) throws XmlParseException
		{
			lock ();
			try
			{
				ItemApi item = apiOf (FieldRef.this.addCalculatedItem (name, formula, locale ()));
				range.requestFullRefresh ();
				return item;
			}
			finally
			{
				unlock ();
			}
		}

		public void removeCalculatedItem (String name) throws XmlParseException
		{
			lock ();
			try
			{
				FieldRef.this.removeCalculatedItem (name);
				range.requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}

		public int getCalculatedItemCount () throws XmlParseException
		{
			lock ();
			try
			{
				return countCalculatedItems ();
			}
			finally
			{
				unlock ();
			}
		}

		public ItemApi getCalculatedItem (int index) throws XmlParseException
		{
			lock ();
			try
			{
				return apiOf (FieldRef.this.getCalculatedItem (index));
			}
			finally
			{
				unlock ();
			}
		}

		public ItemVisibilityFilter getVisibilityFilter ()
		{
			lock ();
			try
			{
				return createVisibilityFilter ();
			}
			finally
			{
				unlock ();
			}
		}

		public void setVisibilityFilter (ItemVisibilityFilter filter) throws XmlParseException
		{
			lock ();
			try
			{
				applyVisibilityFilter (filter);
			}
			finally
			{
				unlock ();
			}
		}

		public InvalidNameException getGrouping ()
		{
			lock ();
			try
			{
				InvalidNameException group = createDefaultGroup ();
				// The default grouping is offered first, and createGroupRange is asked only when
				// that returns null.
				return group != null ? group : createGroupRange ();
			}
			finally
			{
				unlock ();
			}
		}

		public void setGrouping (InvalidNameException group) throws XmlParseException
		{
			lock ();
			try
			{
				applyGroup (group);
			}
			finally
			{
				unlock ();
			}
		}

		public DataItem getSettings ()
		{
			lock ();
			try
			{
				return createDataItem ();
			}
			finally
			{
				unlock ();
			}
		}

		public void applySettings (DataItem settings) throws XmlParseException
		{
			lock ();
			try
			{
				// Validation runs first, so settings it rejects never reach applyTo and no refresh
				// is requested.
				validateFunction (settings);
				applyTo (settings);
				range.requestFullRefresh ();
			}
			finally
			{
				unlock ();
			}
		}
	}

	/**
	 * The fields of a range or of one of its areas.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			super (FieldRef.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public FieldRef get (int index)
		{
			return (FieldRef) getObject (index);
		}

		public void insert (FieldRef field, int index)
		{
			insert (index, 1);
			setObject (index, field);
		}

		// The index of the last field, or -1.
		public int getLast ()
		{
			return getSize () - 1;
		}

		public void clearContents ()
		{
			clear ();
		}

		/**
		 * The index of the first field named name, ignoring case, or -1.
		 */
		public int indexOfName (BiffString name)
		{
			for (int i = 0; i < getSize (); ++i)
			{
				FieldRef field = get (i);
				BiffString that = field != null ? field.getName () : null;
				// Null entries and unnamed fields are skipped. Names compare in each field's own
				// engine context with case ignored, and the first match wins.
				if (that != null && that.compare (field.getGroup (), name, true) == 0)
					return i;
			}
			return -1;
		}
	}
} // FieldRef
