/*
 * Builds and keeps the series of a range graph from cell references. setLinkRange resolves a
 * formula to a sheet and areas through getRegion, merges their rows and columns into one sorted
 * grid, and hands it to makeLinearSeries or makeGridSeries. Those write each series target as a
 * formula through cellsToFormula. parseSelection feeds setLinkRange from a sheet selection,
 * widening a single cell with getCurrentRegion. m_link and m_bSeriesInRows record how the series
 * were made; subclasses clear m_link through dropLinkRange when they edit a series alone, and
 * every change ends with invalidateValues.
 */
package app.sheet;

import java.util.ArrayList;
import java.util.TreeSet;

import chart2.ChartImpl;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

/**
 * The data of a range graph: series linked to cells of the book, made from one link range by
 * rows or by columns, or set one by one by their formulas.
 * <p>
 * A link range of several rows and columns gives a series for each column (or row): its first
 * cell is the series name, the first column (or row) holds the categories. A link range of one
 * row or column is read along: its first cell names a series and each text cell after it starts
 * the next, the cells between being the values of the series.
 */
public abstract class RangeData extends ChartDataSource
{
	/** The link range the series were made from; it has no formula once a series is set alone. */
	final CalcData m_link;
	/**
	 * Written by setLinkRange, setDefaults and copy; dropLinkRange leaves it as it was.
	 */
	boolean m_bSeriesInRows;

	protected RangeData(ChartObject chart)
	{
		super(chart);
		// TARGET_NONE ties this formula to no series target; collectFormulas still reports it,
		// ahead of the series formulas.
		m_link = new CalcData(this, TARGET_NONE);
	}

	public int getType()
	{
		return 0;
	}

	public boolean isSeriesInRows()
	{
		return m_bSeriesInRows;
	}

	/** The link range without '=', in the file form or the user's; null without one. */
	public String getLinkRange(boolean bFile)
	{
		return m_link.getText(bFile);
	}

	/** The series no longer follow one link range. */
	void dropLinkRange()
	{
		m_link.clear();
	}

	/**
	 * Makes the series from the cells of the link range, by rows or by columns, in place of the
	 * series the chart had.
	 */
	void setLinkRange(FormulaRef link, boolean bSeriesInRows) throws FormulaException
	{
		RegionRef region = getRegion(link);
		if (region == null)
			throw new FormulaException(FormulaException.eIllegalRange);
		// A formula without its own sheet refers to the chart's sheet, which also sets how far
		// whole rows and columns reach.
		DrawingContext sheet = region.getSheet() != null ? region.getSheet() : getSheet();

		// the rows and columns of the areas make one grid, as the areas of a selection do
		TreeSet rowSet = new TreeSet(), colSet = new TreeSet();
		CellRange2 area = new CellRange2();
		for (int i = 0; i < region.getAreaCount(); i++) {
			// An area getArea cannot fill is skipped rather than failing the whole link.
			if (!region.getArea(i, area))
				continue;
			int r2 = area.getRow2(), c2 = area.getCol2();
			// Whole columns end at the last existing row and whole rows at the last column any of
			// their rows has room for, never before the area starts: on a sheet of 5 rows, whole
			// column B gives rows 0 to 4.
			if (r2 == SheetConstants.MAX_ROW)
				r2 = Math.max(area.getRow1(), sheet.getRowCount() - 1);
			if (c2 == SheetConstants.MAX_COL)
				c2 = Math.max(area.getCol1(), lastCol(sheet, area.getRow1(), r2));
			for (int r = area.getRow1(); r <= r2; r++)
				rowSet.add(Integer.valueOf(r));
			for (int c = area.getCol1(); c <= c2; c++)
				colSet.add(Integer.valueOf(c));
		}
		// The TreeSet sorts and drops duplicates, so areas A1:B3 and D1:D3 give rows 0, 1, 2 and
		// columns 0, 1, 3, with column C left out of the grid.
		int[] rows = toArray(rowSet), cols = toArray(colSet);
		if (rows.length == 0 || cols.length == 0)
			throw new FormulaException(FormulaException.eIllegalRange);

		// Old series go only once the grid is known to be non-empty, so a bad range throws with
		// the chart unchanged.
		m_series.clear();
		// A single row or column, even a single cell, is read along its length; anything wider
		// becomes a grid.
		if (rows.length == 1 || cols.length == 1)
			makeLinearSeries(sheet, rows, cols);
		else
			makeGridSeries(sheet, rows, cols, bSeriesInRows);
		m_link.setFormula(link);
		m_bSeriesInRows = bSeriesInRows;
		invalidateValues();
	}

