/*
 * A selection finds the pivot range that holds the first area of its first sheet. If that range
 * contains the selection's first cell, the selection selects fields; otherwise it is cell based. A
 * FieldIterator, bound to the selection, looks up the area of the range at the selection's first
 * cell the first time it is needed. It keeps a line cursor that runs from the line at the first
 * selected cell to the line at the last. The inner API class is the StringToken handle for the
 * selection, and fromAPI maps that handle back to its owner.
 */
package app.pivot;

import app.collation.EngineContext;
import app.sheet.DrawingContext;
import app.sheet.SheetGroup;
import app.sheet.SheetRangeHandle;

/**
 * A selection of cells seen from the pivot range it lies in. It is cell based when it selects
 * cells of the range; otherwise it selects whole fields, which its field iterator walks. A
 * controlling selection sets the view's selection when applied.
 */
public class PivotSelection
{
	/**
	 * May be null; then no range is found and the selection counts as cell based.
	 */
	private final SheetGroup range;
	private final PivotRangeImpl pivotRange;
	private final boolean cellBased;
	private final boolean controlling;
	/**
	 * Not serialized; getAPI makes it again when it is first needed.
	 */
	private transient API api;

	/**
	 * The selection of range: cell based unless it covers whole field labels of the pivot range
	 * its first cell lies in.
	 */
	public PivotSelection (SheetGroup range)
	{
		this (range, true);
	}

	public PivotSelection (SheetGroup range, boolean controlling)
	{
		this.range = range;
		this.controlling = controlling;
		PivotRangeImpl found = null;
		// A group with no sheets or no areas finds no pivot range.
		if (range != null && range.getSheetCount () > 0 && range.getAreaCount () > 0)
		{
			DrawingContext sheet = range.getSheet (0);
			found = sheet.getPivotRange (range.getAreaConst (0));
		}
		pivotRange = found;
		// The selection is field based only when a range was found and it contains the first cell.
		// With a null range the check stops at found == null, before range is used.
		cellBased = found == null || !found.containsCell (range.getRow1 (), range.getCol1 ());
	}

	public static PivotSelection fromAPI (StringToken api)
	{
		// A handle not made by getAPI fails the cast with a ClassCastException.
		return api != null ? ((API) api).getOwner () : null;
	}

	public StringToken getAPI ()
	{
		// One handle per selection, so repeated calls return the same object and fromAPI finds
		// this selection again.
		if (api == null)
			api = new API ();
		return api;
	}

	// The cells selected.
	public SheetGroup getSSRange ()
	{
		return range;
	}

	public PivotRangeImpl getPivotRange ()
	{
		return pivotRange;
	}

	public boolean isCellBased ()
	{
		return cellBased;
	}

	public boolean isControlling ()
	{
		return controlling;
	}

	/**
	 * An iterator over the fields of the area the selection starts in.
	 */
	public PivotFieldIterator getFieldIterator ()
	{
		FieldIterator iterator = new FieldIterator (range.getGroup ());
		// The iterator reads the selected cells through the bound selection, so this binding must
		// come before any area lookup.
		iterator.bindSheet (this);
		return iterator;
	}

	/**
	 * Walks the fields of the area holding the first selected cell and the lines of that area
	 * the selection crosses.
	 */
	private static final class FieldIterator extends PivotFieldIterator
	{
		/**
		 * Filled on the first area() call that finds a range, together with the four corners. row2
		 * and col2 are the end of the first area only.
		 */
		private Separator area;
		private int row1, col1, row2, col2;
		/**
		 * -1 until start runs, and it stays -1 when the area has no lines.
		 */
		private int line = -1;
		private int lastLine = -1;

		FieldIterator (EngineContext context)
		{
			super (context);
		}

		private Separator area ()
		{
			// While getRange() is null, nothing is cached, so a later call tries again.
			if (area == null && getRange () != null)
			{
				SheetGroup cells = getSheet ().getSSRange ();
				row1 = cells.getRow1 ();
				col1 = cells.getCol1 ();
				row2 = cells.getAreaConst (0).getRow2 ();
				col2 = cells.getAreaConst (0).getCol2 ();
				area = getRange ().findArea (row1, col1);
			}
			return area;
		}

