/*
 * Turns a format rule into the sheet areas of its pivot range, from the range's current layout.
 * build handles the whole range and origin rule types directly. Otherwise pickLines marks, per
 * line offset of the row and column areas, whether the line is picked. build then adds runs of
 * crossing data cells and the label cells beside picked lines. The line arrays persist between
 * calls and are reused when the extent matches, and reset drops them.
 */
package app.pivot;

import app.sheet.CellRange2;
import app.sheet.SheetGroup;

/**
 * Works out the cells of a pivot range that a format rule reaches, from the range's current
 * layout: the data cells where the row and column lines it picks cross, and their labels unless
 * the rule takes data only. A rule of the whole range takes all its cells.
 */
public class FormatRuleBuilder
{
	/**
	 * Reused by pickLines when an area's extent has not changed; every entry is rewritten on each
	 * build.
	 */
	private boolean[] rowLines = new boolean[0];
	private boolean[] columnLines = new boolean[0];

	public FormatRuleBuilder ()
	{
	}

	// Forgets the lines picked for the last rule.
	public void reset ()
	{
		rowLines = new boolean[0];
		columnLines = new boolean[0];
	}

	/**
	 * Adds the cells rule reaches to cells, as areas of the range's sheet.
	 */
	public void build (FormatRule rule, SheetGroup cells)
	{
		PivotRangeImpl range = rule.getRange ();
		// Rules of a cache reach no sheet cells.
		if (range == null || rule.isCacheBased ())
			return;

		CellRange2 bounds = range.getBounds ();
		switch (rule.getType ())
		{
			case FormatRule.eNone:
				return;
			case FormatRule.eAll:
				// The whole rule takes the range's selection range, not its bounds.
				CellRange2 all = range.getSelectionRange ();
				cells.add (all.getRow1 (), all.getCol1 (), all.getRow2 (), all.getCol2 ());
				return;
			case 4:
				// The origin: the cells above the column labels and left of the row labels.
				if (range.getDataRow () > bounds.getRow1 () && range.getDataCol () > bounds.getCol1 ())
					cells.add (bounds.getRow1 (), bounds.getCol1 (), range.getDataRow () - 1,
						range.getDataCol () - 1);
				return;
			default:
				break;
		}

		AxisFieldList rows = range.getRowArea ();
		AxisFieldList columns = range.getColumnArea ();
		rowLines = pickLines (rule, rows, rowLines);
		columnLines = pickLines (rule, columns, columnLines);

		int dataRow = range.getDataRow ();
		int dataCol = range.getDataCol ();

		// Data cells: runs of picked rows across each picked column.
		if (!rule.isNoData ())
		{
			// Picked rows are grouped into runs and crossed with runs of picked columns. With rows
			// T T F T and columns T T, this adds (dataRow, dataCol)–(dataRow+1, dataCol+1) and
			// (dataRow+3, dataCol)–(dataRow+3, dataCol+1).
			for (int r = 0; r < rowLines.length; )
			{
				if (!rowLines[r])
				{
					r++;
					continue;
				}
				int end = r;
				while (end + 1 < rowLines.length && rowLines[end + 1])
					end++;
				for (int c = 0; c < columnLines.length; )
				{
					if (!columnLines[c])
					{
						c++;
						continue;
					}
					int cEnd = c;
					while (cEnd + 1 < columnLines.length && columnLines[cEnd + 1])
						cEnd++;
					cells.add (dataRow + r, dataCol + c, dataRow + end, dataCol + cEnd);
					c = cEnd + 1;
				}
				r = end + 1;
			}
		}

		// Labels: the row labels left of the picked rows, the column labels above the picked
		// columns.
		if (!rule.isNoHeader ())
		{
			boolean allRows = isAll (rowLines), allColumns = isAll (columnLines);
			// Row labels are skipped only when every row is picked but not every column, so that
			// rule takes column labels alone; the column labels follow the mirror condition.
			if (dataCol > bounds.getCol1 () && (!allRows || allColumns))
				for (int r = 0; r < rowLines.length; ++r)
					if (rowLines[r])
						cells.add (dataRow + r, bounds.getCol1 (), dataRow + r, dataCol - 1);
			// Column labels run from the header row down to the row just above the data, one
			// column per picked line.
			if (dataRow > range.getHeaderRow () && (!allColumns || allRows))
				for (int c = 0; c < columnLines.length; ++c)
					if (columnLines[c])
						cells.add (range.getHeaderRow (), dataCol + c, dataRow - 1, dataCol + c);
		}
	}

	private static boolean isAll (boolean[] lines)
	{
		for (int i = 0; i < lines.length; ++i)
			if (!lines[i])
				return false;
		return true;
	}

	/**
	 * For each offset of area from the first data cell, whether the line shown there is picked:
	 * its items at the positions of the fields the rule filters are among the filter's items.
	 * A rule of the area's grand total picks that line alone.
	 */
	private static boolean[] pickLines (FormatRule rule, AxisFieldList area, boolean[] lines)
	{
		int extent = area.getLineExtent ();
		if (lines.length != extent)
			lines = new boolean[extent];
		// Axis type 1 reads the row grand total flag; any other type reads the column grand total
		// flag.
		boolean grandTotal = area.getAxisType () == 1 ? rule.isRowGrandTotal () : rule.isColumnGrandTotal ();
		PivotRangeImpl range = rule.getRange ();

		for (int offset = 0; offset < extent; ++offset)
		{
			int index = area.lineIndexOfOffset (offset);
			LineItem line = index >= 0 ? area.lineAt (index) : null;
			// A rule of the grand total picks the grand total line only; others never pick it.
			boolean picked = line != null && line.isGrandTotal () == grandTotal;
			for (int f = 0; picked && f < rule.getFilterCount (); ++f)
			{
				ItemFilter filter = rule.getFilter (f);
				AbstractPivotField field = filter.getAbstractField ();
				// Filters on fields of another area, or not on a FieldRef, leave this line's pick
				// unchanged.
				if (!(field instanceof FieldRef) || ((FieldRef) field).getLayout () != area)
					continue;
				int position = ((FieldRef) field).getPosition ();
				if (((FieldRef) field).isDataField ())
				{
					// The line's data field index chooses the summary the filter must contain; a
					// negative index fails the line.
					int dataIndex = line.getDataFieldIndex ();
					PivotSummaryItem summary = dataIndex >= 0 ?
						range.getDataArea ().getSummary (dataIndex) : null;
					picked = summary != null && filter.contains (summary);
				}
				else
				{
					Object item = line.itemAt (position);
					picked = item instanceof PivotItem && filter.contains ((PivotItem) item);
				}
			}
			lines[offset] = picked;
		}
		return lines;
	}
} // FormatRuleBuilder
