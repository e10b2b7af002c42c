/*
 * Receives a table of source data pushed in a fixed order: one start call, then for each row a
 * startRow followed by put calls by field, then done. Before pushing, the producer can use the
 * wants and requires queries to decide whether to pass row labels, column names and number
 * formats, and so which start and startRow forms to call.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.ValueFormat;

/**
 * Takes a table of source data row by row, as a range or a query hands it over: the columns
 * first, then each row's values by column, then done.
 */
public interface CacheWriter
{
	/** Starts a table whose columns have these names and, if not null, number formats. */
	public void start(BiffString[] names, ValueFormat[] formats);

	/** Starts a table of colCount columns without names. */
	public void start(int colCount);

	/** Starts a row with its label. */
	public void startRow(BiffString label);

	public void startRow();

	/** Ends the table; emptyCachedAsNaN stores the empty values as not-a-number. */
	public void done(boolean emptyCachedAsNaN);

	public void putBoolean(int field, boolean value);

	public void putDateTime(int field, double value);

	public void putDouble(int field, double value);

	public void putError(int field, int value);

	public void putText(int field, BiffString value);

	/**
	 * Marks a field with no value; the flag given to done decides how such values are stored.
	 */
	public void putEmpty(int field);

	/** Whether the rows should come with their labels. */
	public boolean wantsRowLabels();

	/** Whether the columns should come with their names. */
	public boolean wantsColLabels();

	/** Whether the table cannot be taken without its column names. */
	public boolean requiresLabels();

	/** Whether the column number formats should be handed over. */
	public boolean wantsValueFormats();
}
