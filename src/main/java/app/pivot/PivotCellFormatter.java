/*
 * Decides, cell by cell, whether a pivot data cell needs a value format from its summary, and
 * makes or reuses a workbook format for it. getFormat asks summaryFormat which summary the cell
 * shows, then joins that summary's value format with the cell's own or the default format. begin
 * and end clear the cache, so no format is reused across renderings.
 */
package app.pivot;

import app.collation.ValueFormat;
import app.sheet.FormatAttributes;
import app.sheet.Workbook;

import java.util.HashMap;

/**
 * Gives the cells of a pivot range their format while the range renders: a data cell takes the
 * value format of the summary it shows over the format the cell has. The formats made are kept
 * between begin and end, one for each pair of cell format and value format.
 */
public class PivotCellFormatter
{
	private final PivotRangeImpl range;
	private final HashMap formats = new HashMap ();

	public PivotCellFormatter (PivotRangeImpl range)
	{
		this.range = range;
	}

	/**
	 * Starts a rendering: the formats of the last one are dropped. Whether the range merges the
	 * cells of its item labels (mergeItems) changes no format.
	 */
	public void begin (boolean mergeItems)
	{
		formats.clear ();
	}

	public void end ()
	{
		formats.clear ();
	}

	/**
	 * The format of the data cell at row, col: the cell's format with the value format of its
	 * summary; null when the cell keeps its format.
	 */
	public FormatAttributes getFormat (int row, int col)
	{
		ValueFormat valueFormat = summaryFormat (row, col);
		if (valueFormat == null)
			return null;

		Workbook book = range.getBook ();
		FormatAttributes base = range.getSheet ().getCellFormat (row, col);
		if (base == null)
			base = book.getDefaultFormat ();
		// A cell that already has this value format needs no new format.
		if (base.m_valueFormat == valueFormat)
			return base;

		// A list of the two compares them element by element, so equal pairs share one cached
		// format.
		Object key = java.util.Arrays.asList (new Object[] { base, valueFormat });
		FormatAttributes format = (FormatAttributes) formats.get (key);
		if (format == null)
		{
			// Cloned so that the cell's own format is left unchanged.
			FormatAttributes copy = (FormatAttributes) base.clone (book.getNullCopyInfo ());
			copy.m_valueFormat = valueFormat;
			format = book.newFormat (copy);
			formats.put (key, format);
		}
		return format;
	}

	/**
	 * The value format of the summary a data cell shows: the summary named by the line that
	 * carries the data field, or the only summary.
	 */
	private ValueFormat summaryFormat (int row, int col)
	{
		DataFieldList data = range.getDataArea ();
		int count = data.getValueCount ();
		if (count == 0)
			return null;
		int index = 0;
		if (count > 1)
		{
			AxisFieldList axis = range.isDataOnRows () ? range.getRowArea () : range.getColumnArea ();
			int line = axis.lineIndexAt (row, col);
			// Example: with three summaries, a line whose data field index is 1 gives summary 1; a
			// cell on no line gives -1 and keeps its format.
			index = line >= 0 ? axis.lineAt (line).getDataFieldIndex () : -1;
			if (index < 0 || index >= count)
				return null;
		}
		PivotSummaryItem summary = data.getSummary (index);
		return summary != null ? summary.getFormatString () : null;
	}
} // PivotCellFormatter
