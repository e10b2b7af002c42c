package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/**
 * The rules the .xls, .xlsb and text files rest on: how numbers are packed, shared strings that
 * run over record boundaries, formula references to other sheets, the choice of encryption and
 * the quoting of tab separated text.
 */
public class FileRulesTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	private WorkbookModel reopen() throws Exception {
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readFromBlob(model.writeToBlob());
		return read;
	}

	/** The number records of row 0 of the first sheet, as "type@column". */
	private List<String> numberRecordsOfRow0() throws Exception {
		DataInputRecord in = FileParts.workbookRecords(model.writeToBlob());
		List<String> found = new ArrayList<String>();
		for (int id; (id = in.readRecord()) != -1;) {
			if (id != 0x203 && id != 0x27E && id != 0xBD)
				continue;
			if (in.getShort() == 0)
				found.add((id == 0x203 ? "NUMBER" : id == 0x27E ? "RK" : "MULRK") + "@" + in.getShort());
		}
		return found;
	}

	@Test
	public void numbersGoAsRkWhenItHoldsThemExactly() throws Exception {
		// whole numbers of 30 bits, doubles whose low 34 bits are 0, and hundredths of either
		double[] values = { 1, -7, 0.5, 0.01, 536870912, Math.PI, 1.0 / 3, 123456.78, -536870913.5, 1e-300 };
		for (int c = 0; c < values.length; c++)
			model.setNumber(0, c, values[c]);
		assertEquals(java.util.Arrays.asList("MULRK@0", "NUMBER@5", "NUMBER@6", "RK@7", "NUMBER@8", "NUMBER@9"),
			numberRecordsOfRow0());
		WorkbookModel read = reopen();
		for (int c = 0; c < values.length; c++)
			assertEquals(Double.doubleToLongBits(values[c]), Double.doubleToLongBits(read.getNumber(0, c)));
	}

	@Test
	public void sharedStringsRunOnInContinueRecords() throws Exception {
		for (int r = 0; r < 3000; r++)
			model.setText(r, 0, "item " + r);
		StringBuilder wide = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			wide.append("\u03a9\u20acx");
		StringBuilder narrow = new StringBuilder();
		for (int i = 0; i < 10000; i++)
			narrow.append((char) ('a' + i % 26));
		model.setText(0, 1, wide.toString());
		model.setText(1, 1, narrow.toString());
		model.setText(2, 1, "item 2999");

		WorkbookModel read = reopen();
		for (int r = 0; r < 3000; r += 37)
			assertEquals("item " + r, read.getText(r, 0));
		assertEquals("item 2999", read.getText(2999, 0));
		assertEquals(wide.toString(), read.getText(0, 1));
		assertEquals(narrow.toString(), read.getText(1, 1));
		assertEquals("item 2999", read.getText(2, 1));
	}

	@Test
	public void anXlsbRecordHoldsItsWholeBody() throws Exception {
		// 10000 characters take 20000 bytes: one shared string record with a three-byte length
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 10000; i++)
			text.append((char) ('a' + i % 26));
		model.setText(0, 0, text.toString());
		model.setText(1, 0, "after");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSB(out);
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(text.toString(), read.getText(0, 0));
		assertEquals("after", read.getText(1, 0));
	}

	@Test
	public void anXlsbTintLightensTheColourByItsShareOfTheWholeRange() throws Exception {
		CellFormat f = model.getCellFormat(0, 0, 0, 0);
		f.setPattern((short) 1);
		f.setPatternFG(new app.drawing.ColorValue(0xFF0000));
		model.setCellFormat(f, 0, 0, 0, 0);
		// the red fill marked as tinted by 0x3FFF of 0x7FFF, half-way to white
		byte[] file = FileParts.replaceInParts(FileParts.save(model, "xlsb"), "xl/styles",
				"\u0005\n\u0000\u0000\u00ff\u0000\u0000", "\u0004\n\u00ff\u003f\u00ff\u0000\u0000");
		int rgb = FileParts.open(file, "xlsb").getCellFormat(0, 0, 0, 0).getPatternFG().getRGB() & 0xFFFFFF;
		assertEquals(0xFF, rgb >> 16);
		assertEquals(0x80, rgb >> 8 & 0xFF, 2);
	}

	@Test
	public void formulasKeepTheirReferencesToOtherSheets() throws Exception {
		model.setNumSheets(4);
		model.setSheetName(1, "My Data");
		model.setNumber(1, 0, 0, 2);
		model.setNumber(1, 1, 1, 3);
		model.setNumber(2, 0, 0, 10);
		model.setNumber(3, 0, 0, 20);
		model.setDefinedName("Total", "SUM(Sheet3:Sheet4!$A$1)");
		String[] formulas = { "SUM('My Data'!A1:B2)", "SUM(Sheet3:Sheet4!A1)", "'My Data'!$A$1*2", "Total*2",
			"COUNTIF('My Data'!A1:B2,\">1\")", "Sheet3!A1&\"x\"", "SUM(#REF!)" };
		String[] values = { "5", "30", "4", "60", "2", "10x", "#REF!" };
		for (int i = 0; i < formulas.length; i++)
			model.setFormula(0, i, 0, formulas[i]);

		WorkbookModel xls = reopen();
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		model.writeXLSB(xlsb);
		WorkbookModel bin = new WorkbookModel();
		bin.initWorkbook();
		bin.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkbookModel read : new WorkbookModel[] { xls, bin }) {
			for (int i = 0; i < formulas.length; i++) {
				assertEquals(formulas[i], read.getFormula(0, i, 0));
				assertEquals(values[i], read.getText(0, i, 0));
			}
			assertEquals("SUM(Sheet3:Sheet4!$A$1)", read.getDefinedName("Total"));
		}
	}

	@Test
	public void namesOfAnotherBookComeBackFromTheXls() throws Exception {
		Workbook book = (Workbook) model.getBook();
		app.calc.ExternalBook.RWExternalBook other = book.getCalcEngine().makeExternalBook().getRWExternalBook();
		other.setName("Other.xls");
		other.addSheets(new ArrayList(java.util.Arrays.asList("Data")));
		other.addNames(book.getGroup(), new ArrayList(java.util.Arrays.asList("Rate", "Tax")));
		book.getCalcEngine().addExternalBook(other.getSupBook(), book);
		String[] formulas = { "[Other.xls]!Tax*2", "[Other.xls]!Rate+[Other.xls]Data!A1" };
		for (int i = 0; i < formulas.length; i++)
			model.setFormula(i, 0, formulas[i]);
		WorkbookModel xls = reopen();
		for (int i = 0; i < formulas.length; i++)
			assertEquals(formulas[i], xls.getFormula(i, 0));
	}

	@Test
	public void theSaveOptionsChooseXorObfuscationOrRc4() throws Exception {
		model.setText(0, 0, "secret text");
		Workbook book = (Workbook) model.getBook();
		EncryptionMode[] modes = { EncryptionMode.XOR, EncryptionMode.RC4, EncryptionMode.AUTO };
		int[] kinds = { 1, 2, 2 };
		for (int i = 0; i < modes.length; i++) {
			for (String password : new String[] { "pw", "VelvetSweatshop" }) {
				SaveOptions options = new SaveOptions();
				options.getSecurity().setOpenPassword(password);
				options.getSecurity().getDocumentEncryption().setMode(modes[i]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				book.write(null, out, FileFormat.EXCEL_97_WORKBOOK, options);
				// the text is not in the file as it is
				assertFalse(out.toString("ISO-8859-1").contains("secret text"));

				Workbook read = new Workbook();
				read.initBook();
				// the format's default password opens a file saved with it without being asked for
				FileOpenOptions open = password.equals("pw") ? new FileOpenOptions(password) : new FileOpenOptions();
				WorkbookFileInfo info = read.read(out.toByteArray(), open);
				assertEquals(modes[i] + " " + password, kinds[i], info.getEncryption());
				assertEquals("secret text", new WorkbookModel(read).getText(0, 0));
			}
		}
	}

	@Test
	public void aWriteGivenACodePageSavesTheWorkbook() throws Exception {
		model.setText(0, 0, "caf\u00e9");
		Workbook book = (Workbook) model.getBook();
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		// the short is a code page, not a file type: the book goes out as .xls
		read.readFromBlob(book.write(null, (short) 1252));
		assertEquals("caf\u00e9", read.getText(0, 0));
	}

	@Test
	public void tabTextQuotesFieldsWithTabsQuotesAndLineBreaks() throws Exception {
		String[] texts = { "plain", "5\" disk", "two\nlines", "a\tb", "\"quoted\"" };
		for (int i = 0; i < texts.length; i++)
			model.setText(0, i, texts[i]);
		model.setText(1, 0, "next row");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, (short) 3);
		assertEquals("plain\t\"5\"\" disk\"\t\"two\nlines\"\t\"a\tb\"\t\"\"\"quoted\"\"\"\r\nnext row\t\t\t\t\r\n",
			out.toString("windows-1252"));

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], read.getText(0, i));
		assertEquals("next row", read.getText(1, 0));

		// a quote inside a field that does not start with one is just a character
		read.read(new ByteArrayInputStream("say \"hi\"\t\"x\ty\"z\r\n".getBytes("windows-1252")));
		assertEquals("say \"hi\"", read.getText(0, 0));
		assertEquals("x\tyz", read.getText(0, 1));
	}

	/** A metafile record: its type, its size, then the given 32-bit values. */
	private static void putRecord(java.nio.ByteBuffer b, int type, int... values) {
		b.putInt(type).putInt(8 + 4 * values.length);
		for (int v : values)
			b.putInt(v);
	}

	@Test
	public void metafilesAndBitmapsComeBackAsTheFilesTheyWere() throws Exception {
		// an EMF: the header record (bounds, frame in 1/100 mm, " EMF", version, size, records...), the end record
		java.nio.ByteBuffer emf = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		putRecord(emf, 1, 0, 0, 99, 49, 0, 0, 2646, 1323, 0x464D4520, 0x10000, 128, 2, 1, 0, 0, 0, 1280, 1024, 320, 240,
			0, 0, 0, 320000, 240000);
		putRecord(emf, 14, 0, 16, 20);
		// a WMF: the placeable header (key, box 0,0-1000,500, 1440 units per inch, checksum), then the metafile
		java.nio.ByteBuffer wmf = java.nio.ByteBuffer.allocate(40).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		wmf.putInt(0x9AC6CDD7).putShort((short) 0).putInt(0).putShort((short) 1000).putShort((short) 500)
			.putShort((short) 1440).putInt(0).putShort((short) (0xCDD7 ^ 0x9AC6 ^ 1000 ^ 500 ^ 1440));
		wmf.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(9).putShort((short) 0).putInt(3)
			.putShort((short) 0);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(5, 3, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED),
			"bmp", bmp);
		byte[][] pictures = { emf.array(), wmf.array(), bmp.toByteArray() };
		for (int i = 0; i < pictures.length; i++)
			model.addPicture(1, 2 * i, 3, 2 * i + 1, pictures[i]);

		SheetDrawing dg = ((Workbook) reopen().getBook()).getSheetImpl(0).getDrawingImpl();
		assertEquals(pictures.length, dg.getShapeCount());
		for (int i = 0; i < pictures.length; i++)
			assertArrayEquals(pictures[i], ((app.shapes.PictureShape) dg.getShapeImpl(i)).getImageData());
	}
}
