/*
 * Holds one name of a pivot formula in two forms: links to a cache field and item, or the raw
 * field and item indexes that a binary file gives. unlink turns the links back into indexes, and
 * attach resolves indexes against a PivotCache, so any renumbering of the cache must come between
 * those two calls. getStartIndex and getEndIndex prefer the links and fall back on the stored
 * indexes. getUnparseText writes the name back as formula text. The transient value holds what the
 * name stands for during evaluation; sharedCopy does not carry it over.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.CopyableNode;
import app.collation.ObjectList;
import app.collation.WeightTable;

/**
 * A name a pivot formula uses: a cache field, an item of a field given by name, or an item given
 * by its position (indexed), absolute or relative to the item being calculated. A name read from
 * a file holds the indexes of its field and item until it is attached to its cache. While a
 * formula is evaluated the name holds the value it stands for.
 */
public class GroupItem extends CopyableNode
{
	private PivotField2 field;
	private Item item;
	private boolean qualified;
	private boolean indexed;
	private boolean relative;
	private int position;
	/**
	 * index and subIndex stay -1 until they are set; attach skips an index outside the cache's
	 * range, so -1 leaves the name unresolved.
	 */
	private int index = -1;
	private int subIndex = -1;
	/**
	 * Tells that subIndex was given, so a missing item link with this flag set counts as a name
	 * error.
	 */
	private boolean hasSubIndex;
	private boolean calcRef;
	/**
	 * Not copied by sharedCopy, so a copy gives the error from getValue until setValue is called
	 * on it.
	 */
	private transient CellValue value;

	public GroupItem ()
	{
	}

	protected GroupItem (GroupItem other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		GroupItem other = (GroupItem) from;
		// field and item map to their copies when the context copied them; otherwise the copy
		// shares the originals.
		field = (PivotField2) copyOf (other.field, context);
		item = (Item) copyOf (other.item, context);
		qualified = other.qualified;
		indexed = other.indexed;
		relative = other.relative;
		position = other.position;
		index = other.index;
		subIndex = other.subIndex;
		hasSubIndex = other.hasSubIndex;
		calcRef = other.calcRef;
		super.sharedCopy (from, context);
	}

	// The copy of object in context, or object itself when the context copies none.
	private static Object copyOf (CopyClient object, CopyContext context)
	{
		if (object == null || context == null)
			return object;
		CopyClient copy = CopyUtil.getDstCopy (object, context);
		return copy != null ? copy : object;
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		if (!(other instanceof GroupItem))
			return 1;
		GroupItem that = (GroupItem) other;
		// Field and item are compared by identity, together with the flags and position; index,
		// subIndex and calcRef take no part in the match.
		return that.field == field && that.item == item && that.indexed == indexed
			&& that.relative == relative && that.position == position
			&& that.qualified == qualified ? 0 : 1;
	}

	// Back to a fresh name.
	void reset ()
	{
		field = null;
		item = null;
		qualified = false;
		indexed = false;
		relative = false;
		position = 0;
		index = -1;
		subIndex = -1;
		hasSubIndex = false;
		calcRef = false;
		value = null;
	}

	// Field and item

	public PivotField2 getCacheField ()
	{
		return field;
	}

	public void setCacheField (PivotField2 field)
	{
		this.field = field;
	}

	public PivotField2 getField ()
	{
		return field;
	}

	public Item getItem ()
	{
		return item;
	}

	public void setItem (Item item)
	{
		this.item = item;
	}

	// The name gives its field along with the item.
	public void setQualified (boolean qualified)
	{
		this.qualified = qualified;
	}

	// The item is given by its position.
	public boolean isIndexed ()
	{
		return indexed;
	}

	public void setIndexed (boolean indexed)
	{
		this.indexed = indexed;
	}

	// The position counts from the item being calculated.
	public boolean isRelative ()
	{
		return relative;
	}

	public void setRelative (boolean relative)
	{
		this.relative = relative;
	}

	// The position of an indexed item: 0-based when absolute, signed when relative.
	public int getPosition ()
	{
		return position;
	}

	public void setPosition (int position)
	{
		this.position = position;
	}

	// The name refers to the field whose calculated item the formula defines.
	public boolean isCalcRef ()
	{
		return calcRef;
	}

	void setCalcRef (boolean calcRef)
	{
		this.calcRef = calcRef;
	}

	/**
	 * The name no longer resolves: its field is gone, or the item it names is.
	 */
	public boolean isNameError ()
	{
		// Because && binds before ||, the last test reads as (hasSubIndex && item == null &&
		// !indexed): an indexed name never errs on a missing item, since its position picks the
		// item rather than a link.
		return field == null || field.isDeleted () || hasSubIndex && item == null && !indexed;
	}

	// Indexes, as the binary formats keep names

	// The index of the field in its cache.
	public void setIndex (int index)
	{
		this.index = index;
	}

	// The index of the item in its field.
	public void setSubIndex (int subIndex)
	{
		this.subIndex = subIndex;
	}

