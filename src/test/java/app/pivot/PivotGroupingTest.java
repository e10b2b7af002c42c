package app.pivot;

import static org.junit.Assert.*;

import org.junit.Test;

import app.sheet.Workbook;
import app.sheet.WorkbookModel;
import testutil.FileParts;
import testutil.TrialPassed;

/**
 * A row field grouped as a grouping dialog groups it, through its public
 * settings (dates by units, numbers in steps), and the table saved as .xlsx, .xls or .xlsb, read
 * back, refreshed and saved and read again.
 */
public class PivotGroupingTest {

	/** Months, quarters and years: two new named fields, laid out as years, quarters and months, the years and quarters without totals. */
	@Test
	public void datesBySeveralUnits() throws Exception {
		WorkbookModel model = groupedTable("Sold", (1 << 4) | (1 << 5) | (1 << 6));
		PivotCache cache = table(model).getCache();
		assertEquals("Sold2,Sold3", cache.getField(3).getName() + "," + cache.getField(4).getName());
		throughXlsx(model, "Sold", "Sold3,Sold2,Sold,Sum of Sales / 2024,Qtr1,Jan,30 / ,,Feb,37 / ,Qtr2,Apr,5 / ,,May,8 / "
			+ "Grand Total,,,80", "units 112, start 45300.0, step 1.0");
	}

	/** Months: the cache's date range is written as dates, so the book opens again. */
	@Test
	public void datesByMonthsThroughXlsx() throws Exception {
		throughXlsx(groupedTable("Sold", 1 << 4), "Sold", "Sold,Sum of Sales,, / Jan,30,, / Feb,37,, / Apr,5,, / May,8,, / "
			+ "Grand Total,80,,", "units 16, start 45300.0, step 1.0");
	}

	/** Numbers from 0 in steps of 10: the groups are written, read back and kept by a refresh. */
	@Test
	public void numbersInStepsThroughXlsx() throws Exception {
		throughXlsx(groupedTable("Units", 0), "Units", "Units,Sum of Sales,, / 0-9,15,, / 10-19,50,, / 20-29,7,, / 30-39,8,, / "
			+ "Grand Total,80,,", "units 16, start 0.0, step 10.0");
	}

	/** Months; numbers from 0 in steps of 10; months, quarters and years: the caches' groups go into .xls and are read back. */
	@Test
	public void groupsThroughXls() throws Exception {
		throughFiles("xls");
	}

	/** The same through .xlsb. */
	@Test
	public void groupsThroughXlsb() throws Exception {
		throughFiles("xlsb");
	}

	/** A calculated field made before a grouping by quarters: the group field after it comes back from .xlsx and .xlsb as no calculated field. */
	@Test
	public void calculatedFieldBeforeTheGroupField() throws Exception {
		WorkbookModel model = groupedTable("Sold", 1 << 4);
		PivotTable table = table(model).getAPI();
		table.addCalculatedField("Twice", "=Sales*2");
		InvalidNameException settings = table.getField("Sold").getGrouping();
		settings.setUnits((1 << 4) | (1 << 5));
		table.getField("Sold").setGrouping(settings);
		for (String format : new String[] { "xlsx", "xlsb" }) {
			WorkbookModel read = FileParts.open(FileParts.save(model, format), format);
			assertFalse(format, table(read).getCache().findField(new app.collation.BiffString("Sold2")).isCalculatedField());
			table(read).getAPI().refresh();
			assertEquals(format, "Sold2,Sold,Data,Total / Qtr1,Jan,Sum of Sales,30 / ,,Sum of Twice,60 / ,Feb,Sum of Sales,37 / "
				+ ",,Sum of Twice,74 / Qtr2,Apr,Sum of Sales,5 / ,,Sum of Twice,10 / ,May,Sum of Sales,8 / ,,Sum of Twice,16 / "
				+ "Total Sum of Sales,,,80 / Total Sum of Twice,,,160", PivotJobTest.cells(read, 2, 12, 4));
		}
	}

	/** Sold, on no area, grouped by months and quarters: its quarters are ungrouped and leave the cache, and the table stays. */
	@Test
	public void groupingOnNoAreaIsUngrouped() throws Exception {
		WorkbookModel model = groupedTable("Units", 0);
		PivotFieldApi sold = table(model).getAPI().getField("Sold");
		InvalidNameException settings = sold.getGrouping();
		settings.setUnits((1 << 4) | (1 << 5));
		sold.setGrouping(settings);
		PivotCache cache = table(model).getCache();
		cache.findField(new app.collation.BiffString("Sold2")).ungroupItems(true);
		assertNull(cache.findField(new app.collation.BiffString("Sold2")));
		assertEquals("Units,Sum of Sales,, / 0-9,15,, / 10-19,50,, / 20-29,7,, / 30-39,8,, / Grand Total,80,,", cells(model));
	}

