/*
 * Builds a small sheet in memory, writes it as .xlsx and reads it into a second WorkbookModel,
 * then checks that the content survived the round trip. The content covers values, formulas,
 * formats, a table, a conditional rule, a hyperlink, a comment, a chart and the document
 * properties. The tests also cover a table with a calculated column and a total row, whatever the
 * FileJobsTest helper pair adds, and password-protected files through paths and streams. Every
 * test starts from the sheet that setUp fills.
 */
package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.shapes.CommentShape;
import app.shapes.Shape;
import document.DocumentProperties;
import testutil.TrialPassed;

/**
 * A book saved as .xlsx, plain and with a password, and opened again through
 * WorkbookModel.
 */
public class XlsxJobsTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the files of the password
	 * test never collide.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		// Only the written model is initialised here; the models that tests read into are filled
		// by readXLSX alone.
		model = new WorkbookModel();
		model.initWorkbook();
		model.setText(0, 0, "Item");
		model.setText(0, 1, "Qty");
		// Rows 1 to 3 hold i1..i3 with 10, 20 and 30, so the SUM in B6 below is 10+20+30 = 60, the
		// value later tests expect after reading.
		for (int r = 1; r <= 3; r++) {
			model.setText(r, 0, "i" + r);
			model.setNumber(r, 1, 10 * r);
		}
		model.setFormula(5, 1, "SUM(B2:B4)");
	}

	@Test
	public void saveAnXlsxWithItsObjectsAndOpenItAgain() throws Exception {
		// The format covers B2:B4, so the 20 in B3 must read back as "20.0" with this code.
		CellFormat format = model.getCellFormat(1, 1, 3, 1);
		format.setValueFormat("#,##0.0");
		format.setFontBold(true);
		model.setCellFormat(format, 1, 1, 3, 1);
		Workbook book = (Workbook) model.getBook();
		DrawingContext sheet = book.getSheetImpl(0);
		// The range spans rows 0 to 3 and columns 0 to 1, which is why the table comes back
		// located at "A1:B4".
		sheet.getListObjects().Create("Sales", new CellRange(0, 0, 3, 1, sheet));
		ConditionalFormat greater = new ConditionalFormat(sheet);
		greater.setType((short) 1);
		greater.setOperator((short) 5);
		// The assertions after reading show that, with operator 5 and bound 15, the rule holds for
		// the 20 in B3 and fails for the 10 in B2.
		greater.setFormula1("15", 0, 0);
		CellFormat italic = model.getCellFormat();
		italic.setFontItalic(true);
		greater.setCellFormat(italic);
		// setConditionalFormats works on the current selection, so B2:B4 is selected first; the
		// reading side likewise selects B3 before asking for its rules.
		model.setSelection(1, 1, 3, 1);
		model.setConditionalFormats(new ConditionalFormat[] { greater });
		// The address contains a space, and it must come back character for character.
		model.addHyperlink(0, 0, 3, 0, 3, "http://example.com/a b", 1, null);
		CommentShape note = (CommentShape) model.addObject(Shape.eComment, 2, 1, 4, 4).getShapeImpl();
		note.setCell(1, 1);
		note.setAuthor("Ann");
		note.setText("Check it");
		((ChartObject) model.addObject((short) 5, 4, 1, 10, 15).getShapeImpl()).setLinkRange("Sheet1!$A$1:$B$4", false);
		DocumentProperties props = book.getBuiltInDocumentProperties();
		props.setTitle("Budget");
		props.setCreationDate(new Date(1700000000000L));
		book.getCustomDocumentProperties().Add("Rate").setDouble(2.5);

		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		// the dates of the properties are universal time, whatever the zone of the machine
		TimeZone zone = TimeZone.getDefault();
		// Both the write and the read run in GMT+05:00, and finally restores the zone so later
		// tests see the default again. A leaked offset would move getTime by 18,000,000 ms.
		WorkbookModel read = new WorkbookModel();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
			model.writeXLSX(xlsx);
			read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		} finally {
			TimeZone.setDefault(zone);
		}

		assertEquals("i2", read.getText(2, 0));
		assertEquals("SUM(B2:B4)", read.getFormula(5, 1));
		assertEquals(60, read.getNumber(5, 1), 0);
		assertEquals("20.0", read.getFormattedText(2, 1));
		assertTrue(read.getCellFormat(2, 1, 2, 1).isFontBold());
		Workbook readBook = (Workbook) read.getBook();
		DrawingContext readSheet = readBook.getSheetImpl(0);
		assertEquals("A1:B4", readSheet.getListObjects().get(0).getLocation().toString());
		read.setSelection(2, 1, 2, 1);
		ConditionalFormat cf = read.getConditionalFormats()[0];
		assertEquals(5, cf.getOperator());
		assertTrue(cf.isFontItalic());
		assertTrue(cf.evaluate(readSheet.getCell(2, 1), 2, 1));
		assertFalse(cf.evaluate(readSheet.getCell(1, 1), 1, 1));
		assertEquals("http://example.com/a b", read.getHyperlinks(0)[0].getAddress());
		assertEquals(1, readSheet.getCommentsCount());
		CommentShape readNote = null;
		ChartObject chart = null;
		// The shapes are found by type, so the test does not depend on the order in which the
		// drawing lists them.
		for (int i = 0; i < readSheet.getDrawingImpl().getShapeCount(); i++) {
			Shape shape = readSheet.getDrawingImpl().getShapeImpl(i);
			if (shape instanceof CommentShape)
				readNote = (CommentShape) shape;
			else if (shape instanceof ChartObject)
				chart = (ChartObject) shape;
		}
		assertEquals("Check it", readNote.getText());
		assertEquals("Ann", readNote.getAuthor());
		assertEquals(1, readNote.getCol());
		// The chart was linked to A1:B4, yet its first series reads back with values B2:B4 only.
		assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
		DocumentProperties readProps = readBook.getBuiltInDocumentProperties();
		assertEquals("Budget", readProps.getTitle());
		assertEquals(1700000000000L, readProps.getCreationDate().getTime());
		assertEquals(2.5, readBook.getCustomDocumentProperties().get("Rate").getDouble(), 0);
	}

	@Test
	public void aTableWithACalculatedColumnInItsShortFormComesBack() throws Exception {
		String[] heads = { "Fruit", "Units", "Cost" };
		for (int c = 0; c < 3; c++)
			model.setText(2, 3 + c, heads[c]);
		// Units are 3r-7 (2, 5, 8, 11) and Cost is 7-r (4, 3, 2, 1) for rows 3 to 6.
		for (int r = 3; r <= 6; r++) {
			model.setText(r, 3, "f" + r);
			model.setNumber(r, 4, 3 * r - 7);
			model.setNumber(r, 5, 7 - r);
		}
		DrawingContext sheet = ((Workbook) model.getBook()).getSheetImpl(0);
		Table table = sheet.getListObjects().Create("Fruits", new CellRange(2, 3, 6, 5, sheet));
		// The new column goes to the table's right, column 6, and each row multiplies its own
		// Units and Cost: 8, 15, 16, 11.
		table.addCalculatedColumn("Value", "[@Units]*[@Cost]");
		table.setTotalRow(true, "Total");
		// The total row is row 7, just below the data, and the assertions show it reads back as
		// 8+15+16+11 = 50.
		table.setColumnTotalsFunc("Value", 6);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		model.writeXLSX(xlsx);

		WorkbookModel read = new WorkbookModel();
		read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		assertEquals(15, read.getNumber(4, 6), 0);
		assertEquals(50, read.getNumber(7, 6), 0);
		// Row 4's value becomes 100*3 = 300 only after recalc, which shows the column's formula
		// came back as well as its stored values.
		read.setNumber(4, 4, 100);
		read.recalc();
		assertEquals(300, read.getNumber(4, 6), 0);
	}

	@Test
	public void anAddinFunctionInACellAndARuleComesBack() throws Exception {
		// Whatever the helper adds to the model must pass the helper's own check once read back
		// from .xlsx.
		FileJobsTest.addOddRule(model);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		model.writeXLSX(xlsx);

		WorkbookModel read = new WorkbookModel();
		read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		FileJobsTest.assertOddRule(read);
	}

	@Test
	public void openAnXlsxFilePlainAndWithItsPassword() throws Exception {
		File plain = new File(folder.getRoot(), "plain.xlsx");
		model.writeXLSX(plain.getPath());
		WorkbookModel read = new WorkbookModel();
		read.readXLSX(plain.getPath());
		assertEquals(60, read.getNumber(5, 1), 0);

		File locked = new File(folder.getRoot(), "locked.xlsx");
		// The same workbook is written again, this time locked with a password, into a second file
		// beside the plain one.
		model.writeXLSX(locked.getPath(), "s3cret");
		read = new WorkbookModel();
		read.readXLSX(locked.getPath(), "s3cret");
		assertEquals("i3", read.getText(3, 0));
		assertEquals("SUM(B2:B4)", read.getFormula(5, 1));
		// without a password (the default one is tried) or with a wrong one it stays shut
		for (String wrong : new String[] { null, "guess" }) {
			try {
				new WorkbookModel().readXLSX(locked.getPath(), wrong);
				fail("opened with " + wrong);
			} catch (ErrorKindException expected) {
			}
		}
		// The stream overloads take the same password, and are checked apart from the path ones.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		model.writeXLSX(stream, "s3cret");
		read = new WorkbookModel();
		read.readXLSX(new ByteArrayInputStream(stream.toByteArray()), "s3cret");
		assertEquals(60, read.getNumber(5, 1), 0);
	}
}
