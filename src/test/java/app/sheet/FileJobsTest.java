package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import R.AutoFilterManager;
import app.collation.XmlParseException;
import app.shapes.CommentShape;
import app.shapes.PictureShape;
import app.shapes.Shape;
import app.drawing.Font;
import app.drawing.TextRuns;
import testutil.TrialPassed;

/**
 * A book saved as .xls (plain and with a password), as tab separated text and
 * as .xlsb, and opened again through the library's entry points; a broken .xls is refused.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	/** Two sheets with text, numbers, formulas over both sheets, a defined name and a cell format. */
	private void fillBook(WorkbookModel m) throws Exception {
		m.setNumSheets(2);
		m.setSheetName(1, "Data");
		m.setNumber(1, 0, 0, 21.5);
		m.setText(0, 0, "Price");
		m.setNumber(1, 0, 2.5);
		m.setNumber(2, 0, -3);
		m.setFormula(3, 0, "SUM(A2:A3)+Data!A1");
		m.setFormula(4, 0, "IF(A2>1,\"big\",\"small\")");
		m.setDefinedName("Rate", "Data!$A$1");
		m.setFormula(5, 0, "Rate*2");
		CellFormat f = m.getCellFormat(1, 0, 1, 0);
		f.setValueFormat("#,##0.00");
		f.setFontBold(true);
		f.setFontName("Courier New");
		m.setCellFormat(f, 1, 0, 1, 0);
	}

	private static void assertBook(WorkbookModel m) throws Exception {
		assertEquals(2, m.getNumSheets());
		assertEquals("Data", m.getSheetName(1));
		assertEquals("Price", m.getText(0, 0));
		assertEquals("2.50", m.getFormattedText(1, 0));
		assertEquals("SUM(A2:A3)+Data!A1", m.getFormula(3, 0));
		assertEquals(21.0, m.getNumber(3, 0), 0);
		assertEquals("big", m.getText(4, 0));
		assertEquals("Data!$A$1", m.getDefinedName("Rate"));
		assertEquals(43.0, m.getNumber(5, 0), 0);
		CellFormat f = m.getCellFormat(1, 0, 1, 0);
		assertEquals("#,##0.00", f.getValueFormat());
		assertTrue(f.isFontBold());
		assertEquals("Courier New", f.getFontName());
		assertFalse(m.getCellFormat(2, 0, 2, 0).isFontBold());
	}

	@Test
	public void saveAnXlsAndOpenItAgain() throws Exception {
		model.setDefaultFont("Verdana", 240);
		fillBook(model);
		// tab colours: one by its RGB value, one by its palette index (SHEETEXT)
		((Worksheet) model.getBook().getSheet(0)).setSheetTabColor(new app.drawing.ColorValue(0x336699, 10));
		((Worksheet) model.getBook().getSheet(1)).setSheetTabColor(new app.drawing.ColorValue(12));
		String path = new File(folder.getRoot(), "book.xls").getPath();
		model.write(path, (short) 11);

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		assertEquals(11, read.read(path));
		assertBook(read);
		assertEquals(0x336699, ((Worksheet) read.getBook().getSheet(0)).getSheetTabColor().getRGB());
		assertEquals(12, ((Worksheet) read.getBook().getSheet(1)).getSheetTabColor().getIndex());
		// the blob form is the same file
		WorkbookModel blob = new WorkbookModel();
		blob.initWorkbook();
		blob.readFromBlob(model.writeToBlob());
		assertBook(blob);
		// read and saved again, the book keeps its fonts: the file's take the places of the defaults
		WorkbookModel again = new WorkbookModel();
		again.initWorkbook();
		again.readFromBlob(blob.writeToBlob());
		assertBook(again);
		assertEquals(240, again.getDefaultFontSize());
		assertEquals(model.bookImpl().getFontCount(), again.bookImpl().getFontCount());
	}

	@Test
	public void theXlsKeepsViewsFiltersLinksDrawingsAndProperties() throws Exception {
		String[][] data = { { "Name", "Region" }, { "Ann", "East" }, { "Bob", "West" }, { "Cid", "East" } };
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < 2; c++)
				model.setText(r, c, data[r][c]);
		model.setNumSheets(2);
		model.setSheet(1);
		model.freezePanes(1, 0, 1, 0, false);
		model.setShowGridLines(false);
		model.setViewScale(150);
		model.setSheet(0);
		Workbook book = (Workbook) model.getBook();
		AutoFilterManager filter = book.getSheetImpl(0).getDataFilter();
		filter.startAutoFilter(new CellRange2(0, 0, 3, 1));
		filter.getAPI().getFilter(1).setCriteria((short) 2, "East");
		model.addHyperlink(0, 0, 0, 0, 0, "https://example.org/", 1, "Example");
		model.addHyperlink(0, 1, 0, 1, 0, "Sheet2!A1", 0, null);
		CommentShape note = (CommentShape) model.addObject(Shape.eComment, 3, 1, 5, 4).getShapeImpl();
		note.setCell(1, 2);
		note.setAuthor("Ann");
		note.setText("Check\nthis");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		Shape pictureShape = model.addPicture(1.5, 6, 4, 9.25, png.toByteArray()).getShapeImpl();
		ChartObject chart = (ChartObject) model.addObject((short) 5, 4, 1, 10, 15).getShapeImpl();
		chart.setLinkRange("Sheet1!$A$1:$B$4", false);
		ConditionalFormat east = new ConditionalFormat(book.getSheetImpl(0));
		east.setType((short) 2);
		east.setFormula1("B1=\"East\"", 0, 0);
		CellFormat bold = model.getCellFormat();
		bold.setFontBold(true);
		east.setCellFormat(bold);
		model.setSelection(1, 0, 3, 1);
		model.setConditionalFormats(new ConditionalFormat[] { east });
		DataValidation list = new DataValidation((Worksheet) book.getSheetImpl(0));
		list.setType(3);
		list.setFormula1("\"East,West\"", 0, 0);
		list.setErrorBoxText("a region");
		CellRangeList regions = new CellRangeList();
		regions.add(new CellRange2(1, 1, 3, 1));
		list.setRanges(regions);
		((Worksheet) book.getSheetImpl(0)).addValidation(list);
		book.getBuiltInDocumentProperties().setTitle("Regions");
		book.getCustomDocumentProperties().Add("Project").setText("Apollo");
		byte[] file = model.writeToBlob();

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readFromBlob(file);
		assertEquals(0, read.getSheet());
		read.setSheet(1);
		SheetViewInfo view = read.getSheetViewInfo();
		assertTrue(view.isFrozenPanes());
		assertEquals(2, view.getSplitRow());
		assertFalse(view.isShowGridLines());
		assertEquals(150, read.getViewScale());
		read.setSheet(0);
		assertTrue(read.getSheetViewInfo().isShowGridLines());

		Workbook readBook = (Workbook) read.getBook();
		DrawingContext sheet = readBook.getSheetImpl(0);
		AutoFilterManager readFilter = sheet.getDataFilter();
		assertEquals(2, readFilter.getAutoFilterCount());
		assertTrue(readFilter.getAPI().getFilter(0).isShowAll());
		assertFalse(readFilter.getAPI().getFilter(1).isShowAll());
		assertTrue(read.isRowHidden(2));

		HyperlinkApi[] links = read.getHyperlinks(0);
		assertEquals(2, links.length);
		assertEquals("https://example.org/", links[0].getAddress());
		assertEquals(1, links[0].getLinkType());
		assertEquals("Example", links[0].getText());
		assertEquals("Sheet2!A1", links[1].getAddress());
		assertEquals(0, links[1].getLinkType());

		// the note, the picture and the chart come back
		assertEquals(3, sheet.getDrawingImpl().getShapeCount());
		CommentShape readNote = (CommentShape) sheet.getDrawingImpl().getShapeImpl(0);
		assertEquals("Check\nthis", readNote.getText());
		assertEquals("Ann", readNote.getAuthor());
		assertEquals(1, readNote.getRow());
		assertEquals(2, readNote.getCol());
		assertEquals(note.getClientAnchor().toString(), readNote.getClientAnchor().toString());
		assertEquals(1, sheet.getCommentsCount());
		PictureShape picture = (PictureShape) sheet.getDrawingImpl().getShapeImpl(1);
		assertArrayEquals(png.toByteArray(), picture.getImageData());
		assertEquals(pictureShape.getClientAnchor().toString(), picture.getClientAnchor().toString());
		assertEquals("Sheet1!$B$2:$B$4", ((ChartObject) sheet.getDrawingImpl().getShapeImpl(2)).getSeriesYValueFormula(0));

		read.setSelection(2, 1, 2, 1);
		ConditionalFormat[] formats = read.getConditionalFormats();
		assertEquals(1, formats.length);
		assertEquals("B3=\"East\"", formats[0].getFormula1(2, 0));
		assertTrue(formats[0].isFontBold());
		DataValidation readList = ((Worksheet) sheet).getValidation(2, 1);
		assertEquals("\"East,West\"", readList.getFormula1(0, 0));
		assertEquals("a region", readList.getErrorBoxText());

		assertEquals("Regions", readBook.getBuiltInDocumentProperties().getTitle());
		assertEquals("Apollo", readBook.getCustomDocumentProperties().get("Project").getText());
	}

	@Test
	public void theXlsbKeepsViewsFiltersLinksFormatsAndParts() throws Exception {
		String[] qty = { "Qty", "1", "2", "3", "4" };
		for (int r = 0; r < qty.length; r++)
			model.setEntry(r, 0, qty[r]);
		model.setNumSheets(2);
		model.freezePanes(1, 0, 1, 0, false);
		model.getSheetViewInfo().setScale(150);
		model.setSheet(1);
		// a split that is not frozen
		model.getSheetViewInfo().setPane(false, false, 3, 0, 0, 0, 1);
		model.setSheet(0);
		Workbook book = (Workbook) model.getBook();
		DrawingContext sheet = book.getSheetImpl(0);
		sheet.getDataFilter().startAutoFilter(new CellRange2(0, 0, 4, 0));
		sheet.getDataFilter().getAutoFilter(0).setCriteria((short) 6, "2", (short) 5, "b", true);
		addPositiveRule((Worksheet) sheet);
		model.addHyperlink(0, 0, 2, 0, 2, "https://example.org/a b", 1, "Example");
		((Worksheet) sheet).addHyperlink(1, 2, 1, 2, "Sheet2!A1", 0, "a tip", false, false);
		ConditionalFormat between = new ConditionalFormat(sheet);
		between.setType((short) 1);
		between.setOperator((short) 1);
		between.setFormula1("2", 0, 0);
		between.setFormula2("3", 0, 0);
		CellFormat bold = model.getCellFormat();
		bold.setFontBold(true);
		between.setCellFormat(bold);
		ConditionalFormat expr = new ConditionalFormat(sheet);
		expr.setType((short) 2);
		expr.setFormula1("MOD(A1,2)=0", 0, 0);
		ConditionalFormat icons = new ConditionalFormat(sheet);
		icons.setType((short) 6);
		icons.getIconSet().setIconSet(8);
		model.setSelection(1, 0, 4, 0);
		model.setConditionalFormats(new ConditionalFormat[] { between, expr, icons });
		CommentShape note = (CommentShape) model.addObject(Shape.eComment, 3, 1, 5, 4).getShapeImpl();
		note.setCell(1, 2);
		note.setAuthor("Ann");
		note.setText("Check\nthis");
		ChartObject chart = (ChartObject) model.addObject((short) 5, 4, 1, 10, 15).getShapeImpl();
		chart.setLinkRange("Sheet1!$A$1:$A$5", false);
		for (int r = 10; r <= 12; r++) {
			model.setText(r, 1, r == 10 ? "Item" : "i" + r);
			model.setText(r, 2, "Val");
		}
		sheet.getListObjects().Create("Items", new CellRange(10, 1, 12, 2, sheet));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSB(out);

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		read.setSheet(0);
		assertTrue(read.getSheetViewInfo().isFrozenPanes());
		assertEquals(2, read.getSheetViewInfo().getSplitRow());
		assertEquals(150, read.getSheetViewInfo().getScale());
		read.setSheet(1);
		assertFalse(read.getSheetViewInfo().isFrozenPanes());
		assertEquals(3, read.getSheetViewInfo().getSplitCol());
		read.setSheet(0);

		Worksheet readSheet = (Worksheet) read.getBook().getSheet(0);
		R.AutoFilter filter = readSheet.getDataFilter().getAutoFilter(0);
		assertTrue(filter.isAnd());
		assertEquals(6, filter.getFirstCriterion().info.op);
		assertEquals(2, filter.getFirstCriterion().info.number, 0);
		assertEquals(5, filter.getSecondCriterion().info.op);
		assertEquals("b", filter.getSecondCriterion().text);
		DataValidation v = readSheet.getValidation(3, 0);
		assertEquals(DataValidation.eGreater, v.getOperator());
		assertEquals("0", v.getFormula1(0, 0));
		assertEquals("positive!", v.getErrorBoxText());

		HyperlinkApi[] links = read.getHyperlinks(0);
		assertEquals("https://example.org/a b", links[0].getAddress());
		assertEquals("Example", links[0].getText());
		assertEquals("Sheet2!A1", links[1].getAddress());
		assertEquals("a tip", links[1].getTip());

		read.setSelection(2, 0, 2, 0);
		ConditionalFormat[] formats = read.getConditionalFormats();
		assertEquals(3, formats.length);
		assertTrue(formats[0].isFontDefined() && formats[0].isFontBold());
		assertEquals("3", formats[0].getFormula2(2, 0));
		assertEquals("MOD(A3,2)=0", formats[1].getFormula1(2, 0));
		assertEquals(8, formats[2].getIconSet().getIconSet());
		assertEquals(75, Double.parseDouble(formats[2].getIconSet().getIconCriteria()[3].getValue()), 0);

		DrawingContext readDrawing = ((Workbook) read.getBook()).getSheetImpl(0);
		assertEquals(1, readDrawing.getCommentsCount());
		CommentShape readNote = (CommentShape) readDrawing.getComments().get(0);
		assertEquals("Check\nthis", readNote.getText());
		assertEquals("Ann", readNote.getAuthor());
		boolean bChart = false;
		for (int i = 0; i < readDrawing.getDrawingImpl().getShapeCount(); i++)
			bChart |= readDrawing.getDrawingImpl().getShapeImpl(i) instanceof ChartObject;
		assertTrue(bChart);
		assertEquals("Items", readDrawing.getListObjects().get(0).getName());
		assertEquals("B11:C13", readDrawing.getListObjects().get(0).getLocation().toString());
	}

	@Test
	public void anXlsWithAPasswordOpensOnlyWithIt() throws Exception {
		fillBook(model);
		Workbook book = (Workbook) model.getBook();
		book.setProtection(true, "structure", Integer.MIN_VALUE);
		SaveOptions options = new SaveOptions();
		options.getSecurity().setOpenPassword("s3cret");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(null, out, FileFormat.EXCEL_97_WORKBOOK, options);

		Workbook opened = new Workbook();
		opened.initBook();
		WorkbookFileInfo info = opened.read(out.toByteArray(), new FileOpenOptions("s3cret"));
		assertEquals(2, info.getEncryption());
		WorkbookModel read = new WorkbookModel(opened);
		assertBook(read);
		assertTrue(opened.isPasswordProtected());

		for (String wrong : new String[] { "guess", null }) {
			Workbook refused = new Workbook();
			refused.initBook();
			try {
				refused.read(out.toByteArray(), wrong != null ? new FileOpenOptions(wrong) : new FileOpenOptions());
				fail("opened with " + wrong);
			} catch (XmlParseException expected) {
				assertTrue(expected.getCause() instanceof PasswordException);
			}
		}
	}

	@Test
	public void aPasswordGivenToTheModelStaysWithTheFileWhenSavedAgain() throws Exception {
		fillBook(model);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, new WriteOptions((short) 11).setOpenPassword("s3cret"));

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		assertEquals(2, read.read(new ByteArrayInputStream(out.toByteArray()), new FileOpenOptions("s3cret")).getEncryption());
		assertBook(read);
		// saved again, twice: the password and the cipher of the file read are kept
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		read.write(new ByteArrayOutputStream(), (short) 11);
		read.write(again, (short) 11);
		Workbook refused = new Workbook();
		refused.initBook();
		try {
			refused.read(again.toByteArray(), new FileOpenOptions());
			fail("opened without the password");
		} catch (XmlParseException expected) {
			assertTrue(expected.getCause() instanceof PasswordException);
		}
		WorkbookModel reread = new WorkbookModel();
		reread.initWorkbook();
		assertEquals(2, reread.read(new ByteArrayInputStream(again.toByteArray()), new FileOpenOptions("s3cret")).getEncryption());
		assertBook(reread);
		// text has no password: it is left out, not refused
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		read.write(text, (short) 3);
		assertTrue(text.toString("windows-1252").startsWith("Price"));
	}

	@Test
	public void saveTabSeparatedTextAndReadItBack() throws Exception {
		model.setText(0, 0, "Name");
		model.setText(0, 1, "Note");
		model.setText(1, 0, "Ann");
		model.setText(1, 1, "said \"hi\"\tand left");
		model.setNumber(2, 0, 1234.5);
		model.setFormula(2, 1, "A3*2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, (short) 3);
		assertEquals("Name\tNote\r\nAnn\t\"said \"\"hi\"\"\tand left\"\r\n1234.5\t2469\r\n", out.toString("windows-1252"));

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		assertEquals(3, read.read(new ByteArrayInputStream(out.toByteArray())));
		assertEquals("said \"hi\"\tand left", read.getText(1, 1));
		assertEquals(1234.5, read.getNumber(2, 0), 0);
		assertEquals(2469.0, read.getNumber(2, 1), 0);
	}

	@Test
	public void saveAnXlsbAndOpenItAgain() throws Exception {
		fillBook(model);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSB(out);

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertBook(read);
	}

	/** Formulas POI's HSSF wrote, one-argument SUMs as tAttr sum, survive .xls and .xlsb. */
	@Test
	public void formulasOfAnotherProgramsXlsSurviveXlsAndXlsb() throws Exception {
		String[] cases = { "SUM(B2:B4)", "9", "IF(B2>1,SUM(B2:B4),0)", "9", "SUM(Sales:Rates!C2)", "110",
			"SUM({1,2;3,4})", "10", "SUM((B2:B3,B4))", "9", "SUM(B2:B4 B3:C3)", "3", "SUM(OFFSET(A1,1,1,3,1))", "9",
			"SUM(B2:C3)", "20", "SUM(Rates!C2)", "100", "SUM(B2:B4)/COUNT(B2:B4)", "3", "AVERAGE(B2:B4)", "3",
			"SUM(B2,B3)", "5", "VLOOKUP(\"ink\",A2:B4,2,FALSE)", "3", "INDEX(B2:B4,MATCH(\"cap\",A2:A4,0))", "4",
			"CHOOSE(2,B2,B3,B4)", "3", "UPPER(A2)&\"-\"&LEN(A3)", "PEN-3", "LEFT(A4,2)", "ca",
			"MID(\"spreadsheet\",3,4)", "read", "YEAR(DATE(2024,2,29))", "2024", "DATE(2024,3,1)-DATE(2024,2,1)", "29",
			"WEEKDAY(DATE(2024,1,1))", "2", "B2^2+B3*B4-C2/5", "14", "-B2%", "-0.02", "B2<>B3", "TRUE",
			"\"a\"&\"b\"=\"ab\"", "TRUE", "SUM(B2:B4)&\" units\"", "9 units", "MAX(B2:B4)-MIN(B2:B4)", "2",
			"IF(SUM(B2:B4)>5,\"many\",\"few\")", "many", "ROUND(SUM(C2:C3)/3,2)", "5" };
		HSSFWorkbook poi = new HSSFWorkbook();
		org.apache.poi.ss.usermodel.Sheet sales = poi.createSheet("Sales");
		poi.createSheet("Rates").createRow(1).createCell(2).setCellValue(100);
		String[] names = { "pen", "ink", "cap" };
		for (int r = 1; r <= 3; r++) {
			org.apache.poi.ss.usermodel.Row row = sales.createRow(r);
			row.createCell(0).setCellValue(names[r - 1]);
			row.createCell(1).setCellValue(r + 1);
			row.createCell(2).setCellValue(15 - 5 * r);
		}
		for (int i = 0; i < cases.length; i += 2)
			sales.createRow(i / 2 + 5).createCell(4).setCellFormula(cases[i]);
		ByteArrayOutputStream file = new ByteArrayOutputStream(), xls = new ByteArrayOutputStream();
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		poi.write(file);
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.read(new ByteArrayInputStream(file.toByteArray()));
		read.write(xls, (short) 11);
		read.writeXLSB(xlsb);
		for (int kind = 0; kind < 3; kind++) {
			if (kind > 0) {
				read = new WorkbookModel();
				read.initWorkbook();
				if (kind == 1)
					read.read(new ByteArrayInputStream(xls.toByteArray()));
				else
					read.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
			}
			for (int i = 0; i < cases.length; i += 2)
				assertEquals(cases[i] + "=" + cases[i + 1], read.getFormula(i / 2 + 5, 4) + "=" + read.getText(i / 2 + 5, 4));
		}
	}

	private static ControlHost addControl(Worksheet sheet, int kind, int row1, int col1, int row2, int col2) {
		AnchoredRange anchor = new AnchoredRange();
		anchor.set(row1, col1, row2, col2);
		ControlHost control = new ControlHost(sheet, anchor);
		control.m_eControl = (short) kind;
		control.initProperties();
		sheet.getDrawingImpl().addShape(control);
		return control;
	}

	@Test
	public void theXlsKeepsTextBoxesCheckBoxesAndListBoxes() throws Exception {
		String[] colours = { "red", "green", "blue" };
		for (int r = 0; r < colours.length; r++)
			model.setText(r, 0, colours[r]);
		Workbook book = (Workbook) model.getBook();
		DrawingContext sheet = book.getSheetImpl(0);
		Shape box = model.addObject((short) 3, 1, 1, 4, 5).getShapeImpl();
		box.setName("Note box");
		box.setText("Hello box");
		box.setFillColor(0x336699);
		box.m_ct.getMFText().setHorizontalAlignment(2);
		Font bold = new Font(book.getFont(0));
		bold.m_bBold = true;
		TextRuns runs = new TextRuns();
		runs.setFont(book.getFont(0));
		runs.setFont(bold, 6, 3, 9);
		box.m_ct.getMFText().setRuns(runs);
		ControlHost check = addControl(sheet, 11, 5, 1, 6, 3);
		check.setCellLink("$B$2");
		check.getModel().setCheckStateWithLinkCell((byte) 1);
		ControlHost list = addControl(sheet, 18, 7, 1, 10, 3);
		list.getModel().setPrimaryFormula(book.getCalcEngine().parse("$A$1:$A$3", book, sheet, 0, 0, 0, null,
			book.getGroup().getBasicLocaleInfo(536870912)), true);
		list.setCellLink("$C$1");
		list.getModel().setSelection(2, true);

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readFromBlob(model.writeToBlob());
		SheetDrawing dg = ((Workbook) read.getBook()).getSheetImpl(0).getDrawingImpl();
		assertEquals(3, dg.getShapeCount());
		Shape readBox = dg.getShapeImpl(0);
		assertEquals("Note box", readBox.getName());
		assertEquals("Hello box", readBox.getText());
		assertEquals(0x336699, readBox.getFillColor());
		assertEquals(2, readBox.m_ct.getMFText().getHorizontalAlignment());
		assertEquals(box.getClientAnchor().toString(), readBox.getClientAnchor().toString());
		TextRuns readRuns = readBox.m_ct.getMFText().getRuns();
		assertEquals(6, readRuns.getFontPos(1));
		assertTrue(readRuns.getFont(1).m_bBold);
		assertFalse(readRuns.getFont(0).m_bBold);

		ControlHost readCheck = (ControlHost) dg.getShapeImpl(1);
		assertEquals(11, readCheck.m_eControl);
		assertEquals("$B$2", readCheck.getCellLink());
		assertEquals(1, readCheck.getModel().getCheckState());
		assertEquals(check.getText(), readCheck.getText());
		ControlHost readList = (ControlHost) dg.getShapeImpl(2);
		assertEquals(18, readList.m_eControl);
		assertEquals("$C$1", readList.getCellLink());
		assertEquals(3, readList.getModel().getNumItems());
		assertEquals("green", readList.getModel().getItemText(2, false).toString());
		assertEquals(2, readList.getModel().getSelection());
		assertEquals(list.getClientAnchor().toString(), readList.getClientAnchor().toString());
	}

	@Test
	public void theXlsKeepsColourScalesDataBarsAndIconSets() throws Exception {
		DrawingContext sheet = ((Workbook) model.getBook()).getSheetImpl(0);
		ConditionalFormat big = new ConditionalFormat(sheet);
		big.setType((short) 1);
		big.setOperator((short) 5);
		big.setFormula1("10", 0, 0);
		CellFormat bold = model.getCellFormat();
		bold.setFontBold(true);
		big.setCellFormat(bold);
		big.m_stopIfTrue = true;
		ConditionalFormat scale = new ConditionalFormat(sheet);
		scale.setType((short) 3);
		scale.getColorScale().SetConditionCount(3);
		ConditionalFormat bar = new ConditionalFormat(sheet);
		bar.setType((short) 4);
		bar.getDatabar().setBarColor(new java.awt.Color(0x12, 0x34, 0x56));
		bar.getDatabar().setShowValue(false);
		bar.getDatabar().setMaxPoint(new Cfvo(4, "MAX($A$1:$A$5)*2"));
		ConditionalFormat icons = new ConditionalFormat(sheet);
		icons.setType((short) 6);
		icons.getIconSet().setIconSet(8);
		icons.getIconSet().setReverseOrder(true);
		model.setSelection(0, 0, 4, 0);
		model.setConditionalFormats(new ConditionalFormat[] { big, scale, bar, icons });
		// a set of cell value rules alone goes as CONDFMT and CF, its stop flag in a CFEX
		model.setSelection(0, 2, 4, 2);
		model.setConditionalFormats(new ConditionalFormat[] { big });

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readFromBlob(model.writeToBlob());
		read.setSelection(2, 0, 2, 0);
		ConditionalFormat[] formats = read.getConditionalFormats();
		assertEquals(4, formats.length);
		assertTrue(formats[0].isFontBold());
		assertTrue(formats[0].m_stopIfTrue);
		assertEquals("10", formats[0].getFormula1(2, 0));
		java.util.ArrayList points = formats[1].getColorScale().getCriteria();
		assertEquals(3, points.size());
		ColorFormat mid = (ColorFormat) points.get(1);
		assertEquals(5, mid.getType());
		assertEquals("50", mid.getValue());
		assertEquals(0xFFEB84, mid.getFormatColorRGB().getRGB() & 0xffffff);
		DataBarSettings readBar = formats[2].getDatabar();
		assertEquals(0x123456, readBar.getBarColor().getRGB() & 0xffffff);
		assertFalse(readBar.getShowValue());
		assertEquals(1, readBar.getMinPoint().getType());
		assertEquals(4, readBar.getMaxPoint().getType());
		assertEquals("MAX($A$1:$A$5)*2", readBar.getMaxPoint().getValue());
		IconSetRule readIcons = formats[3].getIconSet();
		assertEquals(8, readIcons.getIconSet());
		assertTrue(readIcons.getReverseOrder());
		assertEquals("75", readIcons.getIconCriteria()[3].getValue());
		read.setSelection(2, 2, 2, 2);
		assertTrue(read.getConditionalFormats()[0].m_stopIfTrue);
	}

	@Test
	public void anAddinFunctionInARuleComesBackFromTheXls() throws Exception {
		addOddRule(model);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, (short) 11);

		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertOddRule(read);
	}

	@Test
	public void aTypedListFromAnotherProgramOpensAndIsSavedAsATypedList() throws Exception {
		HSSFWorkbook poi = new HSSFWorkbook();
		HSSFSheet sheet = poi.createSheet();
		DataValidationConstraint list = sheet.getDataValidationHelper()
			.createExplicitListConstraint(new String[] { "red", "blue", "green" });
		sheet.addValidationData(sheet.getDataValidationHelper().createValidation(list, new CellRangeAddressList(1, 4, 2, 2)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		poi.write(out);
		assertTypedList(reopenTypedList(out.toByteArray()));
	}

	@Test
	public void aTypedListMadeHereIsSavedAsATypedList() throws Exception {
		DataValidation list = new DataValidation((Worksheet) model.getBook().getSheet(0));
		list.setType(3);
		list.setFormula1("\"red,blue,green\"", 0, 0);
		CellRangeList cells = new CellRangeList();
		cells.add(new CellRange2(1, 2, 4, 2));
		list.setRanges(cells);
		((Worksheet) model.getBook().getSheet(0)).addValidation(list);
		assertTypedList(model.writeToBlob());
	}

	/** A typed list goes to .xlsb with its items NUL-separated and comes back; a list over a range as before. */
	@Test
	public void aTypedListGoesThroughXlsb() throws Exception {
		Worksheet sheet = (Worksheet) model.getBook().getSheet(0);
		String[] formulas = { "\"red,blue,green\"", "$A$1:$A$3" };
		for (int i = 0; i < formulas.length; i++) {
			DataValidation list = new DataValidation(sheet);
			list.setType(3);
			list.setFormula1(formulas[i], 0, 0);
			CellRangeList cells = new CellRangeList();
			cells.add(new CellRange2(1, 2 + i, 4, 2 + i));
			list.setRanges(cells);
			sheet.addValidation(list);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSB(out);
		byte[] items = "red\0blue\0green".getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			while (!in.getNextEntry().getName().equals("xl/worksheets/sheet1.bin"))
				;
			byte[] part = in.readAllBytes();
			assertTrue(java.util.stream.IntStream.range(0, part.length - items.length)
				.anyMatch(p -> Arrays.equals(part, p, p + items.length, items, 0, items.length)));
		}
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		for (int i = 0; i < formulas.length; i++) {
			DataValidation v = ((Worksheet) read.getBook().getSheet(0)).getValidation(1, 2 + i);
			assertEquals(3, v.getType());
			assertEquals(formulas[i], v.getFormula1(0, 0));
		}
	}

	/** The two bytes at offset in the first record id of the part of an .xlsb. */
	private static int recordShort(byte[] xlsb, String part, int id, int offset) throws Exception {
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(xlsb))) {
			while (!in.getNextEntry().getName().equals(part))
				;
			RecordReader r = new RecordReader(null, null);
			r.init(new ByteArrayInputStream(in.readAllBytes()));
			while (r.readRecord() != id)
				;
			return (r.m_buf_seeJavaDoc[offset] & 0xff) | (r.m_buf_seeJavaDoc[offset + 1] & 0xff) << 8;
		}
	}

	/** A column of custom width goes to .xlsb user-set (0x0002), not collapsed (0x1000), and comes back so. */
	@Test
	public void aCustomWidthColumnGoesToXlsbNotCollapsed() throws Exception {
		model.setColWidth(2, 2000);
		byte[] file = testutil.FileParts.save(model, "xlsb");
		// BrtColInfo: colFirst, colLast, coldx, ixfe, then the flags
		assertEquals(0x0002, recordShort(file, "xl/worksheets/sheet1.bin", 0x3C, 16) & 0x1002);
		RowColInfo info = ((Worksheet) testutil.FileParts.open(file, "xlsb").getBook().getSheet(0)).m_colInfo.getInfo(2);
		assertTrue(info.isCustomSize());
		assertEquals(2000, info.getSize());
	}

	/** The .xlsb book is in A1 mode (0x02), and with full precision (0x08) unless it keeps precision as displayed. */
	@Test
	public void theXlsbBookIsInA1ModeWithItsPrecision() throws Exception {
		// BrtCalcProp: recalcID, fAutoRecalc, cCalcCount, xnumDelta, cUserThreads, then the flags
		assertEquals(0x0A, recordShort(testutil.FileParts.save(model, "xlsb"), "xl/workbook.bin", 0x9D, 24) & 0x0A);
		model.bookImpl().setPrecisionAsDisplayed(true);
		assertEquals(0x02, recordShort(testutil.FileParts.save(model, "xlsb"), "xl/workbook.bin", 0x9D, 24) & 0x0A);
	}

	/** Opens an .xls whose C2 takes the typed list red, blue, green and saves it again. */
	private static byte[] reopenTypedList(byte[] file) throws Exception {
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readFromBlob(file);
		DataValidation v = ((Worksheet) read.getBook().getSheet(0)).getValidation(1, 2);
		assertEquals(3, v.getType());
		assertEquals("\"red,blue,green\"", v.getFormula1(0, 0));
		return read.writeToBlob();
	}

	/** POI sees the typed list red, blue, green over C2:C5, and the library reads it back. */
	private static void assertTypedList(byte[] file) throws Exception {
		HSSFDataValidation v = new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getDataValidations().get(0);
		assertEquals(3, v.getValidationConstraint().getValidationType());
		assertArrayEquals(new String[] { "red", "blue", "green" }, v.getValidationConstraint().getExplicitListValues());
		assertEquals("C2:C5", v.getRegions().getCellRangeAddress(0).formatAsString());
		reopenTypedList(file);
	}

	@Test
	public void anXlsCutShortOrGarbledIsRefusedWithAnIOException() throws Exception {
		fillBook(model);
		byte[] file = model.writeToBlob();
		byte[] garbled = file.clone();
		// the header's first sector of the directory, out of range
		Arrays.fill(garbled, 0x30, 0x34, (byte) 0xF0);
		for (byte[] broken : new byte[][] { Arrays.copyOf(file, 1100), garbled }) {
			WorkbookModel read = new WorkbookModel();
			read.initWorkbook();
			try {
				read.read(new ByteArrayInputStream(broken));
				fail("opened");
			} catch (IOException expected) {
			}
		}
	}

	/** A1:A6 hold 5, 12, 25, 26, 40, 7; B1 and a rule on A1:A6 call the add-in function ISODD. */
	static void addOddRule(WorkbookModel m) throws Exception {
		int[] values = { 5, 12, 25, 26, 40, 7 };
		for (int r = 0; r < values.length; r++)
			m.setNumber(r, 0, values[r]);
		m.setFormula(0, 1, "ISODD(A1)");
		ConditionalFormat odd = new ConditionalFormat(((Workbook) m.getBook()).getSheetImpl(0));
		odd.setType((short) 2);
		odd.setFormula1("ISODD(A1)", 0, 0);
		m.setSelection(0, 0, 5, 0);
		m.setConditionalFormats(new ConditionalFormat[] { odd });
	}

	/** In a book made by addOddRule and read again, B1 is TRUE and the rule holds for A1, A3, A6. */
	static void assertOddRule(WorkbookModel read) throws Exception {
		read.recalc();
		assertEquals("TRUE", read.getText(0, 1));
		DrawingContext sheet = ((Workbook) read.getBook()).getSheetImpl(0);
		read.setSelection(0, 0, 0, 0);
		ConditionalFormat rule = read.getConditionalFormats()[0];
		StringBuilder holds = new StringBuilder();
		for (int r = 0; r < 6; r++)
			holds.append(rule.evaluate(sheet.getCell(r, 0), r, 0) ? 'x' : '-');
		assertEquals("x-x--x", holds.toString());
	}

	/** A rule on A2:A5 that takes whole numbers above 0 and says "positive!" to others. */
	static void addPositiveRule(Worksheet sheet) throws Exception {
		DataValidation whole = new DataValidation(sheet);
		whole.setType(DataValidation.eInteger);
		whole.setOperator(DataValidation.eGreater);
		whole.setFormula1("0", 0, 0);
		whole.setErrorBoxText("positive!");
		CellRangeList ranges = new CellRangeList();
		ranges.add(new CellRange2(1, 0, 4, 0));
		whole.setRanges(ranges);
		sheet.addValidation(whole);
	}

	@Test
	public void aFailedWriteLeavesTheFileThatWasThere() throws Exception {
		fillBook(model);
		File file = new File(folder.getRoot(), "book.txt");
		model.write(file.getPath(), (short) 3);
		byte[] before = java.nio.file.Files.readAllBytes(file.toPath());
		// text keeps no password, so this write fails
		try {
			model.write(file.getPath(), new WriteOptions((short) 3).setOpenPassword("pw"));
			fail();
		} catch (XmlParseException expected) {
		}
		assertArrayEquals(before, java.nio.file.Files.readAllBytes(file.toPath()));
	}
}
