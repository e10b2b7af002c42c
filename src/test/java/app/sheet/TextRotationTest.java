package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import testutil.FileParts;
import testutil.TrialPassed;

/** Issue 40: a cell format's text rotation (0 to 180, 255 stacked) read back from .xlsx and .xlsb. */
public class TextRotationTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	@Test
	public void rotationReadsBackFromXlsxAndXlsb() throws Exception {
		short[] rotations = { 135, 255 };
		for (int i = 0; i < rotations.length; i++) {
			model.setText(i, 0, "t");
			CellFormat f = model.getCellFormat(i, 0, i, 0);
			f.setOrientation(rotations[i]);
			model.setCellFormat(f, i, 0, i, 0);
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		model.write(xls, (short) 11);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		model.writeXLSX(xlsx);
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		model.writeXLSB(xlsb);
		WorkbookModel fromXlsx = new WorkbookModel();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		WorkbookModel fromXlsb = new WorkbookModel();
		fromXlsb.initWorkbook();
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		HSSFWorkbook first = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray()));
		for (WorkbookModel read : new WorkbookModel[] { fromXlsx, fromXlsb }) {
			for (int i = 0; i < rotations.length; i++)
				assertEquals(rotations[i], read.getCellFormat(i, 0, i, 0).getOrientation());
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			read.writeXLSX(again);
			String styles = FileParts.part(again.toByteArray(), "xl/styles.xml");
			assertTrue(styles.contains("textRotation=\"135\""));
			assertTrue(styles.contains("textRotation=\"255\""));
			ByteArrayOutputStream xlsAgain = new ByteArrayOutputStream();
			read.write(xlsAgain, (short) 11);
			HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(xlsAgain.toByteArray()));
			for (int i = 0; i < rotations.length; i++)
				assertEquals(first.getSheetAt(0).getRow(i).getCell(0).getCellStyle().getRotation(),
					poi.getSheetAt(0).getRow(i).getCell(0).getCellStyle().getRotation());
		}
	}
}
