/*
 * Builds a table Sales over A1:C5 and checks it across files. Formulas with structured references
 * are saved as .xls, where they come back as plain cell ranges, and a reference read from .xlsb
 * keeps its table form until it too is saved as .xls. Total row functions go through .xlsb.
 * Patched .xlsx and .xlsb parts check a table with a non-built-in style and an escaped filter
 * value. A POI-written table checks that its part is read only once.
 */
package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.selnotia.enums.TableBuiltInStyles;
import testutil.FileParts;
import testutil.TrialPassed;

/** Formulas with table references saved as .xls; table totals through .xlsb. A table of a sheet whose tableParts has no count. */
public class TableFilesTest {

	private WorkbookModel model;
	private Table table;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
		String[] head = { "Name", "Qty", "Price" };
		for (int c = 0; c < 3; c++)
			model.setText(0, c, head[c]);
		for (int r = 1; r <= 4; r++) {
			model.setText(r, 0, "n" + r);
			model.setNumber(r, 1, 10 * r);
			model.setNumber(r, 2, r);
		}
		DrawingContext sheet = ((Workbook) model.getBook()).getSheetImpl(0);
		// Rows 0–4 and columns 0–2: a header row, then four data rows with Qty 10, 20, 30, 40 and
		// Price 1, 2, 3, 4.
		table = sheet.getListObjects().Create("Sales", new CellRange(0, 0, 4, 2, sheet));
	}

	@Test
	public void tableReferencesGoToXlsAsTheirCells() throws Exception {
		model.setFormula(0, 5, "=SUM(Sales[Qty])");
		model.setFormula(1, 5, "=COUNTA(Sales[Name])");
		model.setFormula(2, 5, "=ROWS(Sales[])");
		model.recalc();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// POI opens the written bytes as HSSF, so the output is a .xls file.
		model.write(out, (short) 11);

		HSSFSheet poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
		// Sales[Qty] becomes the absolute data cells B2:B5 on Sheet1, without the header.
		assertEquals("SUM(Sheet1!$B$2:$B$5)", poi.getRow(0).getCell(5).getCellFormula());
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("SUM(Sheet1!$B$2:$B$5)", read.getFormula(0, 5));
		// B2 goes from 10 to 110, so the sum is 110 + 20 + 30 + 40 = 200. COUNTA and ROWS still
		// count four data rows, which shows the formulas now refer to cells.
		read.setNumber(1, 1, 110);
		read.recalc();
		assertEquals(200, read.getNumber(0, 5), 0);
		assertEquals(4, read.getNumber(1, 5), 0);
		assertEquals(4, read.getNumber(2, 5), 0);
	}

	@Test
	public void tableReferenceReadFromXlsbGoesToXlsAsItsCells() throws Exception {
		model.setFormula(0, 5, "=SUM(Sales[Qty])");
		WorkbookModel xlsb = FileParts.open(FileParts.save(model, "xlsb"), "xlsb");
		xlsb.setNumber(1, 1, 1000);
		xlsb.recalc();
		// From .xlsb the reference stays structured, written Sales[[Qty]]. B2 set to 1000 gives
		// 1000 + 20 + 30 + 40 = 1090.
		assertEquals("SUM(Sales[[Qty]])", xlsb.getFormula(0, 5));
		assertEquals(1090, xlsb.getNumber(0, 5), 0);
		// Saving that book as .xls turns the reference into cells, and the value stays 1090.
		WorkbookModel xls = FileParts.open(FileParts.save(xlsb, "xls"), "xls");
		assertEquals("SUM(Sheet1!$B$2:$B$5)", xls.getFormula(0, 5));
		xls.recalc();
		assertEquals(1090, xls.getNumber(0, 5), 0);
	}

	@Test
	public void totalsFunctionsGoThroughXlsb() throws Exception {
		table.setTotalRow(true, null);
		table.setColumnTotalsFunc("Name", 2);
		table.setColumnTotalsFunc("Qty", 6);
		table.setColumnTotalsFunc("Price", 1);
		// Qty is set twice, and the later code, 4, is the one kept. The assertions below show 2
		// read back as "count", 4 as "max" and 1 as "average".
		table.setColumnTotalsFunc("Qty", 4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.writeXLSB(out);
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		Table t = ((Workbook) read.getBook()).getSheetImpl(0).getListObjects().get(0);
		String[] expected = { "count", "max", "average" };
		for (int c = 0; c < 3; c++)
			assertEquals(expected[c], ((TableColumn) t.getColumns().get(c)).getTotalscalculation());
	}

	@Test
	public void tablePartsWithoutCountAreReadOnce() throws Exception {
		XSSFWorkbook poi = new XSSFWorkbook();
		XSSFSheet s = poi.createSheet("S");
		s.createRow(0).createCell(0).setCellValue("H1");
		s.getRow(0).createCell(1).setCellValue("H2");
		// POI writes the table part for A1:B3 with headers H1 and H2; the test expects exactly one
		// table, named T1, after the read.
		s.createTable(new AreaReference("A1:B3", SpreadsheetVersion.EXCEL2007)).setName("T1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		poi.write(out);
		ListObjects read = ((Workbook) FileParts.open(out.toByteArray(), "xlsx").getBook()).getSheetImpl(0).getListObjects();
		assertEquals(1, read.getSize());
		assertEquals("T1", read.get(0).getName());
	}

	/** The bytes of the text in the charset, read as ISO-8859-1. */
	private static String latin1(String text, Charset charset) {
		// Each byte becomes one character, so a search over raw part bytes can match text encoded
		// as UTF-8 in .xlsx or UTF-16LE in .xlsb.
		return new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void aTableWithAStyleOfItsOwnOpensFromXlsxAndXlsb() throws Exception {
		table.setTableBuiltInStyles(TableBuiltInStyles.TableStyleMedium9);
		table.setRowStripes(true);
		model.setNumSheets(2);
		// A value of 7 on a second sheet shows the rest of the book still reads after the table.
		model.setNumber(1, 0, 0, 7);
		String[] formats = { "xlsx", "xlsb" };
		Charset[] charsets = { StandardCharsets.UTF_8, StandardCharsets.UTF_16LE };
		for (int i = 0; i < formats.length; i++) {
			// a name of the same length, as the .xlsb record counts its characters
			byte[] file = FileParts.replaceInParts(FileParts.save(model, formats[i]), "xl/tables/", latin1("TableStyleMedium9", charsets[i]),
				latin1("TableStyleCustom1", charsets[i]));
			// With the style name changed, no built-in style is reported, while the table's name,
			// columns and row stripes still come back.
			WorkbookModel read = FileParts.open(file, formats[i]);
			Table t = ((Workbook) read.getBook()).getSheetImpl(0).getListObjects().get(0);
			assertEquals("Sales", t.getName());
			assertEquals(3, t.getColumns().size());
			assertNull(t.getTableBuiltInStyles());
			assertTrue(t.isRowStripes());
			assertEquals(7, read.getNumber(1, 0, 0), 0);
		}
	}

	@Test
	public void aFilterValueWithAnAmpersandIsSavedToXlsxAsWritten() throws Exception {
		// The ampersand is escaped once in the XML, as A&amp;B.
		String filter = "<filterColumn colId=\"0\"><filters><filter val=\"A&amp;B\"/></filters></filterColumn>";
		byte[] file = FileParts.save(model, "xlsx");
		String part = FileParts.part(file, "xl/tables/table1.xml");
		// The patch needs the saved autoFilter to be self-closing; assertNotEquals checks that the
		// replacement took place.
		String patched = part.replaceFirst("<autoFilter ref=\"([^\"]*)\"/>", "<autoFilter ref=\"$1\">" + filter + "</autoFilter>");
		assertNotEquals(part, patched);
		file = FileParts.replaceInParts(file, "xl/tables/", part, patched);
		// Opening the patched file and saving it again must write the value escaped just once, as
		// it was read.
		byte[] saved = FileParts.save(FileParts.open(file, "xlsx"), "xlsx");
		assertTrue(FileParts.part(saved, "xl/tables/table1.xml").contains("<filter val=\"A&amp;B\""));
	}
}
