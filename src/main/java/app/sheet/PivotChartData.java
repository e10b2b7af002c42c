package app.sheet;

// Chart data link subsystem (CONVENTIONS.md): see ChartData for the work still to come.

import chart2.ChartImpl;

import pivot.PivotArea;
import app.pivot.PivotTable;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The data of a pivot graph: the series are read from the data area of the chart's pivot table
 * on the chart's sheet, a series for each data column. The labels of the column fields name the
 * series, the labels of the row fields are the categories; the last row and column, the grand
 * totals, are left out. The series are read again whenever a cell of the book has changed, so
 * they follow the table as it is refreshed.
 */
public class PivotChartData extends ChartDataSource
{
	public PivotChartData(ChartObject chart)
	{
		super(chart);
	}

	public int getType()
	{
		return 1;
	}

	@Override
	public ContextInstance newInstance(CopyContext context)
	{
		return new PivotChartData(getDstChart(context));
	}

	/** The data comes from the pivot table, not from the selection. */
	public void parseSelection(SheetSelection selection)
	{
	}

	@Override
	void loadSeries()
	{
		m_series.clear();
		ChartImpl chart = getChart();
		PivotTable table = chart != null ? chart.getPivotSource() : null;
		DrawingContext sheet = getSheet();
		if (table == null || sheet == null)
			return;
		SheetGroupHandle bounds = table.getBounds();
		PivotArea rowArea = table.getArea(PivotTable.EArea.row);
		PivotArea columnArea = table.getArea(PivotTable.EArea.column);
		int rowFields = rowArea != null ? rowArea.getFieldCount() : 0;
		int colFields = columnArea != null ? columnArea.getFieldCount() : 0;
		int row1 = bounds.getRow1(), col1 = bounds.getCol1();
		int firstRow = row1 + colFields + 1, lastRow = bounds.getRow2() - 1;
		int firstCol = col1 + rowFields, lastCol = bounds.getCol2() - 1;
		int nPoints = Math.max(0, lastRow - firstRow + 1);

		CellMatrix categories = new CellMatrix();
		categories.setSize(1, nPoints);
		for (int r = 0; r < nPoints; r++)
			categories.m_rows[0][r].setText(joinLabels(sheet, firstRow + r, firstRow + r, col1, firstCol - 1));

		for (int c = firstCol; c <= lastCol; c++) {
			SeriesData s = getSeriesSlot(m_series.size());
			String name = joinLabels(sheet, row1 + 1, row1 + colFields, c, c);
			if (name.length() == 0)
				name = sheet.getText(row1, c);
			if (name.length() > 0)
				s.m_data[TARGET_NAME].setText(name);
			CellMatrix values = new CellMatrix();
			values.setSize(1, nPoints);
			for (int r = 0; r < nPoints; r++) {
				Cell cell = sheet.getCell(firstRow + r, c);
				if (cell != null)
					values.m_rows[0][r].copy(cell);
			}
			s.m_data[TARGET_VALUES].setLiteral(values);
			if (rowFields > 0)
				s.m_data[TARGET_CATEGORIES].setLiteral(categories);
		}
	}

	/** The texts of the cells, joined by spaces; empty cells add nothing. */
	private String joinLabels(DrawingContext sheet, int r1, int r2, int c1, int c2)
	{
		BiffString sb = new BiffString();
		for (int r = r1; r <= r2; r++)
			for (int c = c1; c <= c2; c++) {
				String text = sheet.getText(r, c);
				if (text == null || text.length() == 0)
					continue;
				if (sb.getLength() > 0)
					sb.append(' ');
				sb.append(text);
			}
		return sb.toString();
	}
}