	/** One row or column: a text cell starts a series, which it names. */
	private void makeLinearSeries(DrawingContext sheet, int[] rows, int[] cols)
	{
		// With several rows the line runs down column cols[0], else along row rows[0]. A column
		// holding Sales, 3, 4, Cost, 5 gives series Sales with the two values below it, then Cost
		// with one value.
		boolean bAlongRows = rows.length > 1;
		int n = bAlongRows ? rows.length : cols.length;
		int start = 0;
		while (start < n) {
			int end = start + 1;
			// end starts one past start, so the cell at start names a series even when it is not
			// text; the scan stops before the next text cell.
			while (end < n && !isText(sheet, bAlongRows ? rows[end] : rows[0], bAlongRows ? cols[0] : cols[end]))
				end++;
			SeriesData s = getSeriesSlot(m_series.size());
			if (bAlongRows) {
				s.m_data[TARGET_NAME].setFormula(cellsToFormula(sheet, slice(rows, start, start + 1), cols));
				// A name followed straight by another text cell, or ending the line, gives a
				// series with a name but no values.
				if (end > start + 1)
					s.m_data[TARGET_VALUES].setFormula(cellsToFormula(sheet, slice(rows, start + 1, end), cols));
			}
			else {
				s.m_data[TARGET_NAME].setFormula(cellsToFormula(sheet, rows, slice(cols, start, start + 1)));
				if (end > start + 1)
					s.m_data[TARGET_VALUES].setFormula(cellsToFormula(sheet, rows, slice(cols, start + 1, end)));
			}
			start = end;
		}
	}

	/**
	 * Several rows and columns: the first row names the series and the first column holds the
	 * categories, or the other way round for series in rows. Bubble charts take the columns in
	 * pairs of values and sizes.
	 */
	private void makeGridSeries(DrawingContext sheet, int[] rows, int[] cols, boolean bSeriesInRows)
	{
		// lines run in the series direction and across in the point direction; the first of across
		// holds the names and the first line the categories, so the top-left cell is used by
		// neither.
		int[] lines = bSeriesInRows ? rows : cols;
		int[] across = bSeriesInRows ? cols : rows;
		int[] points = slice(across, 1, across.length);
		ChartImpl chart = getChart();
		// A chart that uses sizes takes two lines per series, values then sizes: columns A to E
		// give series B with sizes in C and series D with sizes in E, and an unpaired last line
		// gets no sizes.
		int step = chart != null && chart.usesSizeValues() ? 2 : 1;
		int[] firstLine = slice(lines, 0, 1);
		int[] firstAcross = slice(across, 0, 1);
		for (int i = 1; i < lines.length; i += step) {
			SeriesData s = getSeriesSlot(m_series.size());
			int[] line = slice(lines, i, i + 1);
			int[] next = step == 2 && i + 1 < lines.length ? slice(lines, i + 1, i + 2) : null;
			if (bSeriesInRows) {
				s.m_data[TARGET_NAME].setFormula(cellsToFormula(sheet, line, firstAcross));
				s.m_data[TARGET_VALUES].setFormula(cellsToFormula(sheet, line, points));
				s.m_data[TARGET_CATEGORIES].setFormula(cellsToFormula(sheet, firstLine, points));
				if (next != null)
					s.m_data[TARGET_SIZES].setFormula(cellsToFormula(sheet, next, points));
			}
			else {
				s.m_data[TARGET_NAME].setFormula(cellsToFormula(sheet, firstAcross, line));
				s.m_data[TARGET_VALUES].setFormula(cellsToFormula(sheet, points, line));
				s.m_data[TARGET_CATEGORIES].setFormula(cellsToFormula(sheet, points, firstLine));
				if (next != null)
					s.m_data[TARGET_SIZES].setFormula(cellsToFormula(sheet, points, next));
			}
		}
	}

	private static boolean isText(DrawingContext sheet, int nRow, int nCol)
	{
		Cell cell = sheet.getCell(nRow, nCol);
		// A missing cell counts as not text, so it never starts a series.
		return cell != null && cell.isText();
	}

