/*
 * Read-only access to a selection's areas by index, from 0 up to getAreaCount minus one.
 */
package app.sheet;

/**
 * The selection of a sheet view as areas of cells.
 */
public interface SelectionModel
{
	int getAreaCount();

	/** The area at an index below getAreaCount; it must not be changed. */
	CellArea getAreaConst(int index);
}
