/*
 * Lets one parser fill either a single cell reference or both corners of a range.
 */
package app.sheet;

/**
 * Something a cell reference parser writes into: the row and the column of corner index (0 for
 * the first corner, 1 for the second).
 */
public interface CellRefTarget
{
	void setRow(int index, int nRow);

	void setCol(int index, int nCol);
}
