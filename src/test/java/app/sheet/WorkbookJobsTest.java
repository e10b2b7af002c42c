package app.sheet;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.drawing.ColorValue;
import testutil.TrialPassed;

/**
 * The workbook jobs through the library's own entry points: a blank book, cells and formulas,
 * the book's structure, protection, cell formats, copying a book with undo and listeners, and
 * range operations.
 */
public class WorkbookJobsTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	@Test
	public void createABlankBook() throws Exception {
		assertEquals(1, model.getNumSheets());
		assertEquals("Sheet1", model.getSheetName(0));
		assertEquals(0, model.getType(0, 0));

		Workbook book = new Workbook();
		book.initBook();
		assertEquals(1, book.getSheetCount());
		assertEquals("Sheet1", book.getSheet(0).getName());
	}

	@Test
	public void editCellsAndRecalculate() throws Exception {
		model.setText(0, 0, "Price");
		model.setNumber(1, 0, 2.5);
		model.setEntry(2, 0, "4");
		model.setFormula(3, 0, "A2*A3+1");
		model.setEntry(4, 0, "=IF(A4>10,\"big\",\"small\")");
		model.setEntry(5, 0, "true");
		assertEquals("Price", model.getText(0, 0));
		assertEquals(11.0, model.getNumber(3, 0), 0);
		assertEquals("A2*A3+1", model.getFormula(3, 0));
		assertEquals("big", model.getText(4, 0));
		assertEquals("TRUE", model.getFormattedText(5, 0));
		model.setText(6, 0, "two\nlines");
		assertEquals("two\nlines", model.getText(6, 0));
		assertTrue(model.getCellFormat(6, 0, 6, 0).getAlignFormat().isWordWrap());
		assertEquals("Price", model.getText(0, 0));

		model.setNumber(1, 0, 10);
		assertEquals(41.0, model.getNumber(3, 0), 0);
		model.clearRange(1, 0, 2, 0, (short) 1);
		assertEquals(0, model.getType(1, 0));
		assertEquals("small", model.getText(4, 0));

		model.setAutoRecalc(false);
		model.setNumber(1, 0, 3);
		model.setNumber(2, 0, 3);
		model.recalc();
		assertEquals(10.0, model.getNumber(3, 0), 0);
	}

	@Test
	public void changeTheBookStructure() throws Exception {
		model.setNumSheets(3);
		model.setSheetName(1, "Data");
		model.setNumber(1, 0, 0, 21);
		model.setFormula(0, 0, 0, "Data!A1*2");
		model.setSheetName(1, "Input");
		assertEquals("Input!A1*2", model.getFormula(0, 0, 0));

		// Sheet1 Input Sheet3 -> Sheet2 Sheet1 Input Sheet3 -> Input Sheet2 Sheet1 Sheet3
		model.insertSheets(0, 1);
		assertEquals(4, model.getNumSheets());
		model.setSheet(2);
		model.moveSheet(0);
		assertEquals("Input", model.getSheetName(0));
		assertEquals("Sheet1", model.getSheetName(2));
		assertEquals("Input!A1*2", model.getFormula(2, 0, 0));
		assertEquals(42.0, model.getNumber(2, 0, 0), 0);

		model.setSheet(0);
		model.copySheet(1);
		assertEquals(5, model.getNumSheets());
		assertEquals("Input (2)", model.getSheetName(1));
		assertEquals(21.0, model.getNumber(1, 0, 0), 0);
		model.deleteSheets(1, 1);
		assertEquals(4, model.getNumSheets());

		model.setDefinedName("Rate", "Input!$A$1");
		assertEquals("Input!$A$1", model.getDefinedName("Rate"));
		model.setFormula(2, 1, 0, "Rate+1");
		assertEquals(22.0, model.getNumber(2, 1, 0), 0);
		model.deleteDefinedName("Rate");
		model.recalc();
		assertEquals("#NAME?", model.getText(2, 1, 0));

		model.setSheet(2);
		model.setPrintArea("A1:D6");
		model.setPrintTitles("$1:$1");
		assertEquals("Sheet1!A1:D6", model.getPrintArea());
		assertEquals("Sheet1!$1:$1", model.getPrintTitles());
	}

	@Test
	public void protectSheetsAndTheBook() throws Exception {
		CellFormat unlocked = model.getCellFormat(1, 1, 1, 1);
		unlocked.setAllDefined(false);
		unlocked.setLocked(false);
		model.setCellFormat(unlocked, 1, 1, 1, 1);
		model.setSheetProtection(0, true, "secret", 0);
		assertTrue(model.isSheetProtected(0));
		try {
			model.setNumber(0, 0, 1);
			fail("a locked cell of a protected sheet took a value");
		} catch (SheetException expected) {
		}
		model.setNumber(1, 1, 7);
		assertEquals(7.0, model.getNumber(1, 1), 0);
		try {
			model.setSheetProtection(0, false, "guess", 0);
			fail("the sheet was unprotected with a wrong password");
		} catch (ProtectionException expected) {
		}
		model.setSheetProtection(0, false, "secret", 0);
		model.setNumber(0, 0, 1);

		Workbook book = (Workbook) model.getBook();
		model.setNumSheets(2);
		book.setProtection(true, "book", Integer.MIN_VALUE);
		assertTrue(book.isPasswordProtected());
		String[] refused = { "insert", "move", "copy" };
		for (int i = 0; i < refused.length; i++) {
			try {
				if (i == 0)
					model.insertSheets(0, 1);
				else if (i == 1)
					model.moveSheet(2);
				else
					model.copySheet(2);
				fail("a protected book let a sheet " + refused[i]);
			} catch (ProtectionException expected) {
			}
		}
		assertEquals("Sheet1", model.getSheetName(0));
		model.setBookProtection(false, "book", 0);
		model.moveSheet(2);
		assertEquals("Sheet2", model.getSheetName(0));
		model.insertSheets(0, 1);
		assertEquals(3, model.getNumSheets());
	}

	@Test
	public void formatCells() throws Exception {
		model.setNumber(0, 0, 1234.567);
		CellFormat f = model.getCellFormat(0, 0, 0, 0);
		f.setValueFormat("#,##0.00");
		f.setFontBold(true);
		f.setFontName("Courier New");
		f.setHorizontalAlignment((short) 3);
		f.setPattern((short) 1);
		f.setPatternFG(new ColorValue(0xFF0000));
		f.setBottomBorder((short) 2);
		model.setCellFormat(f, 0, 0, 0, 0);
		assertEquals("1,234.57", model.getFormattedText(0, 0));

		CellFormat g = model.getCellFormat(0, 0, 0, 0);
		assertEquals("#,##0.00", g.getValueFormat());
		assertTrue(g.isFontBold());
		assertEquals("Courier New", g.getFontName());
		assertEquals(3, g.getHorizontalAlignment());
		assertEquals(1, g.getPattern());
		assertEquals(0xFF0000, g.getPatternFG().getRGB() & 0xFFFFFF);
		assertEquals(2, g.getBottomBorder());
		assertFalse(model.getCellFormat(0, 1, 0, 1).isFontBold());

		CellFormat merge = model.getCellFormat(2, 0, 3, 1);
		merge.setAllDefined(false);
		merge.setMergeCells(true);
		model.setCellFormat(merge, 2, 0, 3, 1);
		assertTrue(model.getCellFormat(2, 0, 3, 1).isMergeCells());
		assertEquals(new CellRange2(2, 0, 3, 1), ((Worksheet) model.getBook().getSheet(0)).getMergedCell(3, 1));

		CellFormat rightToLeft = model.getCellFormat(4, 0, 4, 0);
		rightToLeft.setAllDefined(false);
		rightToLeft.setReadingOrder((short) 2);
		model.setCellFormat(rightToLeft, 4, 0, 4, 0);
		assertEquals(2, model.getCellFormat(4, 0, 4, 0).getReadingOrder());
	}

	@Test
	public void copyABookUndoAndListen() throws Exception {
		model.setNumber(0, 0, 5);
		model.setFormula(0, 1, "A1*2");
		model.setDefinedName("Five", "Sheet1!$A$1");
		CellFormat bold = model.getCellFormat(0, 0, 0, 0);
		bold.setFontBold(true);
		model.setCellFormat(bold, 0, 0, 0, 0);
		Workbook book = (Workbook) model.getBook();
		final int[] modified = { 0 };
		BookListener listener = new BookListener.Adapter() {
			@Override
			public void modified(int part, int modify, int s1, int s2, int c1, int r1, int c2, int r2) {
				modified[0]++;
			}
		};
		book.addBookListener(listener);
		model.setNumber(0, 0, 6);
		assertTrue(modified[0] > 0);
		book.removeBookListener(listener);

		Workbook copy = new Workbook();
		copy.initBook();
		copy.copyAll(book);
		WorkbookModel copied = new WorkbookModel(copy);
		assertEquals("A1*2", copied.getFormula(0, 0, 1));
		assertEquals(12.0, copied.getNumber(0, 0, 1), 0);
		assertEquals("Sheet1!$A$1", copied.getDefinedName("Five"));
		assertTrue(copied.getCellFormat(0, 0, 0, 0).isFontBold());
		// the copy's cells use the copy's own formats and fonts
		FormatAttributes format = copy.getSheetImpl(0).getCell(0, 0).getFormat();
		assertTrue(copy.m_formats.find(format) >= 0);
		assertTrue(copy.m_fonts.find(format.m_font) >= 0);
		copied.setNumber(0, 0, 0, 100);
		assertEquals(200.0, copied.getNumber(0, 0, 1), 0);
		assertEquals(12.0, model.getNumber(0, 1), 0);

		BookEdit edit = BookEdit.getGlobalEdit(model.getSSView(), "Edit");
		model.setNumber(0, 0, 50);
		model.insertSheets(1, 1);
		edit.undo();
		assertEquals(1, model.getNumSheets());
		assertEquals(12.0, model.getNumber(0, 0, 1), 0);
		edit.redo();
		assertEquals(2, model.getNumSheets());
		assertEquals(100.0, model.getNumber(0, 0, 1), 0);
		edit.die();
	}

	@Test
	public void rangeOperations() throws Exception {
		model.setNumber(0, 0, 3);
		model.setNumber(1, 0, 1);
		model.setNumber(2, 0, 2);
		model.setFormula(0, 1, "A1*10");
		model.copyRange(0, 1, 0, 1, model, 1, 1, 2, 1);
		assertEquals("A2*10", model.getFormula(1, 1));
		assertEquals(20.0, model.getNumber(2, 1), 0);

		model.sort(0, 0, 2, 1, false, new int[] { 1 });
		assertEquals(1.0, model.getNumber(0, 0), 0);
		assertEquals(30.0, model.getNumber(2, 1), 0);

		model.setFormula(3, 0, "SUM(A1:A3)");
		model.insertRange(1, 0, 1, 1, (short) 3);
		assertEquals("SUM(A1:A4)", model.getFormula(4, 0));
		model.deleteRange(0, 0, 0, 1, (short) 3, false);
		assertEquals("SUM(A1:A3)", model.getFormula(3, 0));
		assertEquals(5.0, model.getNumber(3, 0), 0);

		model.setText(5, 0, "Alpha beta");
		TextFinder found = model.findFirst(0, 0, 10, 5, "BETA", 0);
		assertEquals(5, found.getRow());
		assertTrue(model.replace("beta", "gamma", 0, found));
		assertEquals("Alpha gamma", model.getText(5, 0));

		CellRange filled = model.setTabbedText(7, 0, false, "x\t1\ny\t2\n");
		assertEquals(new CellRange2(7, 0, 8, 1), new CellRange2(filled.getRow1(), filled.getCol1(),
			filled.getRow2(), filled.getCol2()));
		assertEquals(2.0, model.getNumber(8, 1), 0);

		model.subTotal(7, 0, 8, 1, 0, new int[] { 1 });
		assertEquals("x Total", model.getText(8, 0));
		assertEquals("SUBTOTAL(9,$B$8:$B$8)", model.getFormula(8, 1));
		assertEquals("Grand Total", model.getText(11, 0));
		assertEquals(3.0, model.getNumber(11, 1), 0);
	}

	@Test
	public void twoBooksCopyIntoEachOtherAtOnce() throws Exception {
		WorkbookModel other = new WorkbookModel();
		other.initWorkbook();
		model.setNumber(0, 0, 1);
		other.setNumber(0, 0, 2);
		Thread[] copies = new Thread[2];
		java.util.concurrent.CyclicBarrier start = new java.util.concurrent.CyclicBarrier(2);
		for (int t = 0; t < 2; t++) {
			WorkbookModel from = t == 0 ? model : other, to = t == 0 ? other : model;
			copies[t] = new Thread(() -> {
				try {
					start.await();
					for (int i = 0; i < 50000; i++)
						from.copyRange(0, 0, 0, 0, 0, to, 0, 0, 1, 0, 1);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			copies[t].setDaemon(true);
			copies[t].start();
		}
		for (Thread copy : copies) {
			copy.join(10000);
			assertFalse("the copies wait on each other", copy.isAlive());
		}
		assertEquals(2.0, model.getNumber(0, 1), 0);
		assertEquals(1.0, other.getNumber(0, 1), 0);
	}

	@Test
	public void sheetsPastTheLastAreNotDeleted() throws Exception {
		Workbook book = (Workbook) model.getBook();
		model.setNumSheets(3);
		try {
			book.deleteSheets(2, 2);
			fail();
		} catch (app.collation.XmlParseException expected) {
		}
		assertEquals(3, book.getSheetCount());
	}

	@Test
	public void theFormatOfABadRangeLeavesTheBookUnlocked() throws Exception {
		Workbook book = (Workbook) model.getBook();
		try {
			book.getCellFormat(0, -1, 0, 0, -1, 0);
			fail();
		} catch (app.collation.XmlParseException expected) {
		}
		assertFalse(book.hasLock());
	}
}
