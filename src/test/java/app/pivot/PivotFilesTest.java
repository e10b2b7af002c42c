/*
 * Loads the xlsx pivot table of PivotJobTest into a model in setUp, then checks what other formats
 * keep of it. The .xls test parses the saved Workbook stream with POI's RecordFactory and picks
 * out records by type through find. The .xlsb test writes and reads back through the model. The
 * later tests build their own tables from a cell selection and save and reopen them through
 * FileParts, comparing cell text, cache items and field settings.
 */
package app.pivot;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.hssf.record.DConRefRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.pivottable.PageItemRecord;
import org.apache.poi.hssf.record.pivottable.ViewDefinitionRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Before;
import org.junit.Test;

import app.sheet.Workbook;
import app.sheet.WorkbookModel;
import testutil.FileParts;
import testutil.TrialPassed;

/**
 * The pivot table PivotJobTest reads from .xlsx (Region on the rows with North hidden, Quarter
 * on the page showing Q1, Sum of Sales) saved as .xls and as .xlsb.
 */
public class PivotFilesTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		// The data is first written as a plain book. withPivotParts adds the table to its bytes
		// before they are read into model.
		WorkbookModel written = new WorkbookModel();
		written.initWorkbook();
		String[][] rows = { { "Region", "Quarter", "Sales" }, { "East", "Q1", "10" }, { "West", "Q2", "20" }, { "East", "Q2", "30" },
			{ "North", "Q1", "7" } };
		// Only the Sales column below the header is stored as numbers, so the cache's third field
		// is numeric.
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < 3; c++)
				if (r > 0 && c == 2)
					written.setNumber(r, c, Double.parseDouble(rows[r][c]));
				else
					written.setText(r, c, rows[r][c]);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		written.writeXLSX(xlsx);
		model = new WorkbookModel();
		model.readXLSX(new ByteArrayInputStream(PivotJobTest.withPivotParts(xlsx.toByteArray())));
	}

	@Test
	public void xlsRecordsOfTheTableAndItsCache() throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		model.write(xls, (short) 11);
		// The .xls book is stored inside a compound file, and POI parses the BIFF records held in
		// its Workbook stream.
		List<Record> records = RecordFactory.createRecords(
			new POIFSFileSystem(new ByteArrayInputStream(xls.toByteArray())).createDocumentInputStream("Workbook"));

		DConRefRecord source = (DConRefRecord) find(records, DConRefRecord.class);
		assertEquals("Sheet1", source.getReadablePath());
		assertFalse(source.isExternalRef());
		// The last row 4 and last column 2 are zero-based, covering the header and four records
		// across three columns.
		assertEquals(4, source.getLastRow());
		assertEquals(2, source.getLastColumn());

		// the line item counts: East and the grand total on the rows, one column line
		ViewDefinitionRecord view = (ViewDefinitionRecord) find(records, ViewDefinitionRecord.class);
		assertEquals(2, view.getGenericProperties().get("cRw").get());
		assertEquals(1, view.getGenericProperties().get("cCol").get());

		// the page field, written without a dropdown: item Q1 (0) of field Quarter (1)
		byte[] page = find(records, PageItemRecord.class).serialize();
		assertArrayEquals(new byte[] { (byte) 0xB6, 0, 6, 0, 0, 0, 1, 0, 0, 0 }, page);
	}

	/**
	 * Returns the first record of the given type. fail throws, so null is never returned.
	 */
	private static Record find(List<Record> records, Class<?> type) {
		for (Record r : records)
			if (type.isInstance(r))
				return r;
		fail("no " + type.getSimpleName());
		return null;
	}

	@Test
	public void xlsbKeepsTheTableAndItsCache() throws Exception {
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		model.writeXLSB(xlsb);
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		Workbook book = (Workbook) read.getBook();

		assertEquals(1, book.getPivotCacheCount());
		assertEquals(1, book.getSheetImpl(0).getPivotRangeCount());
		PivotRangeImpl range = book.getSheetImpl(0).getPivotRangeImpl(0);
		PivotCache cache = range.getCache();
		assertSame(book.getPivotCache(0), cache);
		assertEquals("Sales by region", range.getName().toString());
		assertEquals("E3:F5", range.getBounds().toString());
		assertEquals(4, cache.getRecordCount());
		// recordAt(2) is the third record, East Q2, whose Sales value is 30.
		assertEquals(30, cache.getField(2).recordAt(2).computeNumber(), 0);
		assertEquals("Sum of Sales", range.getDataArea().getSummary(0).getName().toString());
		assertEquals("Q1", range.getAPI().getField("Quarter").getCurrentItem().getName());
		PivotField region = range.findFieldByName("Region");
		assertSame(range.getRowArea(), region.getLayout());
		// The row area refusing item 1 of Region shows that the item hiding came back from .xlsb.
		assertFalse(range.getRowArea().accepts(region, region.getItem(1)));
	}

	/** A source sheet named R&D and a calculated field with a comparison go into .xlsx as text the package opens with. */
	@Test
	public void xlsxKeepsAnAmpersandSheetAndAComparison() throws Exception {
		WorkbookModel book = new WorkbookModel();
		book.initWorkbook();
		book.setSheetName(0, "R&D");
		// The words, split by spaces and placed two to a row, fill five rows by two columns, and
		// the selection covers exactly that block.
		String[] cells = "Region Sales East 10 West 20 East 30 North 7".split(" ");
		for (int i = 0; i < cells.length; i++)
			book.setEntry(i / 2, i % 2, cells[i]);
		book.setSelection(0, 0, 4, 1);
		PivotTable table = book.getPivotRangeModel().applyPivotRangeDef(book.getPivotRangeModel().getPivotRangeDef());
		table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
		// The comparison yields 1 or 0, so Small equals Sales where the value is below 15 and 0
		// otherwise.
		table.addCalculatedField("Small", "=(Sales<15)*Sales");
		WorkbookModel read = FileParts.open(FileParts.save(book, "xlsx"), "xlsx");
		PivotRangeImpl range = ((Workbook) read.getBook()).getSheetImpl(0).getPivotRangeImpl(0);
		assertEquals("R&D", range.getCache().getSheet());
		assertEquals("(Sales<15)*Sales", range.getAPI().getCalculatedField(0).getFormula());
		range.getAPI().refresh();
		// Small is evaluated on the sums, not per record. East's sum of 40 gives 0 even though its
		// record of 10 alone would pass; North 7 gives 7, West 20 gives 0, and the grand total 77
		// gives 0.
		assertEquals("Region,Sum of Small / East,0 / North,7 / West,0 / Grand Total,0", PivotJobTest.cells(read, 2, 6, 2));
	}

	/** Dates with afternoon times in the cache's items come back from .xlsb on their day and hour, and the numbers' range with them. */
	@Test
	public void xlsbKeepsTheDatesAndRangeOfTheItems() throws Exception {
		WorkbookModel book = new WorkbookModel();
		book.initWorkbook();
		// Split by commas, the values go one date and one number per row: a header and three
		// records across two columns.
		String[] cells = "Sold,Sales,1/9/2024 15:30,10,3/19/2024 9:05,20,12/18/2024 23:59,30".split(",");
		for (int i = 0; i < cells.length; i++)
			book.setEntry(i / 2, i % 2, cells[i]);
		book.setSelection(0, 0, 3, 1);
		PivotTable table = book.getPivotRangeModel().applyPivotRangeDef(book.getPivotRangeModel().getPivotRangeDef());
		table.getArea(PivotTable.EArea.row).addField(table.getField("Sold"));
		table.getArea(PivotTable.EArea.data).addField(table.getField("Sales"));
		PivotCache cache = ((Workbook) FileParts.open(FileParts.save(book, "xlsb"), "xlsb").getBook()).getPivotCache(0);
		String dates = "";
		for (int i = 0; i < cache.getField(0).getItemCount(); i++)
			dates += String.format("%tF %<tR,", cache.getField(0).itemAt(i).getDateValue());
		assertEquals("2024-01-09 15:30,2024-03-19 09:05,2024-12-18 23:59,", dates);
		// The Sales range is the smallest and largest of 10, 20 and 30.
		assertEquals("10.0 30.0", cache.getField(1).getMinValue() + " " + cache.getField(1).getMaxValue());
	}

	/**
	 * A table made from a range, saved as .xlsx and opened three times over: the records refer to
	 * the shared items the definition lists, so the opened cache holds each item once.
	 */
	@Test
	public void xlsxKeepsTheCacheThroughSaves() throws Exception {
		WorkbookModel book = new WorkbookModel();
		book.initWorkbook();
		String[] cells = "Region Quarter Product Sales East Q1 Pens 10 West Q1 Pens 20 East Q2 Ink 30 North Q2 Pens 7 West Q2 Ink 5 East Q1 Ink 8"
			.split(" ");
		// The words go four to a row. Past the header, every fourth word is Sales and is stored as
		// a number.
		for (int i = 0; i < cells.length; i++)
			if (i > 3 && i % 4 == 3)
				book.setNumber(i / 4, 3, Double.parseDouble(cells[i]));
			else
				book.setText(i / 4, i % 4, cells[i]);
		book.setSelection(0, 0, 6, 3);
		PivotTable table = book.getPivotRangeModel().applyPivotRangeDef(book.getPivotRangeModel().getPivotRangeDef());
		table.getArea(PivotTable.EArea.row).addField(table.getField("Region"));
		table.getArea(PivotTable.EArea.column).addField(table.getField("Quarter"));
		table.getArea(PivotTable.EArea.data).addField(table.getField("Sales"));
		// book is replaced by the model that was read back, so each pass saves what the previous
		// pass opened.
		for (int save = 0; save < 3; save++) {
			ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
			book.writeXLSX(xlsx);
			// The first record holds the first shared item of every field, so it must be written
			// as four references to index 0 and not as inline values.
			assertTrue(FileParts.part(xlsx.toByteArray(), "xl/pivotCache/pivotCacheRecords1.xml").contains("<r><x v=\"0\"/><x v=\"0\"/><x v=\"0\"/><x v=\"0\"/></r>"));
			book = new WorkbookModel();
			book.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
			PivotCache cache = ((Workbook) book.getBook()).getPivotCache(0);
			// Region has three items and Quarter and Product two each. A shared item duplicated
			// during a save would raise these counts.
			assertEquals("3,2,2", cache.getField(0).getItemCount() + "," + cache.getField(1).getItemCount() + "," + cache.getField(2).getItemCount());
			String totals = "";
			// Rows 4 to 7 hold the sorted regions and the grand total, and column 3 follows Q1 and
			// Q2 with the row totals. East is 10+30+8 = 48 and West is 20+5 = 25.
			for (int r = 4; r < 8; r++)
				totals += book.getText(0, r, 0) + " " + book.getText(0, r, 3) + ",";
			assertEquals("East 48,North 7,West 25,Grand Total 80,", totals);
		}
	}
}
