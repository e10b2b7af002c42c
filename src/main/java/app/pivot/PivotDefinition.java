/*
 * Lets callers read and change a pivot table's layout settings through plain getters and setters,
 * without touching the table itself.
 */
package app.pivot;

/**
 * The definition of a pivot table as its public view hands it out and takes it back: name,
 * place, grand totals, where the data field goes, captions and the area of each field. Changes
 * take effect when the definition is applied to the table.
 */
public interface PivotDefinition
{
	public String getName ();

	public void setName (String name);

	// The top left cell of the table.
	public int getRow ();

	public int getColumn ();

	/**
	 * Sets both values that getRow and getColumn return.
	 */
	public void setLocation (int row, int column);

	public boolean hasRowGrandTotals ();

	public void setRowGrandTotals (boolean grandTotals);

	public boolean hasColumnGrandTotals ();

	public void setColumnGrandTotals (boolean grandTotals);

	public boolean isDataOnRows ();

	public void setDataOnRows (boolean dataOnRows);

	public String getErrorCaption ();

	public void setErrorCaption (String caption);

	public String getMissingCaption ();

	public void setMissingCaption (String caption);

	/**
	 * Fields are addressed by index in getFieldArea and setFieldArea.
	 */
	public int getFieldCount ();

	/**
	 * The area of a field: 0 none, 1 rows, 2 columns, 3 pages.
	 */
	public int getFieldArea (int field);

	/**
	 * area uses the same codes that getFieldArea returns.
	 */
	public void setFieldArea (int field, int area);
} // PivotDefinition
