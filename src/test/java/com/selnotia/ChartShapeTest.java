package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

import app.sheet.ChartObject;
import app.sheet.ChartXmlWriter;
import app.sheet.WorkbookModel;
import chart2.ChartSeries;
import testutil.TrialPassed;

/**
 * The public chart handle: error bars set through it land in the direction asked for.
 */
public class ChartShapeTest {

	@Test
	public void errorBarsGoToTheirDirection() throws Exception {
		TrialPassed.mark();
		WorkbookModel book = new WorkbookModel();
		book.initWorkbook();
		book.setText(0, 0, 1, "North");
		for (int i = 1; i <= 3; i++) {
			book.setNumber(0, i, 1, 10 * i);
			book.setNumber(0, i, 2, i);
		}
		ChartObject impl = (ChartObject) book.addObject((short) 5, 4, 1, 10, 15).getShapeImpl();
		ChartShape chart = new ChartShape(impl);
		chart.setLinkRange("Sheet1!$B$1:$B$4", false);
		chart.setErrorBars(0, true, 3, true, 2, 5);
		chart.setErrorBars(0, false, 1, true, "Sheet1!$C$2:$C$4");

		ChartSeries series = impl.getChart().getSeriesAPI(0);
		assertTrue(series.getErrorBarsFromType((short) 3).isVisible());
		assertTrue(series.getErrorBarsFromType((short) 4).isVisible());
		assertTrue(series.getErrorBarsFromType((short) 1).isVisible());
		assertFalse(series.getErrorBarsFromType((short) 2).isVisible());
		StringWriter xml = new StringWriter();
		new ChartXmlWriter().SerializeChart(xml, impl);
		String text = xml.toString();
		assertTrue(text.contains("<c:errDir val=\"y\" /><c:errBarType val=\"both\" />"));
		assertTrue(text.contains("<c:errDir val=\"x\" /><c:errBarType val=\"plus\" />"));
		assertEquals(5.0, series.getErrorBarsFromType((short) 3).getValue(), 0);
	}
}
