package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/**
 * The sheet's view (active cell, selection, frozen panes, page layout view) and the
 * book's iteration settings go into .xlsx, .xls and .xlsb and come back, read by the library and,
 * for .xlsx and .xls, by POI.
 */
public class SheetViewFilesTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	private byte[] save(String format) throws Exception {
		return FileParts.save(model, format);
	}

	// the first sheet as POI reads it, for .xlsx and .xls
	private static Sheet poiSheet(byte[] file, String format) throws Exception {
		return (format.equals("xlsx") ? new XSSFWorkbook(new ByteArrayInputStream(file))
			: new HSSFWorkbook(new ByteArrayInputStream(file))).getSheetAt(0);
	}

	@Test
	public void activeCellAndSelectionGoIntoEachFormat() throws Exception {
		for (String format : FileParts.FORMATS) {
			model.setActiveCell(3, 2);
			byte[] file = save(format);
			WorkbookModel read = FileParts.open(file, format);
			assertEquals(format, 3, read.getActiveRow());
			assertEquals(format, 2, read.getActiveCol());
			if (!format.equals("xlsb"))
				assertEquals(format, new CellAddress("C4"), poiSheet(file, format).getActiveCell());

			model.setSelection(3, 2, 5, 4);
			file = save(format);
			read = FileParts.open(file, format);
			assertEquals(format, "C4:E6", read.getSelection(0).toString());
			assertEquals(format, 3, read.getActiveRow());
			assertEquals(format, 2, read.getActiveCol());
			if (!format.equals("xlsb"))
				assertEquals(format, new CellAddress("C4"), poiSheet(file, format).getActiveCell());
			if (format.equals("xlsx"))
				assertEquals("C4:E6", ((XSSFSheet) poiSheet(file, format)).getCTWorksheet().getSheetViews()
					.getSheetViewArray(0).getSelectionArray(0).getSqref().toString());
			model.setActiveCell(0, 0);
		}
	}

	@Test
	public void aReferenceOfSeveralAreasSelectsThemAll() throws Exception {
		model.setSelection("B2:C3,E5");
		assertEquals("E5", model.getSelection(1).toString());
		assertTrue(FileParts.part(save("xlsx"), "xl/worksheets/sheet1.xml")
			.contains("<selection activeCell=\"B2\" sqref=\"B2:C3 E5\"/>"));
	}

	@Test
	public void poiFilesOpenWithTheirActiveCell() throws Exception {
		for (org.apache.poi.ss.usermodel.Workbook poi : new org.apache.poi.ss.usermodel.Workbook[] {
				new XSSFWorkbook(), new HSSFWorkbook() }) {
			poi.createSheet("Data").setActiveCell(new CellAddress("D5"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			poi.write(out);
			WorkbookModel read = FileParts.open(out.toByteArray(), poi instanceof XSSFWorkbook ? "xlsx" : "xls");
			assertEquals(4, read.getActiveRow());
			assertEquals(3, read.getActiveCol());
		}
	}

	@Test
	public void frozenPanesScrollFromTheSplit() throws Exception {
		model.setActiveCell(1, 1);
		model.freezePanes(0, 0, 1, 1, false);
		for (String format : FileParts.FORMATS) {
			byte[] file = save(format);
			SheetViewInfo view = FileParts.open(file, format).sheetViewInfo();
			assertTrue(format, view.isFrozenPanes());
			assertEquals(format, 1, view.getSplitRow());
			assertEquals(format, 1, view.getSplitCol());
			assertEquals(format, 1, view.getTopRowInActivePane());
			assertEquals(format, 1, view.getLeftColInActivePane());
			if (format.equals("xlsb"))
				continue;
			PaneInformation pane = poiSheet(file, format).getPaneInformation();
			assertTrue(format, pane.isFreezePane());
			assertEquals(format, 1, pane.getHorizontalSplitTopRow());
			assertEquals(format, 1, pane.getVerticalSplitLeftColumn());
		}
	}

	// the pane that becomes active when panes are frozen or unfrozen takes the selection
	@Test
	public void freezingAndUnfreezingKeepTheActiveCell() throws Exception {
		model.setActiveCell(1, 1);
		model.freezePanes(0, 0, 1, 1, false);
		activeCellComesBack(1, 1, "B2");
		model.unfreezePanes();
		model.setSelection(3, 2, 5, 4);
		model.freezePanes(0, 0, 2, 0, false);
		assertTrue(FileParts.part(activeCellComesBack(3, 2, "C4"), "xl/worksheets/sheet1.xml")
			.contains("<selection pane=\"bottomLeft\" activeCell=\"C4\" sqref=\"C4:E6\"/>"));
		model.setActiveCell(4, 3);
		model.unfreezePanes();
		activeCellComesBack(4, 3, "D5");
	}

	// the active cell read back from each format by the library and by POI; the .xlsx file
	private byte[] activeCellComesBack(int row, int col, String cell) throws Exception {
		byte[] xlsx = null;
		for (String format : FileParts.FORMATS) {
			byte[] file = save(format);
			WorkbookModel read = FileParts.open(file, format);
			assertEquals(format, row, read.getActiveRow());
			assertEquals(format, col, read.getActiveCol());
			if (!format.equals("xlsb"))
				assertEquals(format, new CellAddress(cell), poiSheet(file, format).getActiveCell());
			xlsx = xlsx == null ? file : xlsx;
		}
		return xlsx;
	}

	@Test
	public void pageLayoutViewComesBack() throws Exception {
		model.setSheetViewType(2);
		for (String format : FileParts.FORMATS)
			assertEquals(format, 2, FileParts.open(save(format), format).getSheetViewType());
	}

	@Test
	public void iterationComesBack() throws Exception {
		model.setIterationEnabled(true);
		model.setIterationMax(100);
		model.setIterationMaxChange(0.001);
		model.setFormula(0, 0, "B1+1");
		model.setFormula(0, 1, "A1/2");
		for (String format : FileParts.FORMATS) {
			byte[] file = save(format);
			WorkbookModel read = FileParts.open(file, format);
			assertTrue(format, read.isIterationEnabled());
			assertEquals(format, 100, read.getIterationMax());
			assertEquals(format, 0.001, read.getIterationMaxChange(), 0);
			read.recalc();
			assertEquals(format, 2, read.getNumber(0, 0), 0.001);
			assertEquals(format, 1, read.getNumber(0, 1), 0.001);
			if (format.equals("xlsx"))
				assertTrue(new XSSFWorkbook(new ByteArrayInputStream(file)).getCTWorkbook().getCalcPr().getIterate());
		}
	}
}