	public void setHasSubIndex (boolean hasSubIndex)
	{
		this.hasSubIndex = hasSubIndex;
	}

	// The field's index, as written with an item.
	public int getStartIndex ()
	{
		// Uses the linked field's current index; while the name is unresolved it falls back on the
		// stored index.
		return field != null ? field.getLegacyNewIndex () : index;
	}

	// The item's index in its field.
	public int getEndIndex ()
	{
		// Takes a linked item's index first, then the position of an indexed name, then the stored
		// subIndex.
		return item != null ? item.getLegacyNewIndex () : indexed ? position : subIndex;
	}

	/**
	 * Keeps the indexes of the field and item, so the name can be attached again after its cache
	 * renumbered them.
	 */
	void unlink ()
	{
		// Recording the current legacy indexes before the cache renumbers lets attach find the
		// same field and item afterward.
		if (field != null)
			index = field.getLegacyNewIndex ();
		if (item != null)
		{
			subIndex = item.getLegacyNewIndex ();
			hasSubIndex = true;
		}
	}

	/**
	 * Finds the field and item by their indexes in cache.
	 */
	void attach (PivotCache cache)
	{
		if (index < 0 || index >= cache.getFieldCount ())
			return;
		field = cache.getField (index);
		// Indexed names keep their position instead of an item link; an item index beyond the
		// field's items resolves to null, which isNameError then reports.
		if (hasSubIndex && !indexed)
			item = subIndex >= 0 && subIndex < field.getItemCountInternal () ? field.itemAt (subIndex) : null;
	}

	// Value while evaluated

	public void setValue (CellValue value)
	{
		// The value object is made on first use and then reused, so the caller's CellValue is
		// copied in, never kept.
		if (this.value == null)
			this.value = new CellValue ();
		this.value.copy (value);
	}

	public void setValue (double number)
	{
		if (value == null)
			value = new CellValue ();
		value.setValue (number);
	}

	/**
	 * The value the name stands for; a name without one gives the #NAME? error.
	 */
	public void getValue (CellValue v)
	{
		if (value != null)
			v.copy (value);
		else
			v.setError ((short) 5);
	}

	// Text

	/**
	 * Appends the text of the name to out: the field name, then the item in brackets for a
	 * qualified name; a bare item name otherwise. Names that are not plain words are quoted.
	 */
	public void getUnparseText (FormulaIndexParser parser, WeightTable table, BiffString out)
	{
		BiffString fieldName = field != null ? field.getName () : null;
		// With neither an item nor a position, the name is the field name alone.
		if (item == null && !indexed)
		{
			appendName (out, fieldName, table);
			return;
		}
		// Indexed names always take the bracket form, whether qualified or not.
		if (qualified || indexed)
		{
			appendName (out, fieldName, table);
			out.append ('[');
			if (indexed)
			{
				// Relative positions keep their sign, with '+' before zero and positives; absolute
				// ones are written 1-based. Example: relative -1 gives [-1], relative 2 gives
				// [+2], absolute 0 gives [1].
				if (relative)
					out.append (position >= 0 ? "+" : "").append (String.valueOf (position));
				else
					out.append (String.valueOf (position + 1));
			}
			else
				appendName (out, itemName (parser), table);
			out.append (']');
			return;
		}
		appendName (out, itemName (parser), table);
	}

	private BiffString itemName (FormulaIndexParser parser)
	{
		// Without a linked item it gives a new, empty BiffString.
		return item != null ? item.getValueAsCharBuffer (parser.getGroup ()) : new BiffString ();
	}

	// A name is written bare when the formula parser reads it back as one name.
	private static void appendName (BiffString out, BiffString name, WeightTable table)
	{
		if (name == null)
			return;
		// A name is plain when it starts with a letter, '_' or '\' and continues with those,
		// digits, '.' or '?'; an empty name is never plain. Example: Sales2 is plain, while 2Sales
		// and North East are quoted.
		boolean plain = name.length () > 0;
		for (int i = 0; plain && i < name.length (); ++i)
		{
			char c = name.charAt (i);
			plain = Character.isLetter (c) || c == '_' || c == '\\'
				|| i > 0 && (Character.isDigit (c) || c == '.' || c == '?');
		}
		if (plain)
		{
			out.append (name);
			return;
		}
		out.append ('\'');
		for (int i = 0; i < name.length (); ++i)
		{
			char c = name.charAt (i);
			// Quotes inside the name are doubled, so it's is written as 'it''s'.
			if (c == '\'')
				out.append ('\'');
			out.append (c);
		}
		out.append ('\'');
	}

	/**
	 * The names of a formula.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			super (GroupItem.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public GroupItem getItem (int index)
		{
			return (GroupItem) getObject (index);
		}

		public GroupItem get (int index)
		{
			return getItem (index);
		}

		public void clearContents ()
		{
			clear ();
		}
	}
} // GroupItem
