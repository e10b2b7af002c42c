/*
 * Stores the four corners in the inherited startRow, startCol, endRow and endCol fields, and all
 * tests and edits work on these fields directly. Corners are taken as given, so the sizes, tests
 * and intersect rely on the first corner being the upper left. Copies go through newInstance and
 * copy, which keep the runtime class. Ranges are equal by their corners whatever their class.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;

/**
 * A rectangle of cells on one sheet: first and last row, first and last column, both inclusive.
 * Rows run from 0 to 1073741823 and columns from 0 to 32767, so a range from row 0 to the last
 * row covers whole columns. It is a CellRange without sheets, and a copyable value.
 */
public class CellRange2 extends CellRange implements ContextInstance, CellRefTarget
{
	/** The last row of a sheet. */
	public static final int MAX_ROW = SheetConstants.MAX_ROW;

	/** The last column of a sheet. */
	public static final int MAX_COL = SheetConstants.MAX_COL;

	public CellRange2()
	{
		super(0, 0);
	}

	public CellRange2(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		// The base gets the first corner, and then set writes all four corners.
		super(nRow1, nCol1);
		set(nRow1, nCol1, nRow2, nCol2);
	}

	public CellRange2(CellRange2 src)
	{
		super(0, 0);
		if (src != null)
			copy(src);
	}

	/** The range of the one cell. */
	public CellRange2(CellRef2 ref)
	{
		super(0, 0);
		set(ref.getRow(), ref.getCol(), ref.getRow(), ref.getCol());
	}

	protected CellRange2(CellRange2 src, CopyContext context)
	{
		super(0, 0);
		if (src != null)
			copy(src);
	}

	// ---- corners ----------------------------------------------------------

	public void setRow1(int nRow)
	{
		startRow = nRow;
	}

	public void setCol1(int nCol)
	{
		startCol = nCol;
	}


	public void setRows(int nRow1, int nRow2)
	{
		startRow = nRow1;
		endRow = nRow2;
	}

	public void setCols(int nCol1, int nCol2)
	{
		startCol = nCol1;
		endCol = nCol2;
	}

	/**
	 * Sets the four corners as given; nothing is sorted.
	 */
	public void set(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		// The caller must give the upper-left corner first; otherwise sizes go wrong, for example
		// set(5, 0, 2, 0) makes getNrRows return 2 - 5 + 1 = -2.
		startRow = nRow1;
		startCol = nCol1;
		endRow = nRow2;
		endCol = nCol2;
	}

	/** CellRefTarget: index 0 is the first corner, 1 the second. */
	public void setRow(int index, int nRow)
	{
		if (index == 0)
			startRow = nRow;
		else
			endRow = nRow;
	}

	/** CellRefTarget: index 0 is the first corner, 1 the second. */
	public void setCol(int index, int nCol)
	{
		if (index == 0)
			startCol = nCol;
		else
			endCol = nCol;
	}

	public int getNrRows()
	{
		// Both ends count, so rows 2 to 4 give 3.
		return endRow - startRow + 1;
	}

	public int getNrCols()
	{
		return endCol - startCol + 1;
	}

	/** The range as a bounding rectangle. */
	public CellBounds getBounds()
	{
		return new CellBounds(this);
	}

	// ---- tests ------------------------------------------------------------

	/** The range spans every column of its rows. */
	public boolean isWholeRows()
	{
		// A range that reaches past the sheet edge also counts, since the tests use <= 0 and >=
		// MAX_COL.
		return startCol <= 0 && endCol >= MAX_COL;
	}

	/** The range spans every row of its columns. */
	public boolean isWholeCols()
	{
		return startRow <= 0 && endRow >= MAX_ROW;
	}

	public boolean isSingleCell()
	{
		return startRow == endRow && startCol == endCol;
	}

	public boolean contains(int nRow, int nCol)
	{
		return nRow >= startRow && nRow <= endRow && nCol >= startCol && nCol <= endCol;
	}

	public boolean contains(CellRef2 ref)
	{
		return ref != null && contains(ref.getRow(), ref.getCol());
	}

	public boolean contains(CellRange2 r)
	{
		return r != null && r.startRow >= startRow && r.endRow <= endRow
			&& r.startCol >= startCol && r.endCol <= endCol;
	}

	public boolean intersects(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		// Inclusive on both sides, so rows 0 to 4 and rows 4 to 9 meet on row 4 and intersect.
		return nRow1 <= endRow && nRow2 >= startRow && nCol1 <= endCol && nCol2 >= startCol;
	}

	public boolean intersects(CellRange2 r)
	{
		return r != null && intersects(r.startRow, r.startCol, r.endRow, r.endCol);
	}

