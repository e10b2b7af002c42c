package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import R.AutoFilter;
import app.shapes.CommentShape;
import document.DocumentProperties;
import testutil.TrialPassed;

/**
 * What the .xlsx reader makes of a sheet's table, conditional formats, autofilter, hyperlinks
 * and note, and of the document properties. The package is one the writer wrote, with these
 * parts added as a spreadsheet application writes them.
 */
public class XlsxSheetObjectsReadTest {

	private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	private static final String SHEET = "<autoFilter ref=\"A1:B5\"><filterColumn colId=\"1\"><customFilters and=\"1\">"
		+ "<customFilter operator=\"greaterThanOrEqual\" val=\"2\"/><customFilter operator=\"lessThan\" val=\"4\"/>"
		+ "</customFilters></filterColumn></autoFilter>"
		+ "<conditionalFormatting sqref=\"B2:B5\"><cfRule type=\"colorScale\" priority=\"1\"><colorScale><cfvo type=\"min\"/>"
		+ "<cfvo type=\"percentile\" val=\"50\"/><cfvo type=\"max\"/><color rgb=\"FFF8696B\"/><color rgb=\"FFFFEB84\"/>"
		+ "<color rgb=\"FF63BE7B\"/></colorScale></cfRule><cfRule type=\"iconSet\" priority=\"2\"><iconSet iconSet=\"4Arrows\" "
		+ "showValue=\"0\"><cfvo type=\"percent\" val=\"0\"/><cfvo type=\"percent\" val=\"25\"/><cfvo type=\"num\" val=\"3\"/>"
		+ "<cfvo type=\"percent\" val=\"75\"/></iconSet></cfRule><cfRule type=\"dataBar\" priority=\"3\"><dataBar minLength=\"5\" "
		+ "maxLength=\"95\"><cfvo type=\"min\"/><cfvo type=\"max\"/><color rgb=\"FF638EC6\"/></dataBar></cfRule>"
		+ "<cfRule type=\"expression\" priority=\"4\"><formula>MOD(B2,2)=0</formula></cfRule></conditionalFormatting>"
		+ "<hyperlinks><hyperlink ref=\"A1\" r:id=\"rId1\" tooltip=\"go\"/><hyperlink ref=\"A2\" location=\"Sheet1!B3\"/>"
		+ "</hyperlinks><legacyDrawing r:id=\"rId2\"/><legacyDrawingHF r:id=\"rId5\"/><tableParts count=\"1\"><tablePart r:id=\"rId3\"/></tableParts>";

