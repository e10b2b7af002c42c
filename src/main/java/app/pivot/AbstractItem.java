package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectArray;
import app.collation.XmlParseException;

/**
 * An item a pivot rule, filter or API object can refer to: a cache item (Item), an item of a
 * pivot field (PivotItem) or a summary of the data area (PivotSummaryItem).
 */
public interface AbstractItem
{
	BiffString getName ();

	void setName (BiffString name);

	// The name of the item in the cache, whatever caption the pivot gives it.
	BiffString getSourceName ();

	int getIndex ();

	// The position given to the item when its list is compacted or written.
	int getLegacyNewIndex ();

	boolean isCalculated ();

	boolean isNullItem ();

	boolean isSummary ();

	boolean isVisible ();

	void setVisibility (boolean visible);

	boolean isShowingDetail ();

	void setShowDetail (boolean show);

	String getFormula (LocaleFormatSpec locale);

	// A formula that does not parse, or an item that takes none, gives an XmlParseException.
	void setFormula (String formula, LocaleFormatSpec locale) throws XmlParseException;

	// The public view of the item.
	ItemApi getItemAPI ();

	/**
	 * A list of items; the same item may be held by several lists.
	 */
	public static class Array extends ObjectArray
	{
		public Array ()
		{
			super (AbstractItem.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public AbstractItem getItem (int index)
		{
			return (AbstractItem) getObject (index);
		}
	}
} // AbstractItem
