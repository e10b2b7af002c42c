/*
 * Read-only view of a pivot cache definition, which file writers query for its index, record
 * count, source kind, source range or name, and refresh state. It declares no shared state and
 * needs no call order.
 */
package app.pivot;

import app.sheet.CellRange2;
import app.sheet.DefinedName;

/**
 * The definition of a pivot cache as the file writers read it: its index, records, source and
 * refresh state.
 */
public interface PivotCacheDefinition
{
	public int getIndex ();

	public int getRecordCount ();

	// 0 for a range of a sheet, 3 for external data.
	public int getSourceType ();

	public String getRefreshedBy ();

	public double getRefreshedDate ();

	public int getRefreshedVersion ();

	public int minRefreshableVersion ();

	// The source range of a sheet source.
	public CellRange2 getRef ();

	// The defined name of a sheet source given by name, or null.
	public DefinedName getDefinedName ();

	// The sheet of a sheet source.
	public String getSheet ();

	public String getConnectionID ();
} // PivotCacheDefinition