	private static final String[][] PARTS = {
		{ "xl/worksheets/_rels/sheet1.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
			+ "<Relationship Id=\"rId1\" Type=\"" + R + "hyperlink\" Target=\"http://example.com/?a=1&amp;b=2\" TargetMode=\"External\"/>"
			+ "<Relationship Id=\"rId2\" Type=\"" + R + "vmlDrawing\" Target=\"../drawings/vmlDrawing1.vml\"/>"
			+ "<Relationship Id=\"rId3\" Type=\"" + R + "table\" Target=\"../tables/table1.xml\"/>"
			+ "<Relationship Id=\"rId4\" Type=\"" + R + "comments\" Target=\"../comments1.xml\"/>"
			+ "<Relationship Id=\"rId5\" Type=\"" + R + "vmlDrawing\" Target=\"../drawings/vmlDrawing2.vml\"/></Relationships>" },
		// a picture of the page header
		{ "xl/drawings/vmlDrawing2.vml", "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">"
			+ "<v:shapetype id=\"_x0000_t75\" o:spt=\"75\"/><v:shape id=\"LH\" type=\"#_x0000_t75\"><v:imagedata o:relid=\"rId1\" "
			+ "o:title=\"logo\"/></v:shape></xml>" },
		{ "xl/drawings/_rels/vmlDrawing2.vml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
			+ "<Relationship Id=\"rId1\" Type=\"" + R + "image\" Target=\"../media/image1.png\"/></Relationships>" },
		{ "xl/tables/table1.xml", "<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" id=\"1\" name=\"Sales\" "
			+ "displayName=\"Sales\" ref=\"A1:C6\" totalsRowCount=\"1\"><autoFilter ref=\"A1:C5\"/><tableColumns count=\"3\">"
			+ "<tableColumn id=\"1\" name=\"Item\" totalsRowLabel=\"Total\"/><tableColumn id=\"2\" name=\"Qty\" totalsRowFunction=\"sum\"/>"
			+ "<tableColumn id=\"3\" name=\"Double\"><calculatedColumnFormula>Sales[[#This Row],[Qty]]*2</calculatedColumnFormula>"
			+ "</tableColumn></tableColumns></table>" },
		{ "xl/drawings/vmlDrawing1.vml", "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" "
			+ "xmlns:x=\"urn:schemas-microsoft-com:office:excel\"><v:shapetype id=\"_x0000_t202\" o:spt=\"202\"/>"
			+ "<v:shape id=\"_x0000_s1025\" type=\"#_x0000_t202\" style=\"visibility:hidden\"><x:ClientData ObjectType=\"Note\">"
			+ "<x:Anchor>2, 15, 0, 2, 4, 15, 4, 16</x:Anchor><x:Row>1</x:Row><x:Column>1</x:Column></x:ClientData></v:shape></xml>" },
		{ "xl/comments1.xml", "<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><authors><author>Ann</author>"
			+ "</authors><commentList><comment ref=\"B2\" authorId=\"0\"><text><r><t>Check &amp; fix</t></r></text></comment>"
			+ "</commentList></comments>" },
		{ "docProps/core.xml", "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" "
			+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Budget</dc:title><dc:creator>Ann</dc:creator></cp:coreProperties>" },
		{ "docProps/custom.xml", "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" "
			+ "xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\"><property "
			+ "fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\" name=\"Budget\"><vt:r8>12.5</vt:r8></property></Properties>" } };

	private static final String ROOT_RELS = "<Relationship Id=\"rId8\" Type=\"http://schemas.openxmlformats.org/package/2006/"
		+ "relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/><Relationship Id=\"rId9\" Type=\"" + R
		+ "custom-properties\" Target=\"docProps/custom.xml\"/></Relationships>";

	private static WorkbookModel model;
	private static DrawingContext sheet;

	@BeforeClass
	public static void read() throws Exception {
		TrialPassed.mark();
		WorkbookModel written = new WorkbookModel();
		written.initWorkbook();
		written.setText(0, 0, "Item");
		written.setText(0, 1, "Qty");
		for (int r = 1; r <= 4; r++) {
			written.setText(r, 0, "i" + r);
			written.setNumber(r, 1, r);
		}
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		written.writeXLSX(xlsx);

		ByteArrayOutputStream patched = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx.toByteArray()));
			ZipOutputStream out = new ZipOutputStream(patched)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String part = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (e.getName().equals("xl/worksheets/sheet1.xml"))
					part = part.replace("</sheetData>", "</sheetData>" + SHEET);
				else if (e.getName().equals("_rels/.rels"))
					part = part.replace("</Relationships>", ROOT_RELS);
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(part.getBytes(StandardCharsets.UTF_8));
			}
			for (String[] p : PARTS) {
				out.putNextEntry(new ZipEntry(p[0]));
				out.write(p[1].getBytes(StandardCharsets.UTF_8));
			}
			out.putNextEntry(new ZipEntry("xl/media/image1.png"));
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		}
		model = new WorkbookModel();
		model.readXLSX(new ByteArrayInputStream(patched.toByteArray()));
		sheet = ((Workbook) model.getBook()).getSheetImpl(0);
	}

	@Test
	public void table() throws Exception {
		Table table = sheet.getListObjects().get(0);
		assertEquals("Sales", table.getName());
		assertEquals("A1:C6", table.getLocation().toString());
		assertEquals(1, table.getTotalRowCount());
		assertEquals("sum", ((TableColumn) table.getColumns().get(1)).getTotalscalculation());
		assertEquals("Sales[[#This Row],[Qty]]*2", ((TableColumn) table.getColumns().get(2)).getCalculatedFormula());
		model.setFormula(9, 0, "SUM(Sales[Qty])");
		model.recalc();
		assertEquals(10, model.getNumber(9, 0), 0);
	}

	@Test
	public void conditionalFormats() throws Exception {
		model.setSelection(1, 1, 1, 1);
		ConditionalFormat[] cf = model.getConditionalFormats();
		assertEquals(4, cf.length);
		ColorFormat mid = (ColorFormat) cf[0].getColorScale().getCriteria().get(1);
		assertEquals(5, mid.getType());
		assertEquals("50", mid.getValue());
		assertEquals(0xFFFFEB84, mid.getFormatColorRGB().getRGB());
		IconSetRule icons = cf[1].getIconSet();
		assertEquals(8, icons.getIconSet());
		assertTrue(icons.getShowIconOnly());
		assertEquals(0, icons.getIconCriteria()[2].getType());
		assertEquals("3", icons.getIconCriteria()[2].getValue());
		DataBarSettings bar = cf[2].getDatabar();
		assertEquals(95, bar.getPercentMax());
		assertEquals(0x638EC6, bar.getBarColor().getRGB() & 0xFFFFFF);
		assertEquals("MOD(B3,2)=0", cf[3].getFormula1(2, 1));
	}

	@Test
	public void autoFilterCriteria() throws Exception {
		assertEquals(2, sheet.getDataFilter().getAutoFilterCount());
		AutoFilter qty = sheet.getDataFilter().getAutoFilter(1);
		assertTrue(qty.isAnd());
		assertEquals(6, qty.getFirstCriterion().info.op);
		assertEquals(2, qty.getFirstCriterion().info.number, 0);
		assertEquals(1, qty.getSecondCriterion().info.op);
		assertTrue(sheet.getDataFilter().getAutoFilter(0).isShowAll());
	}

	@Test
	public void hyperlinksAndNote() throws Exception {
		HyperlinkApi[] links = model.getHyperlinks(0);
		assertEquals(2, links.length);
		assertEquals("http://example.com/?a=1&b=2", links[0].getAddress());
		assertEquals("go", links[0].getTip());
		assertEquals("Sheet1!B3", links[1].getAddress());

		assertEquals(1, sheet.getCommentsCount());
		// the header's picture is not put on the sheet
		assertEquals(1, sheet.getDrawingImpl().getShapeCount());
		CommentShape note = (CommentShape) sheet.getDrawingImpl().getShapeImpl(0);
		assertEquals("Check & fix", note.getText());
		assertEquals("Ann", note.getAuthor());
		assertEquals(1, note.getRow());
		assertEquals(1, note.getCol());
	}

	@Test
	public void documentProperties() {
		Workbook book = (Workbook) model.getBook();
		DocumentProperties props = book.getBuiltInDocumentProperties();
		assertEquals("Budget", props.getTitle());
		assertEquals("Ann", props.getAuthor());
		assertEquals(12.5, book.getCustomDocumentProperties().get("Budget").getDouble(), 0);
	}
}
