/*
 * Shared sheet limits: 1073741823 is 2^30 − 1 and 32767 is 2^15 − 1.
 */
package app.sheet;

/**
 * The limits of a sheet: the last row and the last column, both zero-based.
 */
public interface SheetConstants
{
	int MAX_ROW = 1073741823;

	int MAX_COL = 32767;
}
