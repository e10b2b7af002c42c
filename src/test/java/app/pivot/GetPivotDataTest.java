/*
 * Builds a source sheet and a hand-drawn pivot layout in E3:F5, writes them to .xlsx, and reads
 * them back through PivotJobTest.withPivotParts, so the model read back holds the pivot table over
 * those cells. Each case puts a GETPIVOTDATA formula in J10 and compares the shown text. The last
 * step empties the table's East data cell and reruns two of the cases, so it must come after the
 * loop that expects 10.
 */
package app.pivot;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import app.sheet.WorkbookModel;
import testutil.TrialPassed;

/**
 * GETPIVOTDATA reads the data cell of a pivot table that its data field and its pairs of field
 * and item name give, through the table's lines; the table is the one PivotJobTest reads from
 * .xlsx (Region on the rows, East shown and North hidden, Quarter Q1 on the page, Sum of Sales).
 */
public class GetPivotDataTest {

	@Test
	public void getPivotDataReadsTheCellOfTheItems() throws Exception {
		TrialPassed.mark();
		WorkbookModel written = new WorkbookModel();
		written.initWorkbook();
		String[][] rows = { { "Region", "Quarter" }, { "East", "Q1" }, { "West", "Q2" }, { "East", "Q2" }, { "North", "Q1" } };
		double[] sales = { 10, 20, 30, 7 };
		// Row 0 is the header; the records are East Q1 10, West Q2 20, East Q2 30 and North Q1 7.
		for (int r = 0; r < rows.length; r++) {
			written.setText(r, 0, rows[r][0]);
			written.setText(r, 1, rows[r][1]);
			if (r == 0)
				written.setText(r, 2, "Sales");
			else
				written.setNumber(r, 2, sales[r - 1]);
		}
		// the table in E3:F5 as the file shows it: the labels, East and the grand total of Q1
		written.setText(2, 4, "Row Labels");
		written.setText(2, 5, "Sum of Sales");
		written.setText(3, 4, "East");
		written.setNumber(3, 5, 10);
		written.setText(4, 4, "Grand Total");
		written.setNumber(4, 5, 10);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		written.writeXLSX(xlsx);
		WorkbookModel model = new WorkbookModel();
		// written only supplies the bytes; every formula runs on model, the workbook read back.
		model.readXLSX(new ByteArrayInputStream(PivotJobTest.withPivotParts(xlsx.toByteArray())));

		String[][] cases = {
			{ "GETPIVOTDATA(\"Sum of Sales\",E3,\"Region\",\"East\")", "10" },
			// no pairs: the grand total
			{ "GETPIVOTDATA(\"Sum of Sales\",F5)", "10" },
			// the page field's selected item
			{ "GETPIVOTDATA(\"Sum of Sales\",E3,\"Quarter\",\"Q1\",\"Region\",\"East\")", "10" },
			// the older form: the table, then the cell by names
			{ "GETPIVOTDATA(E3,\"East\")", "10" },
			{ "GETPIVOTDATA(E3,\"'Sum of Sales' East\")", "10" },
			// a hidden item, an item without a line, an unknown field or value, no table
			{ "GETPIVOTDATA(\"Sum of Sales\",E3,\"Region\",\"North\")", "#REF!" },
			{ "GETPIVOTDATA(\"Sum of Sales\",E3,\"Region\",\"West\")", "#REF!" },
			{ "GETPIVOTDATA(\"Sum of Sales\",E3,\"City\",\"East\")", "#REF!" },
			{ "GETPIVOTDATA(\"Count of Sales\",E3)", "#REF!" },
			{ "GETPIVOTDATA(\"Sum of Sales\",A1)", "#REF!" } };
		for (String[] c : cases) {
			// J10 lies outside both the data in A1:C5 and the table in E3:F5, and each formula is
			// its own assert message.
			model.setFormula(9, 9, c[0]);
			model.recalc();
			assertEquals(c[0], c[1], model.getText(9, 9));
		}
		// an empty data cell gives 0, in either form
		((app.sheet.Workbook) model.getBook()).getSheetImpl(0).clearRange(3, 5, 3, 5, (short) 3);
		// The clearing above empties F4, the data cell of East; i then takes 0 and 3, the
		// named-pair form and the older form, both of which read F4.
		for (int i = 0; i < 4; i += 3) {
			model.setFormula(9, 9, cases[i][0]);
			model.recalc();
			assertEquals(cases[i][0], "0", model.getText(9, 9));
		}
	}
}
