/*
 * Keeps the formulas of a cache together with the names they refer to, and turns them back into
 * text. Base holds a parsed formula and its GroupItem names. Field ties one to the calculated
 * field it computes, Item serves a calculated item, and Array lists the Field formulas. Around
 * renumbering of the cache, unlink must come before attachCache: while the cache renumbers, the
 * names hold plain indexes, and afterwards they find their fields and items again. format unparses
 * the formula and swaps each #NAME token for the text of that name, taken through a
 * FormulaIndexParser.
 */
package app.pivot;

import app.biff.Formula;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectList;
import app.collation.WeightTable;
import app.sheet.Workbook;

/**
 * The formulas of a pivot cache: Field, the formula of a calculated field, and Item, the formula
 * of a calculated item (the data of its calculation rule). Each keeps the parsed formula and the
 * names it uses, which the formula's name tokens refer to by index.
 */
public final class CalcFields
{
	private CalcFields ()
	{
	}

	/**
	 * What the two kinds of formula share: the formula, its names and its text.
	 */
	abstract static class Base extends CopyableNode implements ItemNameList
	{
		private Formula formula;
		private GroupItem.Array names;

		Base (Formula formula, GroupItem.Array names)
		{
			this.formula = formula;
			// A null list becomes an empty one, so the name methods never meet null.
			this.names = names != null ? names : new GroupItem.Array ();
		}

		/**
		 * A copy starts with its own empty names list and no formula; sharedCopy sets both later.
		 */
		Base (Base other, CopyContext context)
		{
			super (other, context);
			names = new GroupItem.Array ();
		}

		@Override
		protected void sharedCopy (CopyTarget from, CopyContext context)
		{
			Base other = (Base) from;
			// The Formula object is shared with the source, while the names are copied through the
			// context.
			formula = other.formula;
			names.copy (other.names, context);
			super.sharedCopy (from, context);
		}

		@Override
		public int compare (CopyTarget other, CopyContext context)
		{
			// Two formulas match only when they are of the same class, hold the very same Formula
			// object and have matching names. Every other case gives 1, never an order.
			return other != null && other.getClass () == getClass ()
				&& ((Base) other).formula == formula
				&& names.compare (((Base) other).names, context) == 0 ? 0 : 1;
		}

		public Formula getFormula ()
		{
			return formula;
		}

		public int getNameCount ()
		{
			return names.getSize ();
		}

		public GroupItem getName (int index)
		{
			return names.getItem (index);
		}

		public GroupItem.Array getNames ()
		{
			return names;
		}

		// Keeps the indexes of the names, ahead of their cache renumbering its fields and items.
		void unlink ()
		{
			for (int i = 0; i < names.getSize (); ++i)
				names.getItem (i).unlink ();
		}

		// Finds the names in cache again by their indexes.
		void attachCache (PivotCache cache)
		{
			for (int i = 0; i < names.getSize (); ++i)
				names.getItem (i).attach (cache);
		}

		// The formula is marked used along with the formula object itself.
		@Override
		public void setUsed ()
		{
			super.setUsed ();
			if (formula != null)
				formula.setUsed ();
		}

		public BiffString format (FormulaIndexParser parser, LocaleFormatSpec locale)
		{
			return format (parser, locale, false);
		}

