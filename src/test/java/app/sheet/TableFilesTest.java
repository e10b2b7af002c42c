package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/** Issue 39: formulas with table references saved as .xls; table totals through .xlsb. Issue 47: a table of a sheet whose tableParts has no count. */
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
		table = sheet.getListObjects().Create("Sales", new CellRange(0, 0, 4, 2, sheet));
	}

	@Test
	public void tableReferencesGoToXlsAsTheirCells() throws Exception {
		model.setFormula(0, 5, "=SUM(Sales[Qty])");
		model.setFormula(1, 5, "=COUNTA(Sales[Name])");
		model.setFormula(2, 5, "=ROWS(Sales[])");
		model.recalc();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, (short) 11);

		HSSFSheet poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
		assertEquals("SUM(Sheet1!$B$2:$B$5)", poi.getRow(0).getCell(5).getCellFormula());
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("SUM(Sheet1!$B$2:$B$5)", read.getFormula(0, 5));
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
		assertEquals("SUM(Sales[[Qty]])", xlsb.getFormula(0, 5));
		assertEquals(1090, xlsb.getNumber(0, 5), 0);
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
		s.createTable(new AreaReference("A1:B3", SpreadsheetVersion.EXCEL2007)).setName("T1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		poi.write(out);
		ListObjects read = ((Workbook) FileParts.open(out.toByteArray(), "xlsx").getBook()).getSheetImpl(0).getListObjects();
		assertEquals(1, read.getSize());
		assertEquals("T1", read.get(0).getName());
	}
}