	/**
	 * Cuts this range down to its overlap with r. Returns false, leaving this range as it was,
	 * when the two do not overlap.
	 */
	public boolean intersect(CellRange2 r)
	{
		// Example: rows 0 to 4 by columns 0 to 4, cut by rows 3 to 9 by columns 2 to 9, gives rows
		// 3 to 4 by columns 2 to 4.
		if (!intersects(r))
			return false;
		set(Math.max(startRow, r.startRow), Math.max(startCol, r.startCol),
			Math.min(endRow, r.endRow), Math.min(endCol, r.endCol));
		return true;
	}

	/**
	 * Makes this range the bounding box of the two; either may be this range.
	 */
	public void union(CellRange2 r1, CellRange2 r2)
	{
		// With both null, the range is left unchanged.
		if (r1 == null) {
			if (r2 != null) copy(r2);
			return;
		}
		if (r2 == null) {
			copy(r1);
			return;
		}
		set(Math.min(r1.startRow, r2.startRow), Math.min(r1.startCol, r2.startCol),
			Math.max(r1.endRow, r2.endRow), Math.max(r1.endCol, r2.endCol));
	}

	/** Moves the range by the given rows and columns. */
	public void add(int nRows, int nCols)
	{
		startRow += nRows;
		endRow += nRows;
		startCol += nCols;
		endCol += nCols;
	}

	/** Swaps rows and columns. */
	public void transpose()
	{
		// Swaps each corner's row and column, so rows 1 to 2 by columns 5 to 9 become rows 5 to 9
		// by columns 1 to 2.
		int t = startRow; startRow = startCol; startCol = t;
		t = endRow; endRow = endCol; endCol = t;
	}

	public void copy(CellRange2 src)
	{
		startRow = src.startRow;
		startCol = src.startCol;
		endRow = src.endRow;
		endCol = src.endCol;
	}

	public void copy(CopyTarget from, CopyContext context)
	{
		copy((CellRange2) from);
	}

	/** A blank range of the same class, filled by copy. */
	public ContextInstance newInstance(CopyContext context)
	{
		try {
			// Asks the runtime class for its no-argument constructor, so a CellArea or CellRegion
			// copies as its own class; setAccessible lets a non-public constructor be used. A
			// class without such a constructor falls back to a plain CellRange2.
			java.lang.reflect.Constructor<? extends CellRange2> c = getClass().getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}
		catch (ReflectiveOperationException e) {
			return new CellRange2();
		}
	}

	public int compare(CopyTarget other, CopyContext context)
	{
		return compare(other);
	}

	public int compare(CopyTarget other)
	{
		// Any difference, or an object that is not a range, gives 1; there is no ordering, and the
		// classes of the two ranges are not compared.
		if (!(other instanceof CellRange2))
			return 1;
		CellRange2 r = (CellRange2) other;
		return (r.startRow == startRow && r.startCol == startCol && r.endRow == endRow
			&& r.endCol == endCol) ? 0 : 1;
	}

	/** Same corners, whatever the class. */
	public boolean equals(CellRange2 r)
	{
		return r != null && r.startRow == startRow && r.startCol == startCol
			&& r.endRow == endRow && r.endCol == endCol;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof CellRange2) && equals((CellRange2) o);
	}

	@Override
	public int hashCode()
	{
		// Built from the same four corners that equals compares, so equal ranges hash alike across
		// classes.
		return ((startRow * 31 + startCol) * 31 + endRow) * 31 + endCol;
	}

	/**
	 * Clearing leaves the single cell at row 0, column 0, not an empty range, so isSingleCell is
	 * true afterwards.
	 */
	public void clear()
	{
		set(0, 0, 0, 0);
	}

	/** The range in A1 form, as "B2:C3" or "B2" for one cell. */
	@Override
	public String toString()
	{
		app.collation.BiffString r = new app.collation.BiffString();

		CellRefs.formatArea(startRow, startCol, endRow, endCol,
			false, false, false, false, false, r);
		return r.toString();
	}

	/**
	 * A list of ranges. getObjects gives the backing array, whose type is the element class, so a
	 * list of CellArea gives a CellArea[].
	 */
	public static class Array extends ObjectList
	{
		public Array()
		{
			super(CellRange2.class);
		}

		public Array(Class elementClass)
		{
			super(elementClass);
		}

		protected Array(Array src, CopyContext context)
		{
			super(src, context);
		}

		public CellRange2 get(int index)
		{
			return (CellRange2) getObject(index);
		}

		/** The backing array; slots past getSize() are null. */
		public Object[] getObjects()
		{
			// Builds a new array on each call, exactly getSize() long and typed by the element
			// class, so the result for a CellArea list can be cast to CellArea[].
			Object[] a = (Object[]) java.lang.reflect.Array.newInstance(getElementClass(), getSize());

			for (int i = 0; i < a.length; ++i)
				a[i] = getObjectFast(i);
			return a;
		}

		/** The ranges in an array typed as the element class. */
		public Object[] toArray()
		{
			return getObjects();
		}
	}
}
