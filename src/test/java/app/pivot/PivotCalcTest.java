/*
 * Builds a four-record sheet with a Margin calculated field (Sales/Cost), then checks calculated
 * items and fields two ways: by laying out a pivot range step by step and reading its data area,
 * and by feeding the aggregate calculator directly. setUp fills the cells, points the cache at the
 * block and adds Margin, which takes field index 4 after Region, Quarter, Sales and Cost.
 * calculatedItem must run before layout, because layout only takes its calculated steps when the
 * cache reports rules. line and value find a cell by the names of its shown items, so the
 * assertions read like the table.
 */
package app.pivot;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.collation.BiffString;
import app.collation.LocaleFormatSpec;
import app.sheet.CellRange2;
import app.sheet.DrawingContext;
import app.sheet.Workbook;
import app.sheet.WorkbookModel;
import testutil.TrialPassed;

/**
 * Calculated fields and items evaluated through the formula engine: the data area and the
 * aggregate calculator fed as PivotRangeImpl.rebuildCache and computeAggregates feed them. Region
 * on the rows, Quarter on the columns, Sales by region: East Q1 10, West Q1 20, East Q2 30, North
 * Q2 7; Cost 4, 5, 6, 1.
 */
public class PivotCalcTest {

	private Workbook book;
	private PivotCache cache;
	private LocaleFormatSpec locale;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		WorkbookModel model = new WorkbookModel();
		model.initWorkbook();
		book = (Workbook) model.getBook();
		// Numbers go in through setNumber and everything else goes in as text, so Sales and Cost
		// become numeric fields in the cache.
		Object[][] rows = { { "Region", "Quarter", "Sales", "Cost" }, { "East", "Q1", 10, 4 }, { "West", "Q1", 20, 5 },
			{ "East", "Q2", 30, 6 }, { "North", "Q2", 7, 1 } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < 4; c++)
				if (rows[r][c] instanceof Number)
					model.setNumber(r, c, ((Number) rows[r][c]).doubleValue());
				else
					model.setText(r, c, (String) rows[r][c]);
		cache = book.makePivotCache();
		// Rows 0 to 4 and columns 0 to 3 cover the header row and the four records.
		cache.setSheetSource(book.getSheetImpl(0).getName(), new CellRange2(0, 0, 4, 3));
		cache.refreshSource();
		locale = cache.getEngineContext().getBasicLocaleInfo(536870912);
		// Margin is evaluated on the summed Sales and Cost of a cell, not per record. East's total
		// is 40/10 = 4, where adding per-record margins would give 10/4 + 30/6 = 7.5.
		cache.setCalculatedField(new BiffString("Margin"), new BiffString("=Sales/Cost"), new FormulaIndexParser(cache, false), locale);
	}

	private void calculatedItem(int field, String name, String formula) throws Exception {
		FormulaIndexParser parser = new FormulaIndexParser(cache, false);
		// The parser is tied to the target field before the formula is parsed, and the same parser
		// is then handed to putCalculatedItem.
		parser.setRestrictedField(cache.getField(field));
		cache.getField(field).putCalculatedItem(new BiffString(name),
			book.getCalcEngine().parse(new BiffString(formula), book, parser, null, locale), parser, locale);
	}

	/** A range with Region on the rows, Quarter on the columns and the given fields summed, laid out as rebuildCache does. */
	private PivotRangeImpl layout(int... dataFields) throws Exception {
		// Every cache field, including Margin at index 4, is added to the range so that
		// getPivotField(f) lines up with cache.getField(f).
		PivotRangeImpl range = new PivotRangeImpl(book, (DrawingContext) book.getSheetImpl(0), cache);
		for (int f = 0; f < cache.getFieldCount(); f++)
			range.addPivotField(cache.getField(f));
		AxisFieldList rows = range.getRowArea(), columns = range.getColumnArea();
		DataFieldList data = range.getDataArea();
		rows.add(range.getPivotField(0));
		columns.add(range.getPivotField(1));
		// Summaries are added in argument order, so layout(2, 4) makes Sales data field 0 and
		// Margin data field 1.
		for (int f : dataFields)
			data.addSummary(range.getPivotField(f));
		// With more than one summary the data pseudo-field goes on the columns. Each column line
		// then carries a data position, which line() matches on.
		if (dataFields.length > 1)
			columns.add(range.getDataField());

		// Indexes and line and value state are cleared before records are accumulated, in the
		// order rebuildCache uses.
		range.updateLegacyIndexes();
		cache.resetFieldIndexes();
		rows.resetLines();
		columns.resetLines();
		data.resetValues();
		rows.beginLines();
		columns.beginLines();
		// Each record is added to four cells: its own row and column items, each item against the
		// other axis's root, and root against root. The East Q1 record, for example, feeds
		// East/Q1, East/Total, Total/Q1 and Total/Total.
		for (int i = 0; i < cache.getRecordCount(); i++) {
			LineItem row = rows.getRoot(), column = columns.getRoot();
			LineItem[] rowNodes = { row, row.getChild(range.getPivotField(0).findItemByField(cache.getField(0).derivedRecordAt(i)), true) };
			LineItem[] columnNodes = { column, column.getChild(range.getPivotField(1).findItemByField(cache.getField(1).derivedRecordAt(i)), true) };
			for (LineItem r : rowNodes)
				for (LineItem c : columnNodes)
					data.addValue(r, c, i);
		}
		rows.finishLines();
		columns.finishLines();
		rows.sortLines();
		columns.sortLines();
		rows.setTotals(true);
		columns.setTotals(true);
		// The calculated steps run only when the cache holds rules. Lines are sorted again after
		// setCalculated, and updateCalculated runs before the calculated lines are merged into
		// both axes.
		if (cache.getRuleCount() > 0) {
			rows.setCalculated(true);
			columns.setCalculated(true);
			rows.sortLines();
			columns.sortLines();
			data.updateCalculated(null);
			rows.mergeCalculated();
			columns.mergeCalculated();
		}
		// Every pair of lines gets computeCalculated in one full pass before the computeCell pass
		// begins.
		for (int r = 0; r < rows.getLineCount(); r++)
			for (int c = 0; c < columns.getLineCount(); c++)
				data.computeCalculated(rows.lineAt(r), columns.lineAt(c));
		for (int r = 0; r < rows.getLineCount(); r++)
			for (int c = 0; c < columns.getLineCount(); c++)
				data.computeCell(rows.lineAt(r), columns.lineAt(c));
		return range;
	}

	/**
	 * A line whose first pivot item is null is read as "Total", which is how value() addresses
	 * totals. A line with a data position matches only the given data field; other lines match any
	 * data field. fail throws, so -1 is never returned.
	 */
	private int line(AxisFieldList area, String item, int dataField) {
		for (int i = 0; i < area.getLineCount(); i++) {
			LineItem line = area.lineAt(i);
			PivotItem shown = line.getPivotItem(0);
			String name = shown == null ? "Total" : shown.getItemSource().getValueAsCharBuffer(cache.getEngineContext()).toString();
			if (name.equals(item) && (!line.hasDataPosition() || line.getDataFieldIndex() == dataField))
				return i;
		}
		fail("no line " + item);
		return -1;
	}

	private double value(PivotRangeImpl range, String region, String quarter, int dataField) {
		return range.getDataArea().getValue(line(range.getRowArea(), region, dataField), line(range.getColumnArea(), quarter, dataField));
	}

	@Test
	public void calculatedFieldsAndItemsInTheDataArea() throws Exception {
		// EW = East + West*2 is computed per quarter. In Q1 that is 10 + 20*2 = 50, and in Q2 it
		// is 30 + 0*2 = 30, giving a row total of 80.
		calculatedItem(0, "EW", "East+West*2");
		PivotRangeImpl range = layout(2, 4);

		// the calculated field over the sums: Sales/Cost, also on totals
		assertEquals(2.5, value(range, "East", "Q1", 1), 1e-12);
		assertEquals(40 / 10.0, value(range, "East", "Total", 1), 1e-12);
		// the calculated item over its field's items, on each quarter, and a calculated field of it
		assertEquals(50, value(range, "EW", "Q1", 0), 0);
		assertEquals(30, value(range, "EW", "Q2", 0), 0);
		// EW's Margin uses EW's own cost as well. In Q1 the cost is 4 + 5*2 = 14.
		assertEquals(50 / 14.0, value(range, "EW", "Q1", 1), 1e-12);
		// totals take the calculated item in
		assertEquals(80, value(range, "EW", "Total", 0), 0);
		assertEquals(10 + 20 + 50, value(range, "Total", "Q1", 0), 0);
		// The row totals are East 40, EW 80, North 7 and West 20. Their costs are 10, 20, 1 and 5,
		// which make the 36 below.
		assertEquals(40 + 80 + 7 + 20, value(range, "Total", "Total", 0), 0);
		assertEquals(147 / 36.0, value(range, "Total", "Total", 1), 1e-12);
		// cells without records stay empty
		assertTrue(Double.isNaN(value(range, "North", "Q1", 0)));
	}

	@Test
	public void calculatedItemsOnBothAreasCountOnceInTheTotals() throws Exception {
		calculatedItem(0, "EW", "East+West*2");
		// the quarters are D, Q1, Q2: position 3 is Q2
		calculatedItem(1, "D", "Q1*2-Quarter[3]");
		// D is taken per row from the Q1 and Q2 columns. East gives 10*2 - 30 = -10, West 20*2 - 0
		// = 40, North 0*2 - 7 = -7, and EW 50*2 - 30 = 70.
		PivotRangeImpl range = layout(2);

		assertEquals(20 - 30, value(range, "East", "D", 0), 0);
		assertEquals(0 * 2 - 7, value(range, "North", "D", 0), 0);
		assertEquals(100 - 30, value(range, "EW", "D", 0), 0);
		// The row totals East 30, EW 150, North 0 and West 60 sum to 240. The column totals Q1 80,
		// Q2 67 and D 93 reach the same 240, so each calculated item is counted once.
		assertEquals(30 + 150 + 0 + 60, value(range, "Total", "Total", 0), 0);
		assertEquals(-10 + 70 - 7 + 40, value(range, "Total", "D", 0), 0);
		assertEquals(50 + 30 + 70, value(range, "EW", "Total", 0), 0);

		// shown as percent of the total, which takes the calculated items in
		range.getDataArea().getSummary(0).setCalculationType(7);
		for (int r = 0; r < range.getRowArea().getLineCount(); r++)
			for (int c = 0; c < range.getColumnArea().getLineCount(); c++)
				range.getDataArea().computeRunning(r, c);
		assertEquals(70 / 240.0, value(range, "EW", "D", 0), 1e-12);
	}

	@Test
	public void sortKeysOfCalculatedItemsAndFields() throws Exception {
		calculatedItem(0, "EW", "East+West*2");
		// Z and Y are defined in turn, and Z is then redefined so that it refers to Y.
		calculatedItem(0, "Z", "North+1");
		calculatedItem(0, "Y", "Z*2");
		// redefined, Z names itself through Y: both have no value
		calculatedItem(0, "Z", "Y+1");
		PivotRangeImpl range = layout(2);
		PivotField region = range.getPivotField(0);
		PivotField2 source = cache.getField(0);

		// as computeAggregates feeds it for sorting Region by Sum of Sales and by Sum of Margin
		AggregateCalculator calculator = new AggregateCalculator(range);
		// The calculator's rows are keyed by each record's Region item index, and every record
		// goes into column 0.
		calculator.init(cache.getField(2), AggregateCalculator.eSum);
		for (int r = 0; r < cache.getRecordCount(); r++)
			calculator.add(source.derivedRecordAt(r).getLegacyNewIndex(), 0, r);
		RuleList.LastRelevantEvaluator evaluator = cache.createLastRelevantEvaluator(range);
		// Only calculated items get a rule. The rule filters Region to that one item, and its
		// evaluation is passed to addCalculated for that item's row.
		for (int i = 0; i < source.getItemCount(); i++) {
			if (!source.itemAt(i).isCalculated())
				continue;
			FormatRule rule = FormatRule.createDataItemsRule(cache, false, true);
			ItemFilter filter = new ItemFilter(rule, source, true);
			rule.addFilter(filter);
			filter.addItem(source.itemAt(i));
			calculator.addCalculated(i, 0, evaluator.evaluate(rule), -1, region, 3);
		}
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < source.getItemCount(); i++)
			keys.append(source.itemAt(i).getValueAsCharBuffer(cache.getEngineContext())).append('=')
				.append(calculator.compute(i, 0, 2, AggregateCalculator.eSum, 0)).append(' ');
		// EW = 40 + 20*2 = 80. Z and Y refer to each other, so neither gets a number.
		assertEquals("East=40.0 West=20.0 North=7.0 EW=80.0 Z=NaN Y=NaN ", keys.toString());

		// In the second pass field 4 is Margin. Every Region item, including the ones without
		// records, gets the calculated field's formula through addFormula.
		calculator.init(cache.getField(4), AggregateCalculator.eSum);
		for (int r = 0; r < cache.getRecordCount(); r++)
			calculator.add(source.derivedRecordAt(r).getLegacyNewIndex(), 0, r);
		for (int i = 0; i < source.getItemCount(); i++)
			calculator.addFormula(i, 0, ((DerivedPivotField) cache.getField(4)).getCalcField(), null, 3);
		// For East the result is 40/10 = 4. Item 2 is North, at 7/1 = 7.
		assertEquals(4, calculator.compute(0, 0, 4, AggregateCalculator.eSum, 0), 1e-12);
		assertEquals(7, calculator.compute(2, 0, 4, AggregateCalculator.eSum, 0), 1e-12);
		// no records: 0/0
		assertTrue(Double.isNaN(calculator.compute(3, 0, 4, AggregateCalculator.eSum, 0)));
	}
}
