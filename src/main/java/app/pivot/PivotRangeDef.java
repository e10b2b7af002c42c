/*
 * PivotLocation implements this interface. A view reads and adjusts the source cells and the start
 * cell, then hands the definition to applyPivotRangeDef of PivotRangeModel.
 */
package app.pivot;

import app.sheet.CellRange2;

/**
 * The definition of a pivot table to create or change, as a view hands it to the book model:
 * the cells its data comes from and the cell it starts at.
 */
public interface PivotRangeDef
{
	/**
	 * Whether the definition stands for a pivot table that exists already.
	 */
	public boolean isExisting ();

	/**
	 * The cells of the source sheet the data comes from, or null.
	 */
	public CellRange2 getSourceRange ();

	public void setSourceRange (CellRange2 range);

	/**
	 * The top left cell of the table, -1 when a new sheet is to take it.
	 */
	public int getLocationRow ();

	public int getLocationColumn ();

	/**
	 * Sets the top left cell; a negative row stands for a new sheet, as getLocationRow describes.
	 */
	public void setLocation (int row, int column);
} // PivotRangeDef
