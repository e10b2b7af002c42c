package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import testutil.TrialPassed;

/** Issue 40: a copied sheet takes its own copies of the sheet's names, print area and titles. */
public class CopySheetNamesTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	@Test
	public void copyHasItsOwnNames() throws Exception {
		model.setNumber(1, 1, 1234.5);
		model.setDefinedName("Sheet1!Loc", "$B$2");
		model.setPrintArea("A1:E10");
		model.setPrintTitles("$1:$1");
		model.setFormula(0, 5, "Loc*2");
		model.setSheet(0);
		model.copySheet(1);
		model.setNumber(1, 1, 1, 99);
		model.recalc();
		assertEquals(2469.0, model.getNumber(0, 0, 5), 0);
		check(model);

		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		model.write(xls, (short) 11);
		WorkbookModel fromXls = new WorkbookModel();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		model.writeXLSX(xlsx);
		WorkbookModel fromXlsx = new WorkbookModel();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		model.writeXLSB(xlsb);
		WorkbookModel fromXlsb = new WorkbookModel();
		fromXlsb.initWorkbook();
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkbookModel read : new WorkbookModel[] { fromXls, fromXlsx, fromXlsb }) {
			read.recalc();
			check(read);
		}
	}

	private static void check(WorkbookModel m) throws Exception {
		assertEquals("Sheet1 (2)", m.getSheetName(1));
		assertEquals("'Sheet1 (2)'!$B$2", m.getDefinedName("Sheet1 (2)!Loc"));
		assertEquals(198.0, m.getNumber(1, 0, 5), 0);
		m.setSheet(1);
		assertEquals("'Sheet1 (2)'!A1:E10", m.getPrintArea());
		assertEquals("'Sheet1 (2)'!$1:$1", m.getPrintTitles());
	}
}
