/*
 * Checks worksheet functions through a live WorkbookModel against published reference values. Each
 * test writes input cells and then does one of two things: puts a formula into Z100, or enters it
 * as an array formula over a range. It recalculates and compares the shown text or number. eval is
 * the single path for ordinary formulas; number builds on it and fails on any error text before
 * reading the value. array bypasses the cell: it parses against the engine and evaluates each
 * position of the array range. fill lays out mixed tables of numbers, text and formulas, and setUp
 * gives every test a fresh two-sheet workbook, so nothing carries over between tests.
 */
package app.biff;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.sheet.CalcEngine;
import app.sheet.CellFormat;
import app.sheet.DrawingContext;
import app.sheet.FormulaRef;
import app.sheet.Workbook;
import app.sheet.WorkbookModel;
import testutil.TrialPassed;

/**
 * The functions of the catalogue by group, against the values their public definitions give:
 * database functions, regression and matrices, depreciation and investment, distributions,
 * statistical tests, text and information functions; and functions of single values run element
 * by element over arrays.
 */
public class FormulaFunctionsTest {

	/**
	 * The workbook under test, rebuilt before every test; book, sheet and engine are views into it
	 * taken once its sheets exist.
	 */
	private WorkbookModel model;
	private Workbook book;
	private DrawingContext sheet;
	private CalcEngine engine;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
		// Two sheets, so that Sheet2 references resolve in informationFunctions and
		// INFO("numfile") counts 2.
		model.setNumSheets(2);
		book = (Workbook) model.getBook();
		sheet = book.getSheetImpl(0);
		engine = book.getCalcEngine();
	}

	// what Z100 shows with the formula
	private String eval(String formula) throws Exception {
		// Row 99, column 25 is Z100, well away from every input range the tests fill, so the
		// formula never refers to its own cell.
		model.setFormula(99, 25, formula);
		model.recalc();
		return model.getText(99, 25);
	}

	private double number(String formula) throws Exception {
		String s = eval(formula);
		// Error values show as text starting with #, so the failure names the formula instead of
		// comparing a meaningless number; getNumber is read only after this check passes.
		assertFalse(formula + " gives " + s, s.startsWith("#"));
		return model.getNumber(99, 25);
	}

	// the rows of values from the cell (row, col) on: numbers, text, or null for none
	private void fill(int row, int col, Object[][] rows) throws Exception {
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++) {
				// A String starting with = is stored as a formula without its =, so a criterion
				// whose text itself starts with = must come from a formula that yields it, as
				// ="=Apple" does; null leaves the cell empty.
				Object v = rows[r][c];
				if (v instanceof Number)
					model.setNumber(row + r, col + c, ((Number) v).doubleValue());
				else if (v instanceof String && ((String) v).startsWith("="))
					model.setFormula(row + r, col + c, ((String) v).substring(1));
				else if (v != null)
					model.setText(row + r, col + c, (String) v);
			}
	}

	// the values an array formula entered into the range shows, by row, as text
	private String[][] array(String formula, int row1, int col1, int row2, int col2) throws Exception {
		// Parsed against the top-left cell of the range and then given the whole range, so
		// evaluate can be asked for each position of the array result.
		FormulaRef f = engine.parse(formula, book, sheet, row1, col1, 0x7000, null, null);
		f.setArrayRange(engine, row1, col1, row2, col2);
		String[][] s = new String[row2 - row1 + 1][col2 - col1 + 1];
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++) {
				FormulaResult v = engine.evaluate(f, sheet, r, c, false);
				// Numbers are written with a '.' separator so expected strings such as 0.5 hold
				// whatever the default locale; errors and logicals come from toString, giving #N/A
				// or FALSE.
				s[r - row1][c - col1] = v.isNumber() ? TokenWriter.numberText(v.getNumber(), '.') : v.toString();
			}
		return s;
	}

	@Test
	public void databaseFunctionsTakeTheRecordsThatMeetTheCriteria() throws Exception {
		// criteria in A1:F3, the database in A5:E11
		fill(0, 0, new Object[][] {
			{ "Tree", "Height", "Age", "Yield", "Profit", "Height" },
			{ "=\"=Apple\"", ">10", null, null, null, "<16" },
			{ "=\"=Pear\"" } });
		fill(4, 0, new Object[][] {
			{ "Tree", "Height", "Age", "Yield", "Profit" },
			{ "Apple", 18, 20, 14, 105 },
			{ "Pear", 12, 12, 10, 96 },
			{ "Cherry", 13, 14, 9, 105 },
			{ "Apple", 14, 15, 10, 75 },
			{ "Pear", 9, 8, 8, 76.8 },
			{ "Apple", 8, 9, 6, 45 } });

		// Criteria row 2 wants Tree =Apple with Height above 10 and below 16. Apple 18 fails <16
		// and Apple 8 fails >10, so only the Apple of height 14 (Age 15, Yield 10, Profit 75)
		// matches, which also fixes DCOUNTA, DSUM, DPRODUCT and DGET below.
		assertEquals(1, number("DCOUNT(A5:E11,\"Age\",A1:F2)"), 0);
		assertEquals(1, number("DCOUNTA(A5:E11,\"Profit\",A1:F2)"), 0);
		// Row 3 adds an OR row with only Tree =Pear, so the Pears (96 and 76.8) join the Apple of
		// 75 and the maximum is 96.
		assertEquals(96, number("DMAX(A5:E11,\"Profit\",A1:F3)"), 0);
		// Only Tree and Height >10: the Apples of 18 (profit 105) and 14 (profit 75); the minimum
		// is 75, and the average yield of 14 and 10 is 12.
		assertEquals(75, number("DMIN(A5:E11,\"Profit\",A1:B2)"), 0);
		// A1:A2 keeps every Apple: 105 + 75 + 45 = 225.
		assertEquals(225, number("DSUM(A5:E11,\"Profit\",A1:A2)"), 1e-9);
		assertEquals(75, number("DSUM(A5:E11,\"Profit\",A1:F2)"), 1e-9);
		assertEquals(10, number("DPRODUCT(A5:E11,\"Yield\",A1:F2)"), 1e-9);
		assertEquals(12, number("DAVERAGE(A5:E11,\"Yield\",A1:B2)"), 1e-9);
		// the field by number; every record meets the criteria that are the records themselves
		assertEquals(13, number("DAVERAGE(A5:E11,3,A5:E11)"), 1e-9);
		// Apples or Pears give yields 14, 10, 6, 10, 8 with mean 9.6. The squared deviations sum
		// to 35.2, so the sample variance is 35.2/4 = 8.8 and the population one 35.2/5 = 7.04,
		// and their roots are the two deviations.
		assertEquals(2.96647939483827, number("DSTDEV(A5:E11,\"Yield\",A1:A3)"), 1e-12);
		assertEquals(2.65329983228432, number("DSTDEVP(A5:E11,\"Yield\",A1:A3)"), 1e-12);
		assertEquals(8.8, number("DVAR(A5:E11,\"Yield\",A1:A3)"), 1e-12);
		assertEquals(7.04, number("DVARP(A5:E11,\"Yield\",A1:A3)"), 1e-12);
		assertEquals(10, number("DGET(A5:E11,\"Yield\",A1:F2)"), 0);
		// More than one record matches, which DGET refuses; Weight names no column, which gives
		// #VALUE!.
		assertEquals("#NUM!", eval("DGET(A5:E11,\"Yield\",A1:A3)"));
		assertEquals("#VALUE!", eval("DSUM(A5:E11,\"Weight\",A1:A3)"));

		// text without a comparison finds the texts that begin with it; an empty row takes all
		fill(0, 7, new Object[][] { { "tree", "Tall", "Tree" }, { "P", "=B6>AVERAGE($B$6:$B$11)", "Plum" } });
		// tree matches the Tree label whatever its case, and P picks the two Pears by their
		// leading letter.
		assertEquals(96 + 76.8, number("DSUM(A5:E11,\"Profit\",H1:H2)"), 1e-9);
		// The empty third row of H is an OR row with no condition, so all six profits are summed:
		// 105 + 96 + 105 + 75 + 76.8 + 45 = 502.8.
		assertEquals(502.8, number("DSUM(A5:E11,\"Profit\",H1:H3)"), 1e-9);
		// No Tree value begins with Plum, so DGET finds no record at all.
		assertEquals("#VALUE!", eval("DGET(A5:E11,\"Yield\",J1:J2)"));
		// a formula under a label that names no field is run per record: heights above 12.33
		assertEquals(105 + 105 + 75, number("DSUM(A5:E11,\"Profit\",I1:I2)"), 1e-9);
		// The average height is 74/6, about 12.33, and B6 is taken relative to each record;
		// heights 18, 13 and 14 pass, and an omitted field counts the matching records themselves.
		assertEquals(3, number("DCOUNT(A5:E11,,I1:I2)"), 0);
	}

	@Test
	public void regressionAndMatrixFunctions() throws Exception {
		// assessed value of office buildings (B) by floor space, offices, entrances and age (C:F)
		double[][] data = {
			{ 142000, 144000, 151000, 150000, 139000, 169000, 126000, 142900, 163000, 169000, 149000 },
			{ 2310, 2333, 2356, 2379, 2402, 2425, 2448, 2471, 2494, 2517, 2540 },
			{ 2, 2, 3, 3, 2, 4, 2, 2, 3, 4, 2 },
			{ 2, 2, 1.5, 2, 3, 2, 1.5, 2, 3, 4, 3 },
			{ 20, 12, 33, 43, 53, 23, 99, 34, 23, 55, 22 } };
		// data holds one column per inner array, written to B:F down rows 0 to 10, so B1:B11 is
		// the known y and C1:F11 the four x columns.
		for (int c = 0; c < data.length; c++)
			for (int r = 0; r < data[c].length; r++)
				model.setNumber(r, 1 + c, data[c][r]);
		model.recalc();

		// With stats, LINEST gives 5 rows by 4 variables + 1 columns: coefficients in reverse
		// order of the x columns, then the intercept. Rows 3 to 5 have only two values each, and
		// their other places must show #N/A.
		String[][] stats = array("LINEST(B1:B11,C1:F11,TRUE,TRUE)", 0, 7, 4, 11);
		double[][] expected = {
			{ -234.2371645, 2553.21066, 12529.76817, 27.64138737, 52317.83051 },
			{ 13.26801148, 530.6691519, 400.0668382, 5.429374042, 12237.3616 },
			{ 0.996747993, 970.5784629 }, { 459.7536742, 6 }, { 1732393319, 5652135.316 } };
		// The tolerance is relative, 1e-8 of each expected value, since the values range from
		// below 1 to over 1e9.
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < 5; c++)
				if (c < expected[r].length)
					assertEquals(expected[r][c], Double.parseDouble(stats[r][c]), Math.abs(expected[r][c]) * 1e-8);
				else
					assertEquals("#N/A", stats[r][c]);
		assertEquals(158261, number("TREND(B1:B11,C1:F11,{2500,3,2,25})"), 0.5);

		// y = 2x + 1 fits exactly: x of 0, 4, 2, 3 gives 1, 9, 5, 7, so the slope is 2 and the
		// intercept 1.
		assertEquals(2, number("INDEX(LINEST({1,9,5,7},{0,4,2,3}),1)"), 1e-12);
		assertEquals(1, number("INDEX(LINEST({1,9,5,7},{0,4,2,3}),2)"), 1e-12);
		// a variable that adds nothing is left out, its coefficient and error 0
		assertArrayEquals(new String[] { "0", "1", "0" }, array("LINEST({1;2;3;4},{1,2;2,4;3,6;4,8},,TRUE)", 0, 13, 1, 15)[0]);
		// The second x column is twice the first and y equals the first, so the first row, last x
		// first, reads 0, 1 and an intercept of 0.
		assertEquals("0", array("LINEST({1;2;3;4},{1,2;2,4;3,6;4,8},,TRUE)", 0, 13, 1, 15)[1][0]);
		// LOGEST fits y = b·m^x, so element 1 is m and element 2 is b; GROWTH below extends the
		// same curve to x of 17 and 18.
		assertEquals(1.463275628, number("INDEX(LOGEST({33100,47300,69000,102000,150000,220000},{11,12,13,14,15,16}),1)"), 1e-9);
		assertEquals(495.3047702, number("INDEX(LOGEST({33100,47300,69000,102000,150000,220000},{11,12,13,14,15,16}),2)"), 1e-7);
		assertArrayEquals(new String[] { "320196.718363473", "468536.054184049" },
			array("GROWTH({33100,47300,69000,102000,150000,220000},{11,12,13,14,15,16},{17,18})", 0, 13, 0, 14)[0]);
		// Text inside the known y, x of a different length than y, and a zero y that a logarithm
		// cannot take each give their own error.
		assertEquals("#VALUE!", eval("LINEST({1,\"x\",3})"));
		assertEquals("#REF!", eval("TREND({1,2,3},{1,2})"));
		assertEquals("#NUM!", eval("LOGEST({1,0,3})"));

		assertEquals(88, number("MDETERM({1,3,8,5;1,3,6,1;1,1,1,0;7,3,10,2})"), 1e-9);
		// The determinant is 4·0 − (−1)·2 = 2, so the inverse is {0,1;−2,4}/2 = {0,0.5;−1,2}.
		String[][] inverse = array("MINVERSE({4,-1;2,0})", 0, 13, 1, 14);
		assertArrayEquals(new String[] { "0", "0.5" }, inverse[0]);
		assertArrayEquals(new String[] { "-1", "2" }, inverse[1]);
		// A determinant of 1·4 − 2·2 = 0 has no inverse, and a 2×3 array has no determinant.
		assertEquals("#NUM!", eval("MINVERSE({1,2;2,4})"));
		assertEquals("#VALUE!", eval("MDETERM({1,2,3;4,5,6})"));
	}

	@Test
	public void depreciationAndInvestment() throws Exception {
		// DB rounds its rate to three places: 1 − (100000/1000000)^(1/6) ≈ 0.319. The first year
		// covers only 7 of 12 months, 1000000 × 0.319 × 7/12 = 186083.33, and year 7 takes the
		// remaining 5 months, so year 8 lies beyond the life.
		double[] db = { 186083.33, 259639.42, 176814.44, 120410.64, 81999.64, 55841.76, 15845.10 };
		for (int year = 1; year <= 7; year++)
			assertEquals(db[year - 1], number("DB(1000000,100000,6," + year + ",7)"), 0.005);
		assertEquals("#NUM!", eval("DB(1000000,100000,6,8,7)"));

		// Daily over ten years, 2400 × 2/3650 ≈ 1.32 on the first day; monthly, 2400 × 2/120 = 40.
		assertEquals(1.32, number("DDB(2400,300,10*365,1)"), 0.005);
		assertEquals(40, number("DDB(2400,300,10*12,1,2)"), 1e-9);
		// Factor 1.5 over 10 years is 15% a year: 360 in year 1, then 15% of the remaining 2040 is
		// 306.
		assertEquals(306, number("DDB(2400,300,10,2,1.5)"), 1e-9);
		// no lower than the salvage
		assertEquals(22.12, number("DDB(2400,300,10,10)"), 0.005);

		// From 0 to 1, VDB matches the first DDB period; between periods 6 and 18 it sums the
		// monthly depreciation of that stretch.
		assertEquals(1.32, number("VDB(2400,300,10*365,0,1)"), 0.005);
		assertEquals(396.31, number("VDB(2400,300,10*12,6,18)"), 0.005);
		assertEquals(311.81, number("VDB(2400,300,10*12,6,18,1.5)"), 0.005);
		// part of a period, and the switch to straight line that takes the value to the salvage
		assertEquals(315, number("VDB(2400,300,10,0,0.875,1.5)"), 1e-9);
		// As for the line above, 2400 × 0.15 × 0.875 = 315. Over the whole life the total is cost
		// minus salvage, 2400 − 300 = 2100, and an end before the start is #NUM!.
		assertEquals(2100, number("VDB(2400,300,10,0,10)"), 1e-9);
		assertEquals("#NUM!", eval("VDB(2400,300,10,5,4)"));

		// The arguments are the cash flows, then the finance rate, then the reinvestment rate;
		// cutting the series to four flows returns too little and gives a negative rate.
		assertEquals(0.126094, number("MIRR({-120000,39000,30000,21000,37000,46000},0.1,0.12)"), 1e-6);
		assertEquals(-0.048045, number("MIRR({-120000,39000,30000,21000},0.1,0.12)"), 1e-6);
		assertEquals(0.134759, number("MIRR({-120000,39000,30000,21000,37000,46000},0.1,0.14)"), 1e-6);
		// With no negative flow there is nothing to finance, which gives #DIV/0!.
		assertEquals("#DIV/0!", eval("MIRR({1,2,3},0.1,0.1)"));

		// ISPMT is −pv × rate × (1 − per/nper): 8000000 × 0.1/12 × (1 − 1/36) = 64814.81 in the
		// first month; an nper of 0 divides by zero.
		assertEquals(-64814.8148, number("ISPMT(0.1/12,1,36,8000000)"), 1e-4);
		assertEquals(-533333.3333, number("ISPMT(0.1,1,3,8000000)"), 1e-4);
		assertEquals("#DIV/0!", eval("ISPMT(0.1,1,0,100)"));
	}

	@Test
	public void rateReachesTheGivenFutureValue() throws Exception {
		// 100 paid now grows to 200 in 10 periods
		assertEquals(0.0717734625, number("RATE(10,0,-100,200)"), 1e-9);
		// The rate RATE finds is fed back into FV, which must return the given future value of
		// −200.
		assertEquals(-200, number("FV(RATE(12,-100,1000,-200),12,-100,1000)"), 1e-6);
	}

	@Test
	public void distributions() throws Exception {
		// Each inverse takes the probability its distribution gives above and must return the
		// original argument, so the pairs check both directions.
		assertEquals(0.6854706, number("BETADIST(2,8,10,1,3)"), 1e-7);
		assertEquals(2, number("BETAINV(0.685470581,8,10,1,3)"), 1e-8);
		assertEquals(0.054644930, number("TDIST(1.959999998,60,2)"), 1e-9);
		assertEquals(0.027322465, number("TDIST(1.959999998,60,1)"), 1e-9);
		assertEquals(1.959999998, number("TINV(0.054644930,60)"), 1e-7);
		assertEquals(0.01, number("FDIST(15.2068649,6,4)"), 1e-9);
		assertEquals(15.2068649, number("FINV(0.01,6,4)"), 1e-6);
		assertEquals(18.306973, number("CHIINV(0.050001,10)"), 1e-6);
		assertEquals(10.0000112, number("GAMMAINV(0.068094,9,2)"), 1e-6);
		assertEquals(0.3632611, number("HYPGEOMDIST(1,4,8,20)"), 1e-7);
		assertEquals(0.0550487, number("NEGBINOMDIST(10,5,0.25)"), 1e-7);
		// The smallest number of successes whose cumulative probability reaches 0.75: 6 trials at
		// 0.5 give 42/64 ≈ 0.656 up to 3 and 57/64 ≈ 0.891 up to 4.
		assertEquals(4, number("CRITBINOM(6,0.5,0.75)"), 0);
		// far in the tails the inverses still find the value
		assertEquals(49.5421559275237, number("CHIINV(1E-10,3)"), 1e-9);
		assertEquals(99999.9999925, number("TINV(1E-10,2)"), 1e-4);

		// Each formula breaks a range rule: a negative t, a tail count of 3, a probability of 0 or
		// above 1, x outside 1 to 3, zero degrees of freedom or alpha, more sample successes than
		// the sample size, zero successes wanted, or p above 1; the formula is the assert message.
		for (String bad : new String[] { "TDIST(-1,2,1)", "TDIST(1,2,3)", "TINV(0,2)", "BETADIST(4,8,10,1,3)",
				"BETAINV(0,8,10)", "FDIST(1,0,4)", "CHIINV(1.5,2)", "GAMMAINV(0.5,0,1)", "HYPGEOMDIST(5,4,8,20)",
				"NEGBINOMDIST(1,0,0.5)", "CRITBINOM(6,1.5,0.75)" })
			assertEquals(bad, "#NUM!", eval(bad));
	}

	@Test
	public void statisticalTests() throws Exception {
		assertEquals(0.648318, number("FTEST({6,7,9,15,21},{20,28,31,38,40})"), 1e-6);
		String a = "{3,4,5,8,9,1,2,4,5}";
		String b = "{6,19,3,2,14,4,5,17,1}";
		// paired, of the same variance, of different variances (degrees of freedom by Welch)
		assertEquals(0.196016, number("TTEST(" + a + "," + b + ",2,1)"), 1e-6);
		// Types 2 and 3 differ only in the variance estimate and the degrees of freedom, so their
		// p-values are close but not equal.
		assertEquals(0.191995886760396, number("TTEST(" + a + "," + b + ",2,2)"), 1e-12);
		assertEquals(0.202293923368678, number("TTEST(" + a + "," + b + ",2,3)"), 1e-12);
		// One tail halves the two-tailed paired value: 0.196016/2 = 0.098008.
		assertEquals(0.098008, number("TTEST(" + a + "," + b + ",1,1)"), 1e-6);
		// Samples of different lengths cannot be paired, and a type of 4 is out of range.
		assertEquals("#N/A", eval("TTEST({1,2,3},{1,2},2,1)"));
		assertEquals("#NUM!", eval("TTEST(" + a + "," + b + ",2,4)"));

		assertEquals(0.090574, number("ZTEST({3,6,7,8,6,5,4,2,1,9},4)"), 1e-6);
		assertEquals(0.863043, number("ZTEST({3,6,7,8,6,5,4,2,1,9},6)"), 1e-6);
		// Equal values have a standard deviation of 0, which the z statistic divides by.
		assertEquals("#DIV/0!", eval("ZTEST({3,3,3},4)"));

		// In the single-limit form only x = 2 counts, probability 0.1; from 1 to 3 the sum is 0.3
		// + 0.1 + 0.4 = 0.8.
		assertEquals(0.1, number("PROB({0,1,2,3},{0.2,0.3,0.1,0.4},2)"), 1e-12);
		assertEquals(0.8, number("PROB({0,1,2,3},{0.2,0.3,0.1,0.4},1,3)"), 1e-12);
		// Probabilities that sum to 0.5 rather than 1 are refused, and arrays of unequal lengths
		// give #N/A.
		assertEquals("#NUM!", eval("PROB({0,1},{0.2,0.3},1)"));
		assertEquals("#N/A", eval("PROB({0,1},{0.2,0.3,0.5},1)"));
	}

	@Test
	public void textFunctions() throws Exception {
		assertEquals("$1,234.57", eval("USDOLLAR(1234.567)"));
		// Negative decimals round left of the point, so −2 gives 1200; a negative value is shown
		// in parentheses.
		assertEquals("$1,200", eval("USDOLLAR(1234.567,-2)"));
		assertEquals("($0.1230)", eval("USDOLLAR(-0.123,4)"));
		// DOLLAR puts the locale's currency symbol and separators around the same digits
		assertTrue(eval("DOLLAR(1234.567)").matches("\\D*1\\D234\\D57\\D*"));

		// Form 0 is the classic notation, and each higher form allows more subtractive shortcuts
		// for 499, down to ID at form 4.
		String[] forms = { "CDXCIX", "LDVLIV", "XDIX", "VDIV", "ID" };
		for (int form = 0; form <= 4; form++)
			assertEquals(forms[form], eval("ROMAN(499," + form + ")"));
		assertEquals("MMXIII", eval("ROMAN(2013)"));
		// FALSE selects the most concise form, the same as 4; 0 gives empty text, and 4000 lies
		// past the range ROMAN writes.
		assertEquals("ID", eval("ROMAN(499,FALSE)"));
		assertEquals("", eval("ROMAN(0)"));
		assertEquals("#VALUE!", eval("ROMAN(4000)"));

		// Full-width letters, digit and ideographic space turn into their half-width forms, and
		// DBCS goes the other way.
		assertEquals("EXCEL 1", eval("ASC(\"\uFF25\uFF38\uFF23\uFF25\uFF2C\u3000\uFF11\")"));
		assertEquals("\uFF25\uFF38\uFF23\uFF25\uFF2C", eval("DBCS(\"EXCEL\")"));
		// voiced katakana are the kana and the voiced mark in half width
		assertEquals("\uFF76\uFF9E\uFF8A\uFF9F", eval("ASC(\"\u30AC\u30D1\")"));
		assertEquals("\u30AC\u30D1\u30A2", eval("DBCS(\"\uFF76\uFF9E\uFF8A\uFF9F\uFF71\")"));

		// Forms 1, 2 and 3 each write 123 in their own way; 4 is outside the forms NUMBERSTRING
		// takes.
		assertEquals("\u767E\u4E8C\u5341\u4E09", eval("NUMBERSTRING(123,1)"));
		assertEquals("\u58F1\u767E\u5F10\u62FE\u53C2", eval("NUMBERSTRING(123,2)"));
		assertEquals("\u4E00\u4E8C\u4E09", eval("NUMBERSTRING(123,3)"));
		assertEquals("\u4E00\u4E07\u5341", eval("NUMBERSTRING(10010,1)"));
		assertEquals("#NUM!", eval("NUMBERSTRING(1,4)"));
		// Reiwa began on 1 May 2019
		assertEquals("\u4EE4\u548C01\u5E7405\u670801\u65E5", eval("DATESTRING(DATE(2019,5,1))"));
		// One day earlier the date belongs to the preceding era.
		assertEquals("\u5E73\u621031\u5E7404\u670830\u65E5", eval("DATESTRING(DATE(2019,4,30))"));

		// VALUE reads text as typed: currency, thousands, percent, brackets for a negative
		assertEquals(1000, number("VALUE(\"$1,000\")"), 0);
		assertEquals(0.125, number("VALUE(\"12.5%\")"), 1e-12);
		assertEquals(-1234.5, number("VALUE(\"(1,234.5)\")"), 0);
		// A group of two digits after the comma is not a thousands group, so the text is not a
		// number.
		assertEquals("#VALUE!", eval("VALUE(\"1,00\")"));

		model.setText(0, 0, "Tokyo");
		model.setNumber(1, 0, 5);
		// Text gives itself back, and a number cell, which has no phonetic text, gives empty text.
		assertEquals("Tokyo", eval("PHONETIC(A1)"));
		assertEquals("", eval("PHONETIC(A2)"));
	}

	@Test
	public void informationFunctions() throws Exception {
		model.setNumber(1, 1, 2.5);
		model.setText(2, 1, "label");
		// The sheet name appears in the address only when the reference points to another sheet.
		assertEquals("$B$2", eval("CELL(\"address\",B2)"));
		assertEquals("Sheet2!$B$2", eval("CELL(\"address\",Sheet2!B2)"));
		// A range reports its top-left cell, so B2:C5 is row 2; C7 is column 3.
		assertEquals(2, number("CELL(\"row\",B2:C5)"), 0);
		assertEquals(3, number("CELL(\"col\",C7)"), 0);
		assertEquals(2.5, number("CELL(\"contents\",B2)"), 0);
		// v for a value (2.5 in B2), l for the label in B3 and b for the empty B4.
		assertEquals("v", eval("CELL(\"type\",B2)"));
		assertEquals("l", eval("CELL(\"type\",B3)"));
		assertEquals("b", eval("CELL(\"type\",B4)"));
		assertEquals(1, number("CELL(\"protect\",B2)"), 0);
		// An info type outside the known list is #VALUE!.
		assertEquals("#VALUE!", eval("CELL(\"weight\",B2)"));

		// the number format's code, its colour for negatives and its parentheses
		String[][] formats = { { "General", "G" }, { "0.00", "F2" }, { "#,##0", ",0" },
			{ "$#,##0.00_);[Red]($#,##0.00)", "C2-" }, { "0%", "P0" }, { "0.00E+00", "S2" },
			{ "d-mmm-yy", "D1" }, { "m/d/yy h:mm", "D4" }, { "h:mm:ss AM/PM", "D6" }, { "h:mm", "D9" },
			{ "(0.00)", "F2()" } };
		// Each format goes into its own cell A(11+i) and is read back through the same formula
		// cell; the format string is the assert message.
		for (int i = 0; i < formats.length; i++) {
			CellFormat f = model.getCellFormat(10 + i, 0, 10 + i, 0);
			f.setValueFormat(formats[i][0]);
			model.setCellFormat(f, 10 + i, 0, 10 + i, 0);
			assertEquals(formats[i][0], formats[i][1], eval("CELL(\"format\",A" + (11 + i) + ")"));
		}
		// A14 has the [Red] negative section and A21 has (0.00) in parentheses, while A12's 0.00
		// has neither.
		assertEquals(1, number("CELL(\"color\",A14)"), 0);
		assertEquals(1, number("CELL(\"parentheses\",A21)"), 0);
		assertEquals(0, number("CELL(\"parentheses\",A12)"), 0);

		// the label prefix of text by its alignment: general and left ', right ", centred ^
		CellFormat right = model.getCellFormat(2, 2, 2, 2);
		right.setHorizontalAlignment((short) 3);
		model.setCellFormat(right, 2, 2, 2, 2);
		model.setText(2, 2, "right");
		// B3 holds text with general alignment, C3 the right-aligned text, and B2 a number, which
		// has no prefix.
		assertEquals("'", eval("CELL(\"prefix\",B3)"));
		assertEquals("\"", eval("CELL(\"prefix\",C3)"));
		assertEquals("", eval("CELL(\"prefix\",B2)"));

		// setUp made two sheets.
		assertEquals(2, number("INFO(\"numfile\")"), 0);
		assertEquals("Automatic", eval("INFO(\"recalc\")"));
		assertEquals("$A:$A$1", eval("INFO(\"origin\")"));
		assertTrue(eval("INFO(\"system\")").matches("pcdos|mac"));
		// memavail is recognised but has no value here, while an unknown type is #VALUE!.
		assertEquals("#N/A", eval("INFO(\"memavail\")"));
		assertEquals("#VALUE!", eval("INFO(\"weather\")"));
	}

	@Test
	public void functionsOfSingleValuesRunElementByElementOverArrays() throws Exception {
		// A1:A3 hold 1, 2 and 3 for every formula below.
		model.setNumber(0, 0, 1);
		model.setNumber(1, 0, 2);
		model.setNumber(2, 0, 3);

		// in an array formula IF runs per element; MAX skips the FALSE of the first
		assertArrayEquals(new String[] { "3" }, array("MAX(IF(A1:A3>1,A1:A3))", 0, 2, 0, 2)[0]);
		// One column over three rows, so each element lands in its own row.
		String[][] ifs = array("IF(A1:A3>1,A1:A3)", 0, 3, 2, 3);
		assertArrayEquals(new String[] { "FALSE", "2", "3" }, new String[] { ifs[0][0], ifs[1][0], ifs[2][0] });
		// 1/(A−2) is −1, a division by zero and 1; IFERROR replaces only the middle one.
		String[][] errors = array("IFERROR(1/(A1:A3-2),\"none\")", 0, 4, 2, 4);
		assertArrayEquals(new String[] { "-1", "none", "1" }, new String[] { errors[0][0], errors[1][0], errors[2][0] });
		// a single column stands for every column, places past a smaller array are #N/A
		String[][] powers = array("POWER({1;2},{2,3;3,4;4,5})", 0, 5, 2, 6);
		// The 2×1 column is paired with each column of the 3×2 array: 1^2 and 1^3, then 2^3 and
		// 2^4; row 3 has no counterpart in {1;2}.
		assertArrayEquals(new String[] { "1", "1" }, powers[0]);
		assertArrayEquals(new String[] { "8", "16" }, powers[1]);
		assertArrayEquals(new String[] { "#N/A", "#N/A" }, powers[2]);

		// array constants and arguments read as arrays run so in any formula
		assertEquals(6, number("SUMPRODUCT(ABS({-1,-2,3}))"), 0);
		// Two criteria give two counts of 1, summed to 2; ROW gives 1 + 2 + 3 = 6, and LEN gives 1
		// + 2 = 3.
		assertEquals(2, number("SUM(COUNTIF(A1:A3,{1,3}))"), 0);
		assertEquals(6, number("SUMPRODUCT(ROW(A1:A3))"), 0);
		assertEquals(3, number("SUMPRODUCT(LEN({\"a\",\"bb\"}))"), 0);
		// a cell shows the first element
		assertEquals(1, number("ABS({-1,-2})"), 0);
		// outside an array formula an area gives the cell in the formula's row
		model.setFormula(1, 7, "ABS(A1:A3)*10");
		model.recalc();
		// H2 sits in row 2, so A1:A3 reduces to A2 = 2, which times 10 is 20.
		assertEquals(20, model.getNumber(1, 7), 0);
	}
}