	private static void throughFiles(String format) throws Exception {
		through(format, groupedTable("Sold", 1 << 4), "Sold", "Sold,Sum of Sales,, / Jan,30,, / Feb,37,, / Apr,5,, / May,8,, / "
			+ "Grand Total,80,,", "units 16, start 45300.0, step 1.0");
		through(format, groupedTable("Units", 0), "Units", "Units,Sum of Sales,, / 0-9,15,, / 10-19,50,, / 20-29,7,, / 30-39,8,, / "
			+ "Grand Total,80,,", "units 16, start 0.0, step 10.0");
		through(format, groupedTable("Sold", (1 << 4) | (1 << 5) | (1 << 6)), "Sold", "Sold3,Sold2,Sold,Sum of Sales / 2024,Qtr1,Jan,30 / "
			+ ",,Feb,37 / ,Qtr2,Apr,5 / ,,May,8 / Grand Total,,,80", "units 112, start 45300.0, step 1.0");
	}

	private static void throughXlsx(WorkbookModel model, String field, String cells, String grouping) throws Exception {
		through("xlsx", model, field, cells, grouping);
	}

	// The table's cells and the field's grouping, then the same saved in format and read, refreshed, and saved and read again.
	private static void through(String format, WorkbookModel model, String field, String cells, String grouping) throws Exception {
		assertEquals(cells, cells(model));
		assertEquals(grouping, grouping(model, field));
		for (int save = 1; save <= 2; save++) {
			model = FileParts.open(FileParts.save(model, format), format);
			assertEquals("read " + save, cells, cells(model));
			assertEquals("read " + save, grouping, grouping(model, field));
			table(model).getAPI().refresh();
			assertEquals("refreshed " + save, cells, cells(model));
			assertEquals("refreshed " + save, grouping, grouping(model, field));
		}
	}

	/**
	 * Sold, Units and Sales in A1:C7, a table made from them with field on the rows and Sum of
	 * Sales, and field grouped through its settings: Sold by the units given, Units from 0 in steps
	 * of 10.
	 */
	private static WorkbookModel groupedTable(String field, int units) throws Exception {
		TrialPassed.mark();
		WorkbookModel model = new WorkbookModel();
		model.initWorkbook();
		String[] cells = "Sold Units Sales 1/9/2024 3 10 1/19/2024 12 20 2/18/2024 17 30 2/23/2024 25 7 4/18/2024 4 5 5/8/2024 31 8".split(" ");
		for (int i = 0; i < cells.length; i++)
			model.setEntry(i / 3, i % 3, cells[i]);
		model.setSelection(0, 0, 6, 2);
		PivotRangeModel pivots = model.getPivotRangeModel();
		PivotTable table = pivots.applyPivotRangeDef(pivots.getPivotRangeDef());
		table.getArea(PivotTable.EArea.row).addField(table.getField(field));
		table.getArea(PivotTable.EArea.data).addField(table.getField("Sales"));
		PivotFieldApi grouped = table.getField(field);
		InvalidNameException settings = grouped.getGrouping();
		if (units != 0)
			settings.setUnits(units);
		else {
			settings.setStart(0);
			settings.setIncrement(10);
		}
		grouped.setGrouping(settings);
		return model;
	}

	private static PivotRangeImpl table(WorkbookModel model) {
		return ((Workbook) model.getBook()).getSheetImpl(0).getPivotRangeImpl(0);
	}

	private static String grouping(WorkbookModel model, String field) {
		InvalidNameException settings = table(model).getAPI().getField(field).getGrouping();
		return "units " + settings.getUnits() + ", start " + settings.getStart() + ", step " + settings.getIncrement();
	}

	// The first four columns of the table's rows from 3 to its Grand Total: cells by commas, rows by slashes.
	private static String cells(WorkbookModel model) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int r = 2; r == 2 || !model.getText(0, r - 1, 0).equals("Grand Total"); r++) {
			text.append(r > 2 ? " / " : "");
			for (int c = 0; c < 4; c++)
				text.append(c > 0 ? "," : "").append(model.getText(0, r, c));
		}
		return text.toString();
	}
}