	/**
	 * A formula of the cells at the rows and columns given, on the sheet: one area when both are
	 * runs without gaps, else the union of the areas.
	 */
	FormulaRef cellsToFormula(DrawingContext sheet, int[] rows, int[] cols)
	{
		// runs turns sorted indices into first and last pairs: rows 0, 1, 2, 5 give 0 to 2 and 5
		// to 5.
		ArrayList rowRuns = runs(rows), colRuns = runs(cols);
		Workbook book = getBook();
		// One run each way is a plain rectangle, made by the calc engine without going through
		// text.
		if (rowRuns.size() == 1 && colRuns.size() == 1) {
			int[] r = (int[])rowRuns.get(0), c = (int[])colRuns.get(0);
			return book.getCalcEngine().areaToFormula(sheet, book, new CellRange2(r[0], c[0], r[1], c[1]));
		}
		BiffString text = new BiffString();
		text.append('(');
		// Otherwise each row run is crossed with each column run into a parenthesised union; rows
		// 0 to 2 and 5 with column 1 give two areas.
		for (int i = 0; i < rowRuns.size(); i++)
			for (int j = 0; j < colRuns.size(); j++) {
				int[] r = (int[])rowRuns.get(i), c = (int[])colRuns.get(j);
				// A length above 1 means an area already follows the opening parenthesis.
				if (text.getLength() > 1)
					text.append(',');
				CellRefs.formatArea(sheet, r[0], c[0], r[1], c[1], true, true, true, true, false, text);
			}
		text.append(')');
		try {
			return parseFormula(text.toString(), true);
		}
		catch (FormulaException e) {
			// The text was made from the cells; a sheet whose name the parser does not take gives
			// the first area alone.
			int[] r = (int[])rowRuns.get(0), c = (int[])colRuns.get(0);
			return book.getCalcEngine().areaToFormula(sheet, book, new CellRange2(r[0], c[0], r[1], c[1]));
		}
	}

	/** The sheet and areas a formula refers to, or null when it refers to no cells. */
	RegionRef getRegion(FormulaRef f)
	{
		CellRange2 area = new CellRange2();
		// A reference to one area needs a 3D sheet; without one the formula counts as referring to
		// no cells.
		if (f.getRange(area)) {
			DrawingContext sheet3d = f.get3dSheet();
			if (sheet3d == null)
				return null;
			RegionRef region = new RegionRef(sheet3d);
			region.add(area);
			return region;
		}
		// Any other formula is evaluated and its region read from the result.
		RegionRequest result = evaluate(f);
		RegionRef region = new RegionRef();
		if (result == null || !result.getRegion(region))
			return null;
		// A region without a sheet is placed on the chart's sheet.
		if (region.getSheet() == null)
			region.setSheet(getSheet());
		return region;
	}

	/** Links the chart to the selected cells: series in rows when the cells are wider than high. */
	public void parseSelection(SheetSelection selection)
	{
		// A missing or empty selection, or no sheet to read, leaves the chart unchanged.
		if (selection == null || selection.getAreaCount() == 0)
			return;
		// Only the first sheet of the selection is used; the areas are all placed on it.
		DrawingContext sheet = selection.getSheetCount() > 0 ? selection.getSheet(0) : getSheet();
		if (sheet == null)
			return;
		RegionRef region = new RegionRef(sheet);
		for (int i = 0; i < selection.getAreaCount(); i++)
			region.add(selection.getAreaConst(i));
		// a single cell stands for the block of filled cells around it
		CellRange2 first = region.getArea(0);
		if (region.getAreaCount() == 1 && first.getRow1() == first.getRow2() && first.getCol1() == first.getCol2()) {
			CellRange2 block = getCurrentRegion(sheet, first.getRow1(), first.getCol1());
			region.clearAreas();
			region.add(block);
		}
		// The bounding box of all areas sets the direction: for A1:E3 the width 4 beats the height
		// 2, so series run in rows, and a square gives columns.
		int minRow = Integer.MAX_VALUE, maxRow = -1, minCol = Integer.MAX_VALUE, maxCol = -1;
		for (int i = 0; i < region.getAreaCount(); i++) {
			CellRange2 a = region.getArea(i);
			minRow = Math.min(minRow, a.getRow1());
			maxRow = Math.max(maxRow, a.getRow2());
			minCol = Math.min(minCol, a.getCol1());
			maxCol = Math.max(maxCol, a.getCol2());
		}
		try {
			setLinkRange(regionToFormula(sheet, region), maxCol - minCol > maxRow - minRow);
		}
		catch (FormulaException e) {
			// The selection holds no cells to plot: the chart keeps its series.
		}
	}

	/** A formula of the areas of the region, on the sheet. */
	private FormulaRef regionToFormula(DrawingContext sheet, RegionRef region) throws FormulaException
	{
		Workbook book = getBook();
		// One area skips the text route; several are joined into a parenthesised union, and unlike
		// cellsToFormula a parse failure is thrown to the caller.
		if (region.getAreaCount() == 1)
			return book.getCalcEngine().areaToFormula(sheet, book, region.getArea(0));
		BiffString text = new BiffString();
		text.append('(');
		for (int i = 0; i < region.getAreaCount(); i++) {
			CellRange2 a = region.getArea(i);
			if (i > 0)
				text.append(',');
			CellRefs.formatArea(sheet, a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(),
				true, true, true, true, false, text);
		}
		text.append(')');
		return parseFormula(text.toString(), true);
	}

