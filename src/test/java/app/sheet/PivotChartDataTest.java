/*
 * Writes the table's cells to a book, saves it as .xlsx and splices in the pivot parts. It then
 * reads the book back, so the pivot range comes from the file and not from any layout run. A chart
 * on a second sheet takes that range as its pivot source. The checks cover series names,
 * categories and values, then change one data cell and check that the chart's plotted value
 * follows it.
 */
package app.sheet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import app.pivot.PivotRangeImpl;
import testutil.PivotParts;
import testutil.TrialPassed;

/**
 * A pivot chart over a pivot table read from .xlsx (laying a table out does not run,
 * PivotJobTest says why). The table has a row field, a column field and a grand total row, but no
 * grand total column; its cells are the file's. The chart is on another sheet.
 */
public class PivotChartDataTest {

	private static final String NS = PivotParts.NS;

	/**
	 * The definition puts the table at E3:G8, six rows by three columns, which is exactly where
	 * TABLE is written below.
	 */
	private static final String[][] PARTS = PivotParts.parts(
		"<pivotTableDefinition " + NS + " name=\"PivotTable1\" cacheId=\"5\" "
			+ "dataCaption=\"Values\" updatedVersion=\"3\" createdVersion=\"3\" outline=\"1\" outlineData=\"1\" rowGrandTotals=\"0\">"
			+ "<location ref=\"E3:G8\" "
			+ "firstHeaderRow=\"1\" firstDataRow=\"2\" firstDataCol=\"1\"/><pivotFields count=\"3\">"
			+ "<pivotField axis=\"axisRow\" showAll=\"0\"><items count=\"4\"><item x=\"0\"/><item x=\"1\"/><item x=\"2\"/>"
			+ "<item t=\"default\"/></items></pivotField><pivotField axis=\"axisCol\" showAll=\"0\"><items count=\"3\"><item x=\"0\"/>"
			+ "<item x=\"1\"/><item t=\"default\"/></items></pivotField><pivotField dataField=\"1\" showAll=\"0\"/></pivotFields>"
			+ "<rowFields count=\"1\"><field x=\"0\"/></rowFields><rowItems count=\"4\"><i><x/></i><i><x v=\"1\"/></i><i><x v=\"2\"/></i>"
			+ "<i t=\"grand\"><x/></i></rowItems><colFields count=\"1\"><field x=\"1\"/></colFields><colItems count=\"2\"><i><x/></i>"
			+ "<i><x v=\"1\"/></i></colItems>"
			+ "<dataFields count=\"1\"><dataField name=\"Sum of Sales\" fld=\"2\" baseField=\"0\" baseItem=\"0\"/></dataFields>"
			+ "</pivotTableDefinition>");

	/** The table at E3:G8 as the file's cells hold it. */
	private static final String[][] TABLE = { { "Sum of Sales", "Column Labels" }, { "Row Labels", "Q1", "Q2" },
		{ "East", "10", "30" }, { "West", "", "20" }, { "North", "7", "" }, { "Grand Total", "17", "50" } };

	@Test
	public void pivotChartPlotsTheTablesDataLinesWithoutTotals() throws Exception {
		TrialPassed.mark();
		WorkbookModel written = new WorkbookModel();
		written.initWorkbook();
		// TABLE row r goes to sheet row r + 2 and column c to c + 4, zero-based, so TABLE[0][0]
		// lands on E3 and the last row, Grand Total, lands on row 8.
		for (int r = 0; r < TABLE.length; r++)
			for (int c = 0; c < TABLE[r].length; c++) {
				String text = TABLE[r][c];
				// Text starting with a digit is written as a number. An empty string writes
				// nothing, so West's Q1 and North's Q2 stay blank cells.
				if (text.length() > 0 && Character.isDigit(text.charAt(0)))
					written.setNumber(r + 2, c + 4, Double.parseDouble(text));
				else if (text.length() > 0)
					written.setText(r + 2, c + 4, text);
			}
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		written.writeXLSX(xlsx);
		WorkbookModel model = new WorkbookModel();
		// The cells come back from the written file, and the pivot parts are added to those bytes
		// before the read.
		model.readXLSX(new ByteArrayInputStream(withPivotParts(xlsx.toByteArray())));
		PivotRangeImpl range = model.bookImpl().getSheetImpl(0).getPivotRangeImpl(0);

		model.setNumSheets(2);
		model.setSheet(1);
		// The chart object is added while the second sheet is current, so it sits apart from the
		// table on the first sheet.
		ChartObject chart = (ChartObject) model.addObject((short) 5, 1, 1, 7, 15).getShapeImpl();
		PivotChartData data = new PivotChartData(chart);
		// The data source is attached before the pivot source is set, so the chart has data to
		// build its series from.
		chart.setDataSource(data);
		chart.getChart().setPivotSource(range.getAPI());
		// a series for each quarter, a point for each region: the grand total row is left out
		assertEquals(2, chart.getChartModel().getSeriesCount());
		// Series 1 is the second column item, Q2.
		assertEquals("Q2", data.getSeriesNameValue(1).toString());
		// Category 2 is the third data row, North.
		assertEquals("North", data.getPointValue(0, ChartData.TARGET_CATEGORIES, 2).toString());
		// Three points for East, West and North; the Grand Total row is not one of them.
		assertEquals(3, data.getDataPointCount(0));
		// North's Q1 cell, F7, holds 7.
		assertEquals(7, data.getPointValue(0, ChartData.TARGET_VALUES, 2).getNumber(), 0);
		// West's Q1 was left blank, so its point is empty rather than 0.
		assertEquals(true, data.getPointValue(0, ChartData.TARGET_VALUES, 1).isEmpty());
		// the chart follows the table's cells
		model.setNumber(0, 4, 6, 35);
		// G5, at sheet 0, row 4, column 6, is East's Q2 cell, which held 30 and now holds 35. The
		// recalc comes before the chart is read again.
		model.recalc();
		// Series 1 (Q2), point 0 (East), now reads 35.
		assertEquals(35, chart.getChart().getSeriesAPI(1).getPlotValues().getValue(0).getYValue(), 0);
	}

	private static byte[] withPivotParts(byte[] xlsx) throws Exception {
		return PivotParts.withPivotParts(xlsx, PARTS);
	}
}
