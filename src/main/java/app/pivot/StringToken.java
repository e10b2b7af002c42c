/*
 * Exposes a pivot table selection: its table, its cell range and whether it selects cells rather
 * than fields.
 */
package app.pivot;

import app.sheet.SheetRangeHandle;

/**
 * Public view of a selection within a pivot table: the table and the cells selected.
 */
public interface StringToken
{
	public PivotTable getPivotTable ();

	public SheetRangeHandle getRange ();

	// The selection is of cells rather than of whole fields.
	public boolean isCellBased ();
} // StringToken
