/*
 * Turns names into references within a pivot range: the inherited parser reads formula names, and
 * resolve turns a blank-separated list of captions and items into one cell value. Callers set the
 * modes and the source field before use. clear resets the label and item modes, the source field
 * and the last value, so a pooled instance can be reused. resolve splits the text into words and
 * matches each one as a summary caption, a Field[Item] pair or a bare item, then asks the range
 * for the cell.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;

/**
 * The names of a pivot range as its formulas and references use them. As a formula index parser
 * it reads the field and item names of the range's cache in formulas; resolve reads a reference
 * by names to one cell of the range ("Sum of Sales" East Q1). A range keeps a pool of these,
 * linked through getNext and setNext.
 */
public class NameSource extends FormulaIndexParser
{
	private final PivotRangeImpl range;
	/**
	 * Link to the next source in the range's pool.
	 */
	private NameSource next;
	private boolean labelMode;
	private boolean itemMode;
	private PivotField2 sourceField;
	private CellValue value;

	NameSource (PivotRangeImpl range)
	{
		super (range.getCache (), false);
		this.range = range;
	}

	NameSource getNext ()
	{
		return next;
	}

	void setNext (NameSource next)
	{
		this.next = next;
	}

	@Override
	public void clear ()
	{
		super.clear ();
		labelMode = false;
		itemMode = false;
		sourceField = null;
		value = null;
	}

	// Formulas name fields only, as a calculated field's formula does.
	void setFormulaMode (boolean formulaMode)
	{
		setAppend (formulaMode);
	}

	// References may use the captions of the range's fields and summaries.
	void setLabelMode (boolean labelMode)
	{
		this.labelMode = labelMode;
	}

	// References may use item names without their field.
	void setItemMode (boolean itemMode)
	{
		this.itemMode = itemMode;
	}

	/**
	 * The field whose calculated item a formula defines: bare item names are looked up there.
	 */
	void setSourceField (PivotField2 field)
	{
		sourceField = field;
		setRestrictedField (field);
	}

	int getCount ()
	{
		return countItems ();
	}

	/**
	 * The name at index; it tells whether it refers to the field of the calculated item.
	 */
	GroupItem getGroupItem (int index)
	{
		GroupItem name = getItem (index);
		// Flags the name as naming the calculated item's own field; it is always false when no
		// source field is set.
		name.setCalcRef (sourceField != null && name.getCacheField () == sourceField);
		return name;
	}

	/**
	 * Reads name as a reference to one cell of the range: names of items (as Field[Item] or,
	 * in item mode, bare), and the caption of a summary in label mode, separated by blanks and
	 * quoted with ' when needed. Returns false when a name is unknown; getValue is then null, as
	 * it is for a cell the range does not show.
	 */
	boolean resolve (BiffString name)
	{
		// Cleared first so a failed or partial read never leaves the previous cell's value behind.
		value = null;
		String[] words = split (name.toString ());
		if (words == null)
			return false;

		FieldRef.Array fields = new FieldRef.Array ();
		PivotItem.Array items = new PivotItem.Array ();
		PivotSummaryItem summary = null;
		DataFieldList data = range.getDataArea ();

		for (int w = 0; w < words.length; ++w)
		{
			String word = words[w];
			// Only the first word matching a caption becomes the summary; once one is found, later
			// words are read as items even if they match a caption too.
			if (labelMode && summary == null)
			{
				int index = data.indexOfName (new BiffString (unquote (word)));
				if (index >= 0)
				{
					summary = data.getSummary (index);
					continue;
				}
			}
			int open = word.indexOf ('[');
			// open > 0 demands a field name before the bracket; e.g. Region[East] gives field
			// Region and item East, and either part may be quoted.
			if (open > 0 && word.endsWith ("]"))
			{
				PivotField field = range.findFieldByName (unquote (word.substring (0, open)));
				PivotItem item = field != null ?
					findItem (field, unquote (word.substring (open + 1, word.length () - 1))) : null;
				if (item == null)
					return false;
				fields.add (field);
				items.add (item);
				continue;
			}
			// A word that is neither a caption nor Field[Item] is accepted only in item mode, and
			// only when exactly one placed field has that item.
			if (!itemMode || !addBareItem (unquote (word), fields, items))
				return false;
		}

		CellValue found = range.findCellValue (summary, fields, items);
		// An error cell counts as not shown, so getValue stays null even though every name was
		// known and true is returned.
		value = found != null && !found.isError () ? found : null;
		return true;
	}

	// The value resolve found; null for a cell that is not shown.
	CellValue getValue ()
	{
		return value;
	}

	/**
	 * Adds the item named text of the one placed field that has it; false when no field or more
	 * than one has it.
	 */
	private boolean addBareItem (String text, FieldRef.Array fields, PivotItem.Array items)
	{
		PivotField found = null;
		PivotItem foundItem = null;
		// Scans the fields of the item zones, skipping any field with no layout and any laid out
		// in the data area.
		for (int i = 0, n = range.getItemZoneCount (); i < n; ++i)
		{
			PivotField field = (PivotField) range.getFieldAt (i);
			if (field.getLayout () == null || field.getLayout () == range.getDataArea ())
				continue;
			PivotItem item = findItem (field, text);
			if (item == null)
				continue;
			// A second field with the same item name makes the bare name ambiguous, so it is
			// refused rather than guessed.
			if (found != null)
				return false;
			found = field;
			foundItem = item;
		}
		if (found == null)
			return false;
		fields.add (found);
		items.add (foundItem);
		return true;
	}

	private static PivotItem findItem (PivotField field, String text)
	{
		int index = field.findItemIndex (new BiffString (text));
		return index >= 0 ? field.getItem (index) : null;
	}

	private static String unquote (String word)
	{
		// Strips the outer quotes and turns each doubled quote into one; e.g. 'A''s' becomes A's.
		if (word.length () >= 2 && word.charAt (0) == '\'' && word.charAt (word.length () - 1) == '\'')
			return word.substring (1, word.length () - 1).replace ("''", "'");
		return word;
	}

	/**
	 * The words of text: runs of non-blanks, where ' quotes blanks and brackets enclose them.
	 * Null for an unclosed quote or bracket.
	 */
	private static String[] split (String text)
	{
		java.util.ArrayList words = new java.util.ArrayList ();
		StringBuilder word = new StringBuilder ();
		boolean quoted = false;
		int brackets = 0;
		for (int i = 0; i < text.length (); ++i)
		{
			char c = text.charAt (i);
			// A quote toggles quoting, so a doubled quote inside a quoted word closes and reopens
			// it and stays part of the word.
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && c == '[')
				brackets++;
			else if (!quoted && c == ']')
				brackets--;
			// A blank splits words only outside quotes and brackets; e.g. Region[North East] 'Q 1'
			// gives two words.
			if (c == ' ' && !quoted && brackets == 0)
			{
				if (word.length () > 0)
					words.add (word.toString ());
				word.setLength (0);
				continue;
			}
			word.append (c);
		}
		// Quotes or brackets left unbalanced at the end make the whole name unreadable.
		if (quoted || brackets != 0)
			return null;
		if (word.length () > 0)
			words.add (word.toString ());
		return (String[]) words.toArray (new String[words.size ()]);
	}
} // NameSource