	/** The block of filled cells around a cell: it grows while a cell next to it is filled. */
	static CellRange2 getCurrentRegion(DrawingContext sheet, int nRow, int nCol)
	{
		// Each pass tests the row or column just outside the block, one cell wider at the corners
		// so diagonal neighbours join, and repeats until nothing grows. With A1 and B2 filled,
		// starting at A1, the row test over A2:B2 finds B2 and the block becomes A1:B2.
		int r1 = nRow, c1 = nCol, r2 = nRow, c2 = nCol;
		boolean grown = true;
		while (grown) {
			grown = false;
			// Tests past the sheet's end find nothing, as isFilled stops at the rows and cells
			// that exist.
			if (r1 > 0 && isFilled(sheet, r1 - 1, r1 - 1, Math.max(0, c1 - 1), c2 + 1)) {
				r1--;
				grown = true;
			}
			if (r2 < SheetConstants.MAX_ROW && isFilled(sheet, r2 + 1, r2 + 1, Math.max(0, c1 - 1), c2 + 1)) {
				r2++;
				grown = true;
			}
			if (c1 > 0 && isFilled(sheet, Math.max(0, r1 - 1), r2 + 1, c1 - 1, c1 - 1)) {
				c1--;
				grown = true;
			}
			if (c2 < SheetConstants.MAX_COL && isFilled(sheet, Math.max(0, r1 - 1), r2 + 1, c2 + 1, c2 + 1)) {
				c2++;
				grown = true;
			}
		}
		return new CellRange2(r1, c1, r2, c2);
	}

	private static boolean isFilled(DrawingContext sheet, int r1, int r2, int c1, int c2)
	{
		// Rows beyond getRowCount, missing rows and cells beyond a row's size all count as empty.
		for (int r = r1; r <= r2 && r < sheet.getRowCount(); r++) {
			RowData row = sheet.getUncheckedRow(r);
			if (row == null)
				continue;
			for (int c = c1; c <= c2 && c < row.getSize(); c++) {
				Cell cell = row.getCell(c);
				if (cell != null && !cell.isEmpty())
					return true;
			}
		}
		return false;
	}

	/** The last column that rows r1 to r2 of the sheet have room for cells in. */
	static int lastCol(DrawingContext sheet, int r1, int r2)
	{
		// 0 when no row in the span exists, so a whole-row area there reaches no further than its
		// first column.
		int last = 0;
		for (int r = r1; r <= r2 && r < sheet.getRowCount(); r++) {
			RowData row = sheet.getUncheckedRow(r);
			if (row != null)
				last = Math.max(last, row.getSize() - 1);
		}
		return last;
	}

	private static int[] toArray(TreeSet set)
	{
		int[] a = new int[set.size()];
		int i = 0;
		for (Object o : set)
			a[i++] = ((Integer)o).intValue();
		return a;
	}

	private static int[] slice(int[] a, int from, int to)
	{
		int[] s = new int[Math.max(0, to - from)];
		System.arraycopy(a, from, s, 0, s.length);
		return s;
	}

	/** The runs of consecutive numbers of a sorted array, each as its first and last. */
	private static ArrayList runs(int[] a)
	{
		ArrayList list = new ArrayList();
		int i = 0;
		// Expects a sorted array without duplicates, as toArray of a TreeSet gives.
		while (i < a.length) {
			int j = i;
			while (j + 1 < a.length && a[j + 1] == a[j] + 1)
				j++;
			list.add(new int[] { a[i], a[j] });
			i = j + 1;
		}
		return list;
	}

	@Override
	void collectFormulas(ArrayList list)
	{
		// The link formula comes first, ahead of the series formulas the base class adds.
		m_link.collect(list);
		super.collectFormulas(list);
	}

	@Override
	public void setDefaults() throws XmlParseException
	{
		// This class's state is cleared before the base class resets its own.
		m_series.clear();
		m_link.clear();
		m_bSeriesInRows = false;
		invalidateValues();
		super.setDefaults();
	}

	@Override
	public void copy(CopyTarget from, CopyContext context)
	{
		super.copy(from, context);
		RangeData src = (RangeData)from;
		// Only a SheetCopyContext is passed on to the link formula; any other context copies it
		// with null.
		m_link.copy(src.m_link, context instanceof SheetCopyContext ? (SheetCopyContext)context : null);
		m_bSeriesInRows = src.m_bSeriesInRows;
	}
}
