package app.sheet;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import app.hyperlink.Hyperlink;
import app.packaging.PackageArchive;
import app.shapes.CommentShape;
import app.shapes.PictureShape;
import app.shapes.Shape;
import testutil.FileParts;
import testutil.TrialPassed;

/**
 * Drawings, notes, hyperlinks and form controls of a sheet, and the drawing and VML parts they
 * are written to and read from.
 */
public class DrawingTest {

	private WorkbookModel model;
	private Workbook book;
	private DrawingContext sheet;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
		book = (Workbook) model.getBook();
		sheet = book.getSheetImpl(0);
	}

	// Writes the sheet's drawing and VML parts, and reads them into a new book's first sheet.
	private DrawingContext writeAndRead() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PackageArchive pa = new PackageArchive(out);
		SerialContext writer = new SerialContext(new XmlUtil(pa, model));
		writer.GenerateDrawingsName();
		writer.SerializeDrawings(pa, model, sheet);
		writer.SerializeVmlDrawings(pa, sheet, writer.GenerateVmlDrawingsName());
		pa.Dispose();

		WorkbookModel other = new WorkbookModel();
		other.initWorkbook();
		PackageArchive in = new PackageArchive(new ByteArrayInputStream(out.toByteArray()));
		SerialContext reader = new SerialContext(new XmlUtil(null, other));
		reader.ParseDrawings(in, other, "../drawings/drawing1.xml");
		reader.ParseVmlShapes(in, other, "../drawings/vmlDrawing1.vml", false);
		return ((Workbook) other.getBook()).getSheetImpl(0);
	}

	private ControlHost addControl(short kind, int row1, int col1, int row2, int col2) throws Exception {
		AnchoredRange anchor = new AnchoredRange();
		anchor.set(row1, col1, row2, col2);
		ControlHost control = new ControlHost(sheet, anchor);
		control.m_eControl = kind;
		control.setClientAnchor(anchor);
		control.initProperties();
		sheet.getDrawingImpl().addShape(control);
		return control;
	}

	// A list control of the kind over A10:A13, linked to the cell, with the item chosen.
	private ControlHost addList(short kind, int row1, String link, int choice) throws Exception {
		ControlHost list = addControl(kind, row1, 5, row1 + 1, 7);
		list.getModel().setPrimaryFormula(book.getCalcEngine().parse("$A$10:$A$13", book, sheet, 0, 0, 0, null,
			book.getGroup().getBasicLocaleInfo(536870912)), true);
		list.setCellLink(link);
		list.getModel().setSelection(choice, true);
		return list;
	}

	@Test
	public void pictureAndNoteGoThroughTheDrawingParts() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		DrawingObject picture = model.addPicture(1.5, 2, 4, 6.25, png.toByteArray());
		model.addObject(Shape.eComment, 0, 0, 2, 2);
		assertEquals("B3:E7", picture.getShapeImpl().getClientAnchor().toString());

		DrawingContext read = writeAndRead();
		assertEquals(2, read.getDrawingImpl().getShapeCount());
		PictureShape pic = (PictureShape) read.getDrawingImpl().getShapeImpl(0);
		assertArrayEquals(png.toByteArray(), pic.getImageData());
		assertEquals("B3:E7", pic.getClientAnchor().toString());
		Shape note = read.getDrawingImpl().getShapeImpl(1);
		assertEquals(Shape.eComment, note.m_eShape);
		assertEquals("A1:C3", note.getClientAnchor().toString());
		assertEquals(1, read.getCommentsCount());
	}

	/** A note on row 40001 comes back on its own cell from each format. */
	@Test
	public void noteBelowRow32768KeepsItsCell() throws Exception {
		CommentShape note = (CommentShape) model.addObject(Shape.eComment, 40000, 3, 40004, 6).getShapeImpl();
		note.setCell(40000, 2);
		note.setAuthor("Ann");
		note.setText("Far down");
		for (String format : FileParts.FORMATS) {
			DrawingContext read = ((Workbook) FileParts.open(FileParts.save(model, format), format).getBook()).getSheetImpl(0);
			CommentShape readNote = (CommentShape) read.getComments().get(0);
			assertEquals(format, "40000 2 Ann", readNote.getRow() + " " + readNote.getCol() + " " + readNote.getAuthor());
		}
	}

	@Test
	public void textBoxOfADrawingPartIsReadAndWrittenBack() throws Exception {
		String part = "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" "
			+ "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><xdr:twoCellAnchor><xdr:from><xdr:col>1</xdr:col>"
			+ "<xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from><xdr:to><xdr:col>4</xdr:col>"
			+ "<xdr:colOff>0</xdr:colOff><xdr:row>5</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to><xdr:sp><xdr:nvSpPr>"
			+ "<xdr:cNvPr id=\"2\" name=\"TextBox 1\"/><xdr:cNvSpPr txBox=\"1\"/></xdr:nvSpPr><xdr:spPr><a:solidFill>"
			+ "<a:srgbClr val=\"FF0000\"/></a:solidFill><a:ln w=\"19050\"/></xdr:spPr><xdr:txBody><a:bodyPr/><a:p><a:r>"
			+ "<a:t>Hello &amp; bye</a:t></a:r></a:p></xdr:txBody></xdr:sp><xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new java.util.zip.ZipEntry("xl/drawings/drawing1.xml"));
			out.write(part.getBytes("UTF-8"));
		}
		new SerialContext(new XmlUtil(null, model)).ParseDrawings(
			new PackageArchive(new ByteArrayInputStream(zip.toByteArray())), model, "../drawings/drawing1.xml");

		Shape box = sheet.getDrawingImpl().getShapeImpl(0);
		assertEquals("TextBox 1", box.getName());
		assertEquals("Hello & bye", box.getText());
		assertEquals(0xFF0000, box.getFillColor());
		assertEquals(2, box.getLineWidth());
		assertEquals("B2:E6", box.getClientAnchor().toString());
		Shape read = writeAndRead().getDrawingImpl().getShapeImpl(0);
		assertEquals("Hello & bye", read.getText());
		assertEquals("B2:E6", read.getClientAnchor().toString());
	}

	@Test
	public void hyperlinksAreAddedFoundAndRemoved() throws Exception {
		Hyperlink link = model.addHyperlink(0, 3, 1, 3, 2, "http://example.com/?a=1&b=2", 1, null);
		model.addHyperlink(0, 8, 0, 8, 0, "Sheet1!A1", 0, null);
		assertEquals(2, model.getHyperlinks(0).length);
		HyperlinkApi[] inRange = model.getHyperlinks(3, 2, 3, 2);
		assertEquals(1, inRange.length);
		assertEquals("http://example.com/?a=1&b=2", inRange[0].getAddress());
		assertEquals(1, inRange[0].getLinkType());
		model.removeHyperlink(link.getAPI());
		assertEquals(1, model.getHyperlinks(0).length);
		assertEquals("Sheet1!A1", model.getHyperlinks(0)[0].getAddress());
	}

	@Test
	public void checkBoxWritesItsLinkedCellAndGoesThroughVml() throws Exception {
		ControlHost box = addControl((short) 11, 4, 1, 5, 3);
		assertEquals(box.getName(), box.getText());
		box.setCellLink("$B$2");
		box.getModel().setCheckStateWithLinkCell((byte) 1);
		assertEquals("TRUE", model.getText(1, 1));
		box.getModel().setUse3dShading(false);

		ControlHost read = (ControlHost) writeAndRead().getDrawingImpl().getShapeImpl(0);
		assertEquals(11, read.m_eControl);
		assertEquals(1, read.getModel().getCheckState());
		assertEquals("$B$2", read.getCellLink());
		assertFalse(read.getModel().has3DShading());
		assertEquals(box.getText(), read.getText());
		assertEquals(box.getClientAnchor().toString(), read.getClientAnchor().toString());
	}

	@Test
	public void listBoxAndDropDownAreWrittenToVmlWithTheirRangeLinkAndChoice() throws Exception {
		model.setText(0, 0, "red");
		model.setText(1, 0, "green");
		ControlHost box = addControl((short) 18, 4, 1, 8, 3);
		box.getModel().setPrimaryFormula(book.getCalcEngine().parse("$A$1:$A$2", book, sheet, 0, 0, 0, null,
			book.getGroup().getBasicLocaleInfo(536870912)), true);
		box.setCellLink("$C$1");
		box.getModel().setSelection(2, true);
		addList((short) 20, 10, "$D$2", 3);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PackageArchive pa = new PackageArchive(out);
		new SerialContext(new XmlUtil(pa, model)).SerializeVmlDrawings(pa, sheet, "xl/drawings/vmlDrawing1.vml");
		pa.Dispose();
		String vml = FileParts.part(out.toByteArray(), "xl/drawings/vmlDrawing1.vml");
		assertTrue(vml, vml.contains("<x:ClientData ObjectType=\"List\"><x:Anchor>1, 0, 4, 0, 4, 0, 9, 0</x:Anchor>"));
		assertTrue(vml, vml.contains("<x:FmlaLink>$C$1</x:FmlaLink><x:FmlaRange>$A$1:$A$2</x:FmlaRange><x:Sel>2</x:Sel>"));
		assertTrue(vml, vml.contains("<x:ClientData ObjectType=\"Drop\">"));
		assertTrue(vml, vml.contains("<x:FmlaLink>$D$2</x:FmlaLink><x:FmlaRange>$A$10:$A$13</x:FmlaRange><x:Sel>3</x:Sel>"));
	}

	@Test
	public void dropDownAndListBoxAreReadBackFromVmlWithTheirRangeLinkAndChoice() throws Exception {
		addList((short) 20, 1, "$D$2", 2);
		addList((short) 18, 3, "$D$3", 3);

		DrawingContext read = writeAndRead();
		ControlHost drop = (ControlHost) read.getDrawingImpl().getShapeImpl(0);
		ControlHost list = (ControlHost) read.getDrawingImpl().getShapeImpl(1);
		assertEquals(20, drop.m_eControl);
		assertEquals("$D$2", drop.getCellLink());
		assertEquals(4, drop.getModel().getNumItems());
		assertEquals(2, drop.getModel().getSelection());
		assertEquals(18, list.m_eControl);
		assertEquals("$D$3", list.getCellLink());
		assertEquals(4, list.getModel().getNumItems());
		assertEquals(3, list.getModel().getSelection());
		drop.getModel().setSelection(1, true);
		assertEquals("1", read.getText(1, 3));
	}

	@Test
	public void checkBoxIsSavedInTheStateItsLinkedCellGives() throws Exception {
		addControl((short) 11, 0, 5, 1, 7).setCellLink("$D$1");
		model.setEntry(0, 3, "TRUE");
		DrawingContext read = writeAndRead();
		ControlHost box = (ControlHost) read.getDrawingImpl().getShapeImpl(0);
		assertEquals(1, box.getModel().getCheckState());
		box.getModel().setCheckStateWithLinkCell((byte) 0);
		assertEquals("FALSE", read.getText(0, 3));

		// each save reads the cell again: through .xls
		model.setEntry(0, 3, "FALSE");
		WorkbookModel xls = new WorkbookModel();
		xls.initWorkbook();
		xls.readFromBlob(model.writeToBlob());
		box = (ControlHost) ((Workbook) xls.getBook()).getSheetImpl(0).getDrawingImpl().getShapeImpl(0);
		assertEquals(0, box.getModel().getCheckState());
	}

	@Test
	public void listControlTakesItsItemsAndChoiceFromCells() throws Exception {
		model.setText(0, 0, "red");
		model.setText(1, 0, "green");
		model.setText(2, 0, "blue");
		ControlHost combo = addControl((short) 20, 0, 4, 0, 5);
		ControlHost.Model list = combo.getModel();
		list.setPrimaryFormula(book.getCalcEngine().parse("$A$1:$A$3", book, sheet, 0, 0, 0, null,
			book.getGroup().getBasicLocaleInfo(536870912)), true);
		combo.setCellLink("$C$1");

		assertEquals(3, list.getNumItems());
		assertEquals("green", list.getItemText(2, false).toString());
		assertEquals("", list.getItemText(4, false).toString());
		list.setSelection(5, true);
		assertEquals("3", model.getText(0, 2));
		model.setNumber(0, 2, 1);
		assertEquals(1, list.getSelection());
	}

	@Test
	public void controlsReadFromXlsxAreSavedAgainInTheStateTheirCellsGive() throws Exception {
		addControl((short) 11, 0, 5, 1, 7).setCellLink("$D$1");
		model.setEntry(0, 3, "TRUE");
		addList((short) 20, 2, "$D$2", 2);
		addList((short) 18, 4, "$D$3", 3);
		WorkbookModel book = model;
		for (int i = 0; i < 4; i++) {
			ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
			book.writeXLSX(xlsx);
			book = new WorkbookModel();
			book.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
			DrawingContainer shapes = ((Workbook) book.getBook()).getSheetImpl(0).getDrawingImpl();
			assertEquals(3, shapes.getShapeCount());
			if (i == 0) {
				book.setEntry(0, 3, "FALSE");
				book.setNumber(1, 3, 4);
				continue;
			}
			String vml = FileParts.part(xlsx.toByteArray(), "xl/drawings/vmlDrawing1.vml");
			assertFalse(vml, vml.contains("<x:Checked>1</x:Checked>"));
			assertTrue(vml, vml.contains("<x:Sel>4</x:Sel>"));
			String[] want = { "11 $D$1 0", "20 $D$2 4", "18 $D$3 3" };
			for (int j = 0; j < 3; j++) {
				ControlHost c = (ControlHost) shapes.getShapeImpl(j);
				assertEquals(want[j], c.m_eControl + " " + c.getCellLink() + " "
					+ (j == 0 ? c.getModel().getCheckState() : c.getModel().getSelection()));
			}
		}
	}

	/** A copied sheet's shapes keep their ids and lock flags, in client data of their own. */
	@Test
	public void copiedSheetsShapesKeepTheirIdsAndLocks() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		model.addPicture(1.5, 2, 4, 6.25, png.toByteArray());
		model.addObject(Shape.eComment, 0, 0, 2, 2);
		Shape note = sheet.getDrawingImpl().getShapeImpl(1);
		note.getClientData().locked = false;
		model.copySheet(0);
		DrawingContext copy = book.getSheetImpl(0);
		assertEquals("Sheet1 (2)", copy.getName());
		for (int i = 0; i < 2; i++) {
			Shape from = sheet.getDrawingImpl().getShapeImpl(i);
			Shape to = copy.getDrawingImpl().getShapeImpl(i);
			assertEquals(i + 1, to.getID());
			assertEquals(from.getID(), to.getID());
			assertEquals(from.getClientData().locked, to.getClientData().locked);
			assertSame(to, to.getClientData().shape);
		}
		copy.getDrawingImpl().getShapeImpl(0).getClientData().locked = false;
		assertTrue(sheet.getDrawingImpl().getShapeImpl(0).getClientData().locked);
	}
}
