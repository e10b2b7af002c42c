/*
 * Covers the finer rules an .xlsx round trip depends on, and for some of them also inspects the
 * saved package. saveAndOpen writes the model and keeps the bytes in written, and part then pulls
 * one XML part out of those bytes. So a test must call saveAndOpen before part, and part always
 * sees the latest save. Each test builds a fresh book in setUp, changes it, saves and reads it,
 * and asserts both on the raw XML and on the model read back.
 */
package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import R.AutoFilter;
import app.drawing.ColorValue;
import app.calc.ExternalBook;
import app.drawing.TintedColorValue;
import testutil.FileParts;
import testutil.TrialPassed;

/**
 * What an .xlsx round trip rests on: shared or inline text, number formats by id, theme colours,
 * merged cells, names of the book and of a sheet, the sheet's view, rows, filter and validations,
 * references into another book.
 */
public class XlsxRulesTest {

	private WorkbookModel model;
	private Workbook book;
	/**
	 * This field is only set by saveAndOpen, and after a second save it holds the newer bytes.
	 */
	private byte[] written;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
		book = (Workbook) model.getBook();
	}

	private WorkbookModel saveAndOpen() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSX(out);
		written = out.toByteArray();
		// The read model is not given initWorkbook; readXLSX fills it from the bytes alone.
		WorkbookModel read = new WorkbookModel();
		read.readXLSX(new ByteArrayInputStream(written));
		return read;
	}

	/**
	 * Returns the text of the named part of the last save, or null when the package has no such
	 * part, as the inline-text test relies on.
	 */
	private String part(String name) throws Exception {
		return FileParts.part(written, name);
	}

	@Test
	public void textIsSharedOrInline() throws Exception {
		// The characters < & > " must be escaped when written and restored exactly when read.
		model.setText(0, 0, "a<&>\"b");
		model.setText(1, 0, "a<&>\"b");
		// A leading space must survive, so the written text has to keep its whitespace.
		model.setText(2, 0, " lead");
		WorkbookModel read = saveAndOpen();
		// Three cells refer to shared strings (count) but only two distinct texts exist
		// (uniqueCount), because A1 and A2 share one entry.
		assertTrue(part("xl/sharedStrings.xml").contains("count=\"3\" uniqueCount=\"2\""));
		assertEquals("a<&>\"b", read.getText(1, 0));
		assertEquals(" lead", read.getText(2, 0));

		// With inline text each cell carries its own string, so the package has no sharedStrings
		// part at all.
		model.setInlineCellTextMode(true);
		read = saveAndOpen();
		assertNull(part("xl/sharedStrings.xml"));
		assertEquals("a<&>\"b", read.getText(0, 0));
		assertEquals(" lead", read.getText(2, 0));
	}

	@Test
	public void numberFormatsGoByTheirIds() throws Exception {
		model.setNumber(0, 0, 0.1234);
		model.setNumber(0, 1, -1234.5678);
		CellFormat percent = model.getCellFormat(0, 0, 0, 0);
		percent.setValueFormat("0.00%");
		model.setCellFormat(percent, 0, 0, 0, 0);
		CellFormat custom = model.getCellFormat(0, 1, 0, 1);
		custom.setValueFormat("#,##0.000;[Red]-#,##0.000");
		model.setCellFormat(custom, 0, 1, 0, 1);
		WorkbookModel read = saveAndOpen();
		String styles = part("xl/styles.xml");
		// a built-in format by its id alone, the book's own one with its code
		assertTrue(styles.contains("<xf numFmtId=\"10\""));
		// A built-in format is written by its id only, while the custom code below gets a
		// formatCode entry of its own.
		assertFalse(styles.contains("numFmtId=\"10\" formatCode"));
		assertTrue(styles.contains("formatCode=\"#,##0.000;[Red]-#,##0.000\""));
		// 0.1234 shown as "0.00%" gives 12.34%.
		assertEquals("12.34%", read.getFormattedText(0, 0));
		assertEquals("0.00%", read.getCellFormat(0, 0, 0, 0).getValueFormat());
		// The negative section applies, so -1234.5678 is shown rounded to three decimals with
		// grouping as -1,234.568.
		assertEquals("-1,234.568", read.getFormattedText(0, 1));
		assertEquals("#,##0.000;[Red]-#,##0.000", read.getCellFormat(0, 1, 0, 1).getValueFormat());
	}

	@Test
	public void themeColoursKeepTheirThemeIndex() throws Exception {
		book.setThemeContent("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:themeElements>"
			+ "<a:clrScheme name=\"S\"><a:dk1><a:sysClr val=\"windowText\"/></a:dk1><a:lt1><a:sysClr val=\"window\"/></a:lt1>"
			+ "<a:dk2><a:srgbClr val=\"1F497D\"/></a:dk2><a:lt2><a:srgbClr val=\"EEECE1\"/></a:lt2><a:accent1><a:srgbClr val=\"4F81BD\"/>"
			+ "</a:accent1><a:accent2><a:srgbClr val=\"C0504D\"/></a:accent2></a:clrScheme></a:themeElements></a:theme>");
		model.setNumber(0, 0, 1);
		CellFormat fill = model.getCellFormat(0, 0, 0, 0);
		fill.setPattern((short) 1);
		// The RGB given matches accent2 of the theme above, and the colour is written as theme 5
		// rather than as a plain RGB.
		fill.setPatternFG(new TintedColorValue(new ColorValue(0xC0504D), 5, 0));
		model.setCellFormat(fill, 0, 0, 0, 0);
		WorkbookModel read = saveAndOpen();
		assertTrue(part("xl/styles.xml").contains("<fgColor theme=\"5\"/>"));
		assertNotNull(part("xl/theme/theme1.xml"));
		ColorValue fg = read.getCellFormat(0, 0, 0, 0).getPatternFG();
		assertEquals(5, ((TintedColorValue) fg).getThemeIndex());
		// The mask keeps the low 24 bits, so only the colour itself is compared and any higher
		// byte is ignored.
		assertEquals(0xC0504D, fg.getRGB() & 0xFFFFFF);
	}

	@Test
	public void mergedCellsAndNamesOfTheBookAndOfASheet() throws Exception {
		model.setNumSheets(2);
		// The four-argument setters take the sheet first: A1 is 1 on the first sheet and 2 on the
		// second.
		model.setNumber(0, 0, 0, 1);
		model.setNumber(1, 0, 0, 2);
		CellFormat merge = model.getCellFormat(2, 0, 3, 1);
		// Defined attributes are cleared before merging is set, so the format applied to A3:B4 is
		// mainly about merging.
		merge.setAllDefined(false);
		merge.setMergeCells(true);
		model.setCellFormat(merge, 2, 0, 3, 1);
		DrawingContext second = book.getSheetImpl(1);
		book.setDefinedName("Rate", "Sheet1!$A$1", 0, 0);
		// The same name, Rate, is defined a second time, scoped to the second sheet and pointing
		// at that sheet's A1.
		book.setDefinedName(second, second, 0, 0, "Rate", "Sheet2!$A$1", book.getGroup().getBasicLocaleInfo(536870912));
		model.setFormula(0, 1, 0, "Rate*10");
		model.setFormula(1, 1, 0, "Rate*10");
		model.setSheet(1);
		model.setPrintArea("A1:B2");
		WorkbookModel read = saveAndOpen();
		// The print area was set while sheet 1 was current, so it is written as a name local to
		// that sheet.
		assertTrue(part("xl/workbook.xml").contains("<definedName name=\"_xlnm.Print_Area\" localSheetId=\"1\">"));
		// Asking for any cell inside the merge, here B4, returns the whole merged range A3:B4.
		assertEquals(new CellRange2(2, 0, 3, 1), ((Worksheet) read.getBook().getSheet(0)).getMergedCell(3, 1));
		// each sheet's formula finds its own Rate: the book's on the first, the local one on the second
		assertEquals(10, read.getNumber(0, 1, 0), 0);
		assertEquals(20, read.getNumber(1, 1, 0), 0);
		read.setSheet(1);
		assertEquals("Sheet2!A1:B2", read.getPrintArea());
	}

	@Test
	public void aNameOfASheetWhoseNameNeedsQuotesKeepsItsFormula() throws Exception {
		model.setNumSheets(2);
		// This sheet name begins with a digit and contains a space, so every reference to it needs
		// quotes.
		model.setSheetName(1, "2024 Plan");
		model.setNumber(1, 1, 1, 7);
		DrawingContext second = book.getSheetImpl(1);
		book.setDefinedName(second, second, 0, 0, "Loc", "'2024 Plan'!$B$2", book.getGroup().getBasicLocaleInfo(536870912));
		model.setFormula(0, 0, 0, "'2024 Plan'!Loc*2");
		assertEquals("'2024 Plan'!Loc*2", model.getFormula(0, 0, 0));
		WorkbookModel read = saveAndOpen();
		assertEquals("'2024 Plan'!Loc*2", read.getFormula(0, 0, 0));
		// Recalculating after the read shows the local name still resolves: B2 holds 7, so 7*2 =
		// 14.
		read.recalc();
		assertEquals(14, read.getNumber(0, 0, 0), 0);
	}

	@Test
	public void viewRowsFilterAndValidationsOfASheet() throws Exception {
		String[] qty = { "Qty", "1", "2", "3", "4" };
		for (int r = 0; r < qty.length; r++)
			model.setEntry(r, 0, qty[r]);
		// Row 8 has no cells at all; its height alone must keep the row in the file.
		model.setRowHeight(8, 8, 600, false, false);
		model.freezePanes(1, 0, 1, 0, false);
		model.getSheetViewInfo().setShowGridLines(false);
		model.getSheetViewInfo().setScale(150);
		DrawingContext sheet = book.getSheetImpl(0);
		sheet.getDataFilter().startAutoFilter(new CellRange2(0, 0, 4, 0));
		// The two criteria are joined by and, as filter.isAnd confirms after reading.
		sheet.getDataFilter().getAutoFilter(0).setCriteria((short) 6, "2", (short) 1, "4", true);
		FileJobsTest.addPositiveRule((Worksheet) sheet);

		WorkbookModel read = saveAndOpen();
		SheetViewInfo view = read.getSheetViewInfo();
		assertTrue(view.isFrozenPanes());
		// The panes were frozen with the first argument 1, yet the view read back reports split
		// row 2.
		assertEquals(2, view.getSplitRow());
		assertFalse(view.isShowGridLines());
		assertEquals(150, view.getScale());
		// a row with a height and no cells
		assertEquals(600, read.getRowHeight(8));
		Worksheet readSheet = (Worksheet) read.getBook().getSheet(0);
		AutoFilter filter = readSheet.getDataFilter().getAutoFilter(0);
		assertTrue(filter.isAnd());
		assertEquals(6, filter.getFirstCriterion().info.op);
		assertEquals(1, filter.getSecondCriterion().info.op);
		assertEquals(4, filter.getSecondCriterion().info.number, 0);
		// Row 3 lies inside the rule the helper added, and the rule's type, operator, bound and
		// error text must all come back.
		DataValidation v = readSheet.getValidation(3, 0);
		assertEquals(DataValidation.eInteger, v.getType());
		assertEquals(DataValidation.eGreater, v.getOperator());
		assertEquals("0", v.getFormula1(0, 0));
		assertEquals("positive!", v.getErrorBoxText());
	}

	@Test
	public void conditionalFormatsSetAgainOnASelectionReplaceTheFirst() throws Exception {
		DrawingContext sheet = book.getSheetImpl(0);
		ConditionalFormat[] sets = new ConditionalFormat[2];
		for (int i = 0; i < 2; i++) {
			sets[i] = new ConditionalFormat(sheet);
			sets[i].setType((short) 2);
			// Each rule's formula is given relative to A1; the second set on the same A1:A4
			// replaces the first.
			sets[i].setFormula1(i == 0 ? "A1>1" : "A1<0", 0, 0);
			model.setSelection(0, 0, 3, 0);
			model.setConditionalFormats(new ConditionalFormat[] { sets[i] });
		}
		model.setSelection(1, 0, 1, 0);
		assertEquals("A1<0", model.getConditionalFormats()[0].getFormula1(0, 0));
		WorkbookModel read = saveAndOpen();
		read.setSelection(1, 0, 1, 0);
		// The formula is relative to the asked cell, so asking from row 1 turns A1<0 into A2<0.
		assertEquals("A2<0", read.getConditionalFormats()[0].getFormula1(1, 0));
	}

	@Test
	public void referencesIntoAnotherBookGoByItsPlaceAndComeBackByName() throws Exception {
		model.setNumSheets(2);
		// this book's own sheets are a supporting book too, listed before the other one
		model.setFormula(0, 0, 0, "Sheet2!A1");
		// the other book as a link part gives it: its name, sheet names and a name used in it
		ExternalBook.RWExternalBook other = book.getCalcEngine().makeExternalBook().getRWExternalBook();
		other.setName("Other.xlsx");
		other.addSheets(new ArrayList(Arrays.asList("Data", "My Data")));
		other.addNames(book.getGroup(), new ArrayList(Arrays.asList("Rate")));
		book.getCalcEngine().addExternalBook(other.getSupBook(), book);
		String[] formulas = { "Sheet2!A1", "[Other.xlsx]Data!A1", "SUM('[Other.xlsx]My Data'!$A$1:$B$2)*2",
			"[Other.xlsx]!Rate*2", "SUM('[Other.xlsx]Data:My Data'!A1)" };
		// Index 0 was already set above, before the other book existed, so the loop starts at 1.
		for (int i = 1; i < formulas.length; i++)
			model.setFormula(0, 0, i, formulas[i]);
		model.setDefinedName("Ext", "[Other.xlsx]Data!$C$3");
		model.setNumber(0, 9, 1);
		model.setNumber(1, 9, 2);
		// The chart is first linked to J1:J2 (1 and 2), and then its series is pointed at the
		// other book instead.
		ChartObject chart = (ChartObject) model.addObject((short) 5, 4, 1, 10, 15).getShapeImpl();
		chart.setLinkRange("Sheet1!$J$1:$J$2", false);
		chart.setSeriesYValueFormula(0, "[Other.xlsx]Data!$A$1:$A$2");

		WorkbookModel xlsx = saveAndOpen();
		// The book's own sheets take the first place in the list, so in .xlsx the other book is
		// referred to as [1].
		assertTrue(part("xl/worksheets/sheet1.xml").contains("<f>[1]Data!A1</f>"));
		// a chart's series too
		assertTrue(part("xl/charts/chart1.xml").contains("<c:f>[1]Data!$A$1:$A$2</c:f>"));
		Workbook readBook = (Workbook) xlsx.getBook();
		ChartObject readChart = null;
		for (int i = 0; i < readBook.getSheetImpl(0).getDrawingImpl().getShapeCount(); i++)
			if (readBook.getSheetImpl(0).getDrawingImpl().getShapeImpl(i) instanceof ChartObject)
				readChart = (ChartObject) readBook.getSheetImpl(0).getDrawingImpl().getShapeImpl(i);
		assertEquals("[Other.xlsx]Data!$A$1:$A$2", readChart.getSeriesYValueFormula(0));
		assertTrue(part("xl/workbook.xml").contains("<definedName name=\"Ext\">[1]Data!$C$3</definedName>"));
		assertTrue(part("xl/externalLinks/_rels/externalLink1.xml.rels").contains("Target=\"Other.xlsx\" TargetMode=\"External\""));
		// the book read back, saved as .xlsb: there its own sheets come after the other book
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The book that was read back is saved again as .xlsb and read into a third model, where
		// the order of the books is reversed.
		xlsx.writeXLSB(out);
		WorkbookModel xlsb = new WorkbookModel();
		// Unlike the .xlsx reads, this model is initialised before readXLSB.
		xlsb.initWorkbook();
		xlsb.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		// Both read models must give back every formula and the Ext name by the book's name,
		// whatever index each format used.
		for (WorkbookModel read : new WorkbookModel[] { xlsx, xlsb }) {
			for (int i = 0; i < formulas.length; i++)
				assertEquals(formulas[i], read.getFormula(0, 0, i));
			assertEquals("[Other.xlsx]Data!$C$3", read.getDefinedName("Ext"));
		}
	}
}
