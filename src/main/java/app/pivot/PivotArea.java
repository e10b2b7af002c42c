/*
 * Describes a pivot area through getters and setters over its type, field, axis, flags, offset and
 * references. Impl stores every setting except the references in plain fields and leaves
 * getReferenceCount, addReference and getReference to its subclasses. A caller such as the page
 * area's format rules creates an area, sets its axis, field and position, then hands it on.
 */
package app.pivot;

import app.sheet.CellRange2;

/**
 * A region of a pivot table as the file formats describe it (a pivot area): its type, the field
 * and axis it is on, whether it takes data, labels or grand totals, and the references that pick
 * items of fields. Types 0 to 6 are none, normal, data, all, origin, button and top right.
 */
public interface PivotArea
{
	public void setField (int field);

	public int getField ();

	public void setFieldPosition (int position);

	public int getFieldPosition ();

	public void setType (int type);

	public int getType ();

	public void setIsDataOnly (boolean dataOnly);

	public boolean isDataOnly ();

	public void setIsLabelOnly (boolean labelOnly);

	public boolean isLabelOnly ();

	public void setIsRowGrandTotal (boolean grandTotal);

	public boolean isRowGrandTotal ();

	public void setIsColumnGrandTotal (boolean grandTotal);

	public boolean isColumnGrandTotal ();

	// The references give indexes of cache items rather than of the table's items.
	public void setIsCacheIndex (boolean cacheIndex);

	public boolean isCacheIndex ();

	public void setIsOutline (boolean outline);

	public boolean isOutline ();

	// The offset of the area within the cells a reference picks.
	public void setOffset (CellRange2 offset);

	public CellRange2 getOffset ();

	public void setCollapsedLevelsAreSubtotals (boolean subtotals);

	public boolean collapsedLevelsAreSubtotals ();

	// 0 none, 1 rows, 2 columns, 4 pages, 8 values.
	public void setAxis (int axis);

	public int getAxis ();

	public int getReferenceCount ();

	/**
	 * Adds a reference to the items of field (-2 for the data field); selected marks the items as
	 * selected.
	 */
	public PivotReference addReference (int field, boolean selected);

	public PivotReference getReference (int index);

	/**
	 * An area that keeps its own settings; kinds decide where the references go.
	 */
	public abstract static class Impl implements PivotArea
	{
		/**
		 * Starts at -1, before any field is set.
		 */
		private int field = -1;
		private int fieldPosition;
		/**
		 * An area starts as normal (type 1), data only and in outline form; every other setting
		 * starts false, 0 or null.
		 */
		private int type = 1;
		private boolean dataOnly = true;
		private boolean labelOnly;
		private boolean rowGrandTotal;
		private boolean columnGrandTotal;
		private boolean cacheIndex;
		private boolean outline = true;
		/**
		 * Null until set; the object passed in is kept and returned, not copied, so later changes
		 * to it show through.
		 */
		private CellRange2 offset;
		private boolean collapsedLevelsAreSubtotals;
		/**
		 * Starts at 0, meaning no axis.
		 */
		private int axis;

		public void setField (int field)
		{
			// Stored as given, with no range check.
			this.field = field;
		}

		public int getField ()
		{
			return field;
		}

		public void setFieldPosition (int position)
		{
			fieldPosition = position;
		}

		public int getFieldPosition ()
		{
			return fieldPosition;
		}

		public void setType (int type)
		{
			// Any value is kept, including ones outside 0 to 6.
			this.type = type;
		}

		public int getType ()
		{
			return type;
		}

		public void setIsDataOnly (boolean dataOnly)
		{
			this.dataOnly = dataOnly;
		}

		public boolean isDataOnly ()
		{
			return dataOnly;
		}

		public void setIsLabelOnly (boolean labelOnly)
		{
			this.labelOnly = labelOnly;
		}

		public boolean isLabelOnly ()
		{
			return labelOnly;
		}

		public void setIsRowGrandTotal (boolean grandTotal)
		{
			rowGrandTotal = grandTotal;
		}

		public boolean isRowGrandTotal ()
		{
			return rowGrandTotal;
		}

		public void setIsColumnGrandTotal (boolean grandTotal)
		{
			columnGrandTotal = grandTotal;
		}

		public boolean isColumnGrandTotal ()
		{
			return columnGrandTotal;
		}

		public void setIsCacheIndex (boolean cacheIndex)
		{
			this.cacheIndex = cacheIndex;
		}

		public boolean isCacheIndex ()
		{
			return cacheIndex;
		}

		public void setIsOutline (boolean outline)
		{
			this.outline = outline;
		}

		public boolean isOutline ()
		{
			return outline;
		}

		public void setOffset (CellRange2 offset)
		{
			this.offset = offset;
		}

		public CellRange2 getOffset ()
		{
			return offset;
		}

		public void setCollapsedLevelsAreSubtotals (boolean subtotals)
		{
			collapsedLevelsAreSubtotals = subtotals;
		}

		public boolean collapsedLevelsAreSubtotals ()
		{
			return collapsedLevelsAreSubtotals;
		}

		public void setAxis (int axis)
		{
			// Stored as given; values other than 0, 1, 2, 4 and 8 are not refused.
			this.axis = axis;
		}

		public int getAxis ()
		{
			return axis;
		}
	}
} // PivotArea
