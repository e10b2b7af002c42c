/*
 * Read-only corner accessors through which API callers see a SheetGroup via its RangeApi handle.
 */
package app.sheet;

/**
 * A range over a group of sheets as the API sees it (SheetGroup.getRangeAPI, SheetGroup.fromAPI):
 * its bounds are those of its first area.
 */
public interface SheetGroupHandle
{
	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();
}
