/*
 * Checks text rotation, entry into text-formatted cells, pasting of tabbed text and sheet copying
 * against the .xls, .xlsx and .xlsb writers and readers. savedAndRead writes one book in all three
 * forms and returns a fresh book read from each, so a test can run the same checks three times.
 * checkCopy holds the checks for a copied sheet's own names and print settings, and rules reports
 * where a sheet's first conditional format and first validation apply.
 */
package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/**
 * Text rotation read back from .xlsx and .xlsb, an entry typed into a cell formatted as
 * text, tabbed text with quoted fields pasted, a copied sheet with its own names.
 */
public class EntryFormatCopyTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	// the book saved as .xls, .xlsx and .xlsb, each read back
	private static WorkbookModel[] savedAndRead(WorkbookModel m) throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		// Format code 11 is the .xls form. Of the three readers, only the .xlsb one gets a book
		// that was initialised first.
		m.write(xls, (short) 11);
		WorkbookModel fromXls = new WorkbookModel();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		m.writeXLSX(xlsx);
		WorkbookModel fromXlsx = new WorkbookModel();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		m.writeXLSB(xlsb);
		WorkbookModel fromXlsb = new WorkbookModel();
		fromXlsb.initWorkbook();
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		return new WorkbookModel[] { fromXls, fromXlsx, fromXlsb };
	}

	@Test
	public void rotationReadsBackFromEachFormat() throws Exception {
		// Two rotations, on A1 and A2. Each read book is saved again as .xlsx to find the values
		// in styles.xml, and as .xls to compare POI's rotation with the first file's.
		short[] rotations = { 135, 255 };
		for (int i = 0; i < rotations.length; i++) {
			model.setText(i, 0, "t");
			CellFormat f = model.getCellFormat(i, 0, i, 0);
			f.setOrientation(rotations[i]);
			model.setCellFormat(f, i, 0, i, 0);
		}
		// POI's view of the first .xls is the reference for every re-saved .xls.
		HSSFWorkbook first = new HSSFWorkbook(new ByteArrayInputStream(model.writeToBlob()));
		for (WorkbookModel read : savedAndRead(model)) {
			for (int i = 0; i < rotations.length; i++)
				assertEquals(rotations[i], read.getCellFormat(i, 0, i, 0).getOrientation());
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			read.writeXLSX(again);
			String styles = FileParts.part(again.toByteArray(), "xl/styles.xml");
			assertTrue(styles.contains("textRotation=\"135\"") && styles.contains("textRotation=\"255\""));
			HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(read.writeToBlob()));
			for (int i = 0; i < rotations.length; i++)
				assertEquals(first.getSheetAt(0).getRow(i).getCell(0).getCellStyle().getRotation(),
					poi.getSheetAt(0).getRow(i).getCell(0).getCellStyle().getRotation());
		}
	}

	@Test
	public void entryInATextCellStaysText() throws Exception {
		CellFormat text = model.getCellFormat(0, 0, 0, 0);
		text.setValueFormat("@");
		model.setCellFormat(text, 0, 0, 0, 0);
		// A1 has the @ format, so the entry stays the text 00123. A2 has no such format, so the
		// same entry becomes the number 123.
		model.setEntry(0, 0, "00123");
		model.setEntry(1, 0, "00123");
		assertEquals("00123", model.getText(0, 0));
		assertEquals(123.0, model.getNumber(1, 0), 0);
	}

	@Test
	public void tabbedTextTakesBackQuotedFields() throws Exception {
		model.setText(0, 0, "x\ty");
		model.setText(0, 1, "line1\nline2");
		model.setText(0, 2, "a\"b");
		model.setNumber(1, 0, 5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Format 3 writes tab-separated text. It is decoded as ISO-8859-1 and pasted at row 3,
		// column 0.
		model.write(out, (short) 3);
		String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		CellRange filled = model.setTabbedText(3, 0, false, text);
		// The two written rows fill rows 3 and 4, and the three text cells fill columns 0 to 2.
		assertEquals(4, filled.getRow2());
		assertEquals(2, filled.getCol2());
		for (int c = 0; c < 3; c++)
			assertEquals(model.getText(0, c), model.getText(3, c));
		assertEquals(5.0, model.getNumber(4, 0), 0);
	}

	@Test
	public void copiedSheetHasItsOwnNames() throws Exception {
		model.setNumber(1, 1, 1234.5);
		// Loc is a Sheet1 name for B2, which holds 1234.5, so F1 = Loc*2 gives 2469.
		model.setDefinedName("Sheet1!Loc", "$B$2");
		model.setPrintArea("A1:E10");
		model.setPrintTitles("$1:$1");
		model.setFormula(0, 5, "Loc*2");
		model.setSheet(0);
		// The copy goes to index 1 with its own Loc, print area and print titles.
		model.copySheet(1);
		// The copy's B2 gets 99. checkCopy then finds 198 in the copy's F1 while the original's F1
		// stays 2469, so each sheet's formula uses its own Loc.
		model.setNumber(1, 1, 1, 99);
		model.recalc();
		assertEquals(2469.0, model.getNumber(0, 0, 5), 0);
		checkCopy(model);
		// Each of the three saved forms is read, recalculated and checked the same way.
		for (WorkbookModel read : savedAndRead(model)) {
			read.recalc();
			checkCopy(read);
		}
	}

	@Test
	public void copiedSheetHasItsOwnRules() throws Exception {
		ConditionalFormat between = new ConditionalFormat(model.sheetImpl());
		between.setType((short) 1);
		between.setFormula1("10", 0, 0);
		between.setFormula2("20", 0, 0);
		model.setSelection(0, 0, 7, 0);
		model.setConditionalFormats(new ConditionalFormat[] { between });
		DataValidation whole = model.CreateDataValidation();
		whole.setType(DataValidation.eInteger);
		whole.setFormula1("1", 0, 0);
		whole.setFormula2("10", 0, 0);
		model.setSelection(0, 1, 7, 1);
		model.setDataValidation(whole);
		model.setSheet(0);
		model.copySheet(1);
		model.setSheet(0);
		// Rows 0 and 1 are inserted into sheet 0, which moves its rule and validation down two
		// rows to A3:A10 and B3:B10. The copy keeps A1:A8 and B1:B8, so the areas are not shared.
		model.insertRange(0, 0, 1, 255, (short) 2);
		assertEquals("A3:A10 B3:B10", rules(0));
		assertEquals("A1:A8 B1:B8", rules(1));
	}

	// the area of the sheet's first rule and of its first validation
	private String rules(int nSheet) {
		Worksheet sheet = ((Workbook) model.getBook()).getSheetImpl(nSheet);
		// The first area of the first rule and of the first validation, joined by a space.
		return sheet.getConditionalFormatInfo(0).getAreas()[0] + " " + ((CellRange2[]) sheet.m_validationAreas.get(0))[0];
	}

	private static void checkCopy(WorkbookModel m) throws Exception {
		assertEquals("Sheet1 (2)", m.getSheetName(1));
		// In the copy, Loc refers to the copy's own B2, with the copy's sheet name quoted in the
		// reference.
		assertEquals("'Sheet1 (2)'!$B$2", m.getDefinedName("Sheet1 (2)!Loc"));
		assertEquals(198.0, m.getNumber(1, 0, 5), 0);
		m.setSheet(1);
		assertEquals("'Sheet1 (2)'!A1:E10", m.getPrintArea());
		assertEquals("'Sheet1 (2)'!$1:$1", m.getPrintTitles());
	}
}
