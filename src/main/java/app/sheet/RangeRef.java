/*
 * Exposes a cell rectangle's inclusive bounds, with row1 and col1 first and row2 and col2 last.
 */
package app.sheet;

/**
 * A rectangle of cells given by its first and last row and column, both inclusive.
 */
public interface RangeRef
{
	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();
}