		private AxisFieldList axis ()
		{
			// Only axis areas have lines; for any other area the line cursor stays at -1.
			return area () instanceof AxisFieldList ? (AxisFieldList) area : null;
		}

		void start ()
		{
			AxisFieldList axis = axis ();
			line = axis != null ? axis.lineIndexAt (row1, col1) : -1;
			lastLine = axis != null ? axis.lineIndexAt (row2, col2) : -1;
		}

		boolean next ()
		{
			if (line < 0 || line >= lastLine)
				return false;
			line++;
			return true;
		}

		int getFieldIndex (FieldRef ref)
		{
			Separator area = area ();
			if (area == null)
				return -1;
			// Fields are matched by identity from the last one back; -1 means the field is not in
			// the area.
			for (int i = area.getFieldCount2 (); --i >= 0; )
				if (area.getField2 (i) == ref)
					return i;
			return -1;
		}

		Separator getPivotArea ()
		{
			return area ();
		}

		// The selection starts on a label of the range rather than on a value.
		boolean isFieldTitles ()
		{
			return area () != null && getRange ().containsCell (row1, col1);
		}

		LineItem getLineItem ()
		{
			AxisFieldList axis = axis ();
			return axis != null && line >= 0 ? axis.lineAt (line) : null;
		}

		int getLineItemIndex ()
		{
			return line;
		}

		int getFieldCount ()
		{
			return area () != null ? area.getFieldCount2 () : 0;
		}

		int getDataFieldIndex ()
		{
			return getRange () != null ? getFieldIndex (getRange ().getDataField ()) : -1;
		}

		/**
		 * The item of the current line at position: a pivot item, or the settings of the summary
		 * the data field shows there.
		 */
		DataItem getItem (int position)
		{
			FieldRef field = getField (position);
			if (field == null)
				return null;
			// The data field yields its own summary item rather than an item of the line.
			if (field.isDataField ())
				return field.createDataItem ();
			LineItem current = getLineItem ();
			// A position past the line's items gives null.
			Object item = current != null && position < current.getItemCount () ?
				current.itemAt (position) : null;
			return item instanceof DataItem ? (DataItem) item : null;
		}

		FieldRef getField (int position)
		{
			Separator area = area ();
			return area != null ? area.getField2 (position) : null;
		}

		// 1 for a total line, 0 for a line of items, -1 without a line.
		short getItemType ()
		{
			LineItem current = getLineItem ();
			return current == null ? -1 : (short) (current.isTotal () ? 1 : 0);
		}

		int getFirstSelectedFieldIndex ()
		{
			int index = area () != null ? getFieldIndex (getRange ().findField (row1, col1)) : -1;
			// When the first corner lies on no field of the area, the first field is used.
			return index >= 0 ? index : 0;
		}

		int getLastSelectedFieldIndex ()
		{
			int index = area () != null ? getFieldIndex (getRange ().findField (row2, col2)) : -1;
			// Falls back to the last field. Without an area getFieldCount is 0, so the result is
			// -1.
			return index >= 0 ? index : getFieldCount () - 1;
		}

		int getMaxViewIndex ()
		{
			AxisFieldList axis = axis ();
			// The index of the last line, or -1 when there is no axis.
			return axis != null ? axis.getLineCount () - 1 : -1;
		}
	}

	/**
	 * The public view of the selection.
	 */
	private final class API implements StringToken
	{
		PivotSelection getOwner ()
		{
			return PivotSelection.this;
		}

		public PivotTable getPivotTable ()
		{
			// Null when the selection lies outside every pivot range.
			return pivotRange != null ? pivotRange.getAPI () : null;
		}

		public SheetRangeHandle getRange ()
		{
			return range.getRangeAPI ();
		}

		public boolean isCellBased ()
		{
			return cellBased;
		}
	}
} // PivotSelection
