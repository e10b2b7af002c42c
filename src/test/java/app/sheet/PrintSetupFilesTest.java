package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/** Fit to pages, page numbering and manual page breaks saved to .xlsx, .xls and .xlsb and read back. */
public class PrintSetupFilesTest {

	private static final int XLSX = 0, XLS = 1, XLSB = 2;

	private static WorkbookModel newBook() throws Exception {
		TrialPassed.mark();
		WorkbookModel model = new WorkbookModel();
		model.initWorkbook();
		return model;
	}

	private static void fill(WorkbookModel model, int rows, int cols) throws Exception {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				model.setNumber(r, c, r + c);
	}

	private static byte[] save(WorkbookModel model, int kind) throws Exception {
		return FileParts.save(model, FileParts.FORMATS[kind]);
	}

	private static WorkbookModel open(byte[] file, int kind) throws Exception {
		return FileParts.open(file, FileParts.FORMATS[kind]);
	}

	private static int pages(WorkbookModel model) throws Exception {
		SheetPrinterTest.ImagePrinterJob job = new SheetPrinterTest.ImagePrinterJob();
		model.filePrint(true, job, null);
		return job.pages.size();
	}

	@Test
	public void fitToPagesComesBackFromEachFormat() throws Exception {
		WorkbookModel model = newBook();
		model.setPrintScaleFitToPage(true);
		model.setPrintScaleFitHPages(2);
		model.setPrintScaleFitVPages(3);
		for (int kind = XLSX; kind <= XLSB; kind++) {
			WorkbookModel read = open(save(model, kind), kind);
			assertTrue("format " + kind, read.isPrintScaleFitToPage());
			assertEquals(2, read.getPrintScaleFitHPages());
			assertEquals(3, read.getPrintScaleFitVPages());
		}
		Sheet poi = new XSSFWorkbook(new ByteArrayInputStream(save(model, XLSX))).getSheetAt(0);
		assertTrue(poi.getFitToPage());
		assertEquals(2, poi.getPrintSetup().getFitWidth());
		assertEquals(3, poi.getPrintSetup().getFitHeight());

		model = newBook();
		fill(model, 120, 14);
		model.setPrintScaleFitToPage(true);
		model.setPrintScaleFitHPages(1);
		model.setPrintScaleFitVPages(1);
		for (int kind = XLSX; kind <= XLSB; kind++)
			assertEquals("format " + kind, 1, pages(open(save(model, kind), kind)));
	}

	@Test
	public void envelopeSizesMatchTheirPaperCodes() throws Exception {
		WorkbookModel model = newBook();
		model.setPrintPaperSize((short) 19);
		assertEquals(12780, model.getPrintPaperHeight());
		// a page of 102 x 165 mm, given in twips, is the PRC #1 envelope
		model.setPrintPaperSize(9354, 5783);
		assertEquals(96, model.getPrintPaperSize());
	}

	@Test
	public void aSetFirstPageNumberComesBackFromEachFormat() throws Exception {
		WorkbookModel model = newBook();
		model.setPrintAutoPageNumbering(false);
		model.setPrintStartPageNumber(5);
		for (int kind = XLSX; kind <= XLSB; kind++) {
			WorkbookModel read = open(save(model, kind), kind);
			assertFalse("format " + kind, read.isPrintAutoPageNumbering());
			assertEquals(5, read.getPrintStartPageNumber());
		}
	}

	@Test
	public void pageBreaksGoThroughXls() throws Exception {
		WorkbookModel model = newBook();
		fill(model, 60, 10);
		model.addRowPageBreak(20);
		model.addRowPageBreak(50);
		model.addColPageBreak(5);
		byte[] xls = save(model, XLS);
		WorkbookModel read = open(xls, XLS);
		assertEquals(20, read.getNextRowPageBreak(0));
		assertEquals(50, read.getNextRowPageBreak(20));
		assertEquals(-1, read.getNextRowPageBreak(50));
		assertEquals(5, read.getNextColPageBreak(0));
		assertEquals(-1, read.getNextColPageBreak(5));
		assertEquals(6, pages(read));
		// POI numbers a break by the last row or column before it
		HSSFSheet poi = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		assertArrayEquals(new int[] { 19, 49 }, poi.getRowBreaks());
		assertArrayEquals(new int[] { 4 }, poi.getColumnBreaks());

		HSSFWorkbook made = new HSSFWorkbook();
		HSSFSheet sheet = made.createSheet();
		for (int r = 0; r < 60; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < 10; c++)
				row.createCell(c).setCellValue(r + c);
		}
		sheet.setRowBreak(19);
		sheet.setColumnBreak(4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		made.write(out);
		read = open(out.toByteArray(), XLS);
		assertEquals(20, read.getNextRowPageBreak(0));
		assertEquals(5, read.getNextColPageBreak(0));
		assertEquals(4, pages(read));
	}
}
