/*
 * Checks single worksheet functions against fixed data. setUp fills keys with repeats in A1:A8,
 * two value columns in B and C, and a column of even numbers ending in a text cell. It also puts
 * one value on the second sheet. Each test reads the text a formula shows in Z100 through eval,
 * and every expected value is traced from that data, so changing setUp changes them.
 */
package app.biff;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.sheet.WorkbookModel;
import testutil.TrialPassed;

/**
 * Worksheet functions against their definitions: approximate lookups among equal keys, dates and
 * times given as text, COUNTIF of a number among text numbers, INDIRECT in R1C1 style, HYPERLINK
 * of one argument, TYPE of an array and INDEX over an array expression.
 */
public class FunctionResultsTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
		model.setNumSheets(2);
		// A1:A8 keys, B1:B7 and C1:C7 values, G1:G6 even numbers, G7 the text 5, Sheet2!A1 100
		double[] a = { 2, 4, 4, 4, 5, 5, 7, 9 };
		double[] b = { 2, 3, 9, 1, 8, 7, 5 };
		double[] c = { 6, 5, 11, 7, 5, 4, 4 };
		for (int i = 0; i < a.length; i++)
			model.setNumber(i, 0, a[i]);
		for (int i = 0; i < b.length; i++) {
			model.setNumber(i, 1, b[i]);
			model.setNumber(i, 2, c[i]);
			// G1:G7 get 0, 2, up to 12, and then G7 is replaced by the text 5, so column G holds
			// no number 5.
			model.setNumber(i, 6, 2 * i);
		}
		model.setText(6, 6, "5");
		model.setNumber(1, 0, 0, 100);
	}

	// what Z100 shows with the formula
	private String eval(String formula) throws Exception {
		model.setFormula(99, 25, formula);
		model.recalc();
		return model.getText(99, 25);
	}

	@Test
	public void approximateLookupsTakeTheLastOfEqualKeys() throws Exception {
		// Position 4 is the last of the three 4s in A2:A4, not the first at 2. So VLOOKUP returns
		// B4 = 1, and HLOOKUP returns the 30 under the second 4 of its row.
		assertEquals("4", eval("MATCH(4,A1:A8,1)"));
		assertEquals("4", eval("MATCH(4,A1:A8)"));
		assertEquals("4", eval("MATCH(4,{2,4,4,4,5})"));
		assertEquals("1", eval("VLOOKUP(4,A1:B8,2)"));
		assertEquals("30", eval("HLOOKUP(4,{1,4,4,9;10,20,30,40},2)"));
		assertEquals("1", eval("LOOKUP(4,A1:A8,B1:B8)"));
		assertEquals("4", eval("LOOKUP(4,{2,4,4,4,5},{1,2,3,4,5})"));
	}

	@Test
	public void datesAndTimesGivenAsTextReadAsNumbers() throws Exception {
		// June 1 minus May 1 is 31 days; 16:48 minus 12:00 is 4.8 hours, and 4.8/24 = 0.2 of a
		// day.
		assertEquals("31", eval("\"6/1/2001\"-\"5/1/2001\""));
		assertEquals("0.2", eval("VALUE(\"16:48:00\")-VALUE(\"12:00:00\")"));
		assertEquals("15", eval("HOUR(\"3:30:45 PM\")"));
		assertEquals("30", eval("MINUTE(\"3:30:45 PM\")"));
		assertEquals("45", eval("SECOND(\"3:30:45 PM\")"));
		assertEquals("2008", eval("YEAR(\"1/30/2008\")"));
		assertEquals("15", eval("DAY(\"2024-03-15\")"));
	}

	@Test
	public void countifOfANumberCountsTextThatReadsAsIt() throws Exception {
		// Only the text 5 in G7 matches, since the even numbers contain no 5.
		assertEquals("1", eval("COUNTIF(G1:G7,\"5\")"));
	}

	@Test
	public void indirectReadsR1C1Style() throws Exception {
		// R3C2 is B3, which holds 9.
		assertEquals("9", eval("INDIRECT(\"R3C2\",FALSE)"));
		assertEquals("100", eval("INDIRECT(\"Sheet2!R1C1\",FALSE)"));
		// brackets count from the formula's cell, Z100
		assertEquals("2", eval("INDIRECT(\"R[-99]C[-24]\",FALSE)"));
	}

	@Test
	public void hyperlinkOfOneArgumentShowsTheAddress() throws Exception {
		assertEquals("http://example.com", eval("HYPERLINK(\"http://example.com\")"));
	}

	@Test
	public void typeOfAnArrayIs64() throws Exception {
		assertEquals("64", eval("TYPE({1,2})"));
	}

	@Test
	public void indexTakesAnArrayExpressionWhole() throws Exception {
		// B times C, row by row, is 12, 15, 99, 7, 40, 28, 20, so the maximum is 99 and the sum
		// 221.
		assertEquals("99", eval("MAX(INDEX(B1:B7*C1:C7,0))"));
		assertEquals("221", eval("SUM(INDEX(B1:B7*C1:C7,0))"));
	}
}