		/**
		 * The text of the formula in locale, with a leading '=' when withEquals is set. The
		 * engine writes each name token as #NAME and the name's index; the names give their text
		 * through parser.
		 */
		public BiffString format (FormulaIndexParser parser, LocaleFormatSpec locale,
			boolean withEquals)
		{
			// With no formula the result is null, not empty text; getFormulaText turns null into
			// empty text.
			if (formula == null)
				return null;
			Workbook book = parser.getPivot ();
			BiffString text = book.getCalcEngine ().unparse (formula, book, null, 0, 0, locale);
			// The names are handed to the parser before any #NAME token is resolved through it.
			parser.copyFrom (this);

			WeightTable table = WeightTable.getWeightTable (parser.getGroup ());
			BiffString result = new BiffString ();
			if (withEquals)
				result.append ('=');
			String s = text != null ? text.toString () : "";
			// The flag flips on every double quote, so text inside a string literal is copied as
			// it stands, even when it reads #NAME.
			boolean quoted = false;
			for (int i = 0; i < s.length (); )
			{
				char c = s.charAt (i);
				if (c == '"')
					quoted = !quoted;
				// A token is #NAME followed by at least one digit. With 13 names or more,
				// "#NAME12+1" gives the text of name 12 and then "+1". A bare #NAME, or an index
				// at or past the parser's count, is copied as plain text.
				if (!quoted && s.startsWith ("#NAME", i))
				{
					int end = i + 5;
					while (end < s.length () && Character.isDigit (s.charAt (end)))
						end++;
					if (end > i + 5)
					{
						int index = Integer.parseInt (s.substring (i + 5, end));
						if (index < parser.getIndexCount ())
						{
							parser.getUnparseText (index, table, result);
							i = end;
							continue;
						}
					}
				}
				result.append (c);
				i++;
			}
			return result;
		}
	}

	/**
	 * The formula of a calculated field.
	 */
	public static final class Field extends Base
	{
		private PivotField2 field;

		public Field (PivotField2 field, Formula formula, GroupItem.Array names)
		{
			super (formula, names);
			this.field = field;
		}

		Field (Field other, CopyContext context)
		{
			super (other, context);
		}

		@Override
		protected void sharedCopy (CopyTarget from, CopyContext context)
		{
			Field other = (Field) from;
			// The field becomes its copy in the target when the context has one, and otherwise
			// stays the source's field.
			field = other.field != null ? (PivotField2) other.field.getDstCopy (context) : null;
			if (field == null)
				field = other.field;
			super.sharedCopy (from, context);
		}

		// The calculated field the formula computes.
		public PivotField2 getField ()
		{
			return field;
		}

		public void setField (PivotField2 field)
		{
			this.field = field;
		}

		public BiffString getDisplayName (FormulaIndexParser parser)
		{
			// No field, or a field without a name, gives empty text rather than null.
			BiffString name = field != null ? field.getName () : null;
			return name != null ? name : new BiffString ();
		}

		public BiffString getFormulaText (FormulaIndexParser parser)
		{
			// The text for display uses the group's basic locale and starts with '='.
			BiffString text = format (parser, parser.getGroup ().getBasicLocaleInfo (), true);
			return text != null ? text : new BiffString ();
		}
	}

	/**
	 * The formula of a calculated item.
	 */
	public static final class Item extends Base
	{
		public Item (Formula formula, GroupItem.Array names)
		{
			super (formula, names);
		}

		Item (Item other, CopyContext context)
		{
			super (other, context);
		}

		public GroupItem.Array getGroupItems ()
		{
			return getNames ();
		}

		/**
		 * A calculated item of the cache was removed: the names of this formula that named it
		 * no longer resolve.
		 */
		void removeItem (app.pivot.Item item, FormulaIndexParser parser)
		{
			// Names are matched by identity, so only names that point at this very item object are
			// cut loose.
			for (int i = 0; i < getNameCount (); ++i)
			{
				GroupItem name = getName (i);
				if (name.getItem () == item)
				{
					name.unlink ();
					name.setItem (null);
				}
			}
		}
	}

	/**
	 * The calculated field formulas of a cache.
	 */
	public static class Array extends ObjectList
	{
		public Array ()
		{
			// The list holds Field objects only, which is why get can cast.
			super (Field.class);
		}

		@Override
		protected ContextInstance createInstance (CopyContext context)
		{
			return new Array ();
		}

		public Field get (int index)
		{
			return (Field) getObject (index);
		}

		// Marks the formulas used, so compacting the book keeps what they refer to.
		public void setUsed ()
		{
			// Empty entries of the list are skipped.
			for (int i = 0; i < getSize (); ++i)
				if (get (i) != null)
					get (i).setUsed ();
		}
	}
} // CalcFields
