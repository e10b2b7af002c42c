package app.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import chart2.ChartWrapper;
import chart2.ValueScale;
import testutil.TrialPassed;

/**
 * J17: chart settings that come back as they were set from .xlsx and from .xls.
 */
public class ChartSettingsFileTest {

	private WorkbookModel m_book;
	private ChartObject m_chart;
	private ChartWrapper m_model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		m_book = new WorkbookModel();
		m_book.initWorkbook();
		for (int col = 1; col < 4; col++) {
			m_book.setText(0, 0, col, "S" + col);
			for (int row = 1; row < 5; row++)
				m_book.setNumber(0, row, col, row * col);
		}
		for (int row = 1; row < 5; row++)
			m_book.setText(0, row, 0, "Q" + row);
		m_chart = (ChartObject) m_book.addObject((short) 5, 6, 1, 12, 15).getShapeImpl();
		m_chart.setLinkRange("Sheet1!$A$1:$D$5", false);
		m_model = m_chart.getChartModel();
	}

	/** The chart read back from .xlsx (0) or .xls (1). */
	private ChartObject readBack(int format) throws Exception {
		WorkbookModel book = new WorkbookModel();
		book.initWorkbook();
		if (format == 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m_book.writeXLSX(out);
			book.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		} else
			book.readFromBlob(m_book.writeToBlob());
		return (ChartObject) ((DrawingContext) book.bookImpl().getSheetImpl(0)).getDrawingImpl().getShapeImpl(0);
	}

	@Test
	public void visibleCellsOnlyOffComesBack() throws Exception {
		m_model.setPlotVisibleValuesOnly(false);
		for (int format = 0; format < 2; format++)
			assertFalse(readBack(format).getChartModel().isPlotVisibleValuesOnly());
	}

	@Test
	public void pulledOutPieSliceComesBack() throws Exception {
		m_model.setChartType((short) 6);
		m_model.setDataPointExplosion(0, 1, 40);
		for (int format = 0; format < 2; format++) {
			ChartWrapper read = readBack(format).getChartModel();
			assertEquals(40, read.getDataPointExplosion(0, 1));
			assertEquals(0, read.getDataPointExplosion(0, 0));
		}
	}

	@Test
	public void everyPointLabelTextComesBack() throws Exception {
		m_model.setDataLabelText(0, 1, "Peak", true);
		m_model.setDataLabelText(0, 2, "Low", true);
		for (int format = 0; format < 2; format++) {
			ChartWrapper read = readBack(format).getChartModel();
			assertEquals("Peak", read.getDataLabelText(0, 1));
			assertEquals("Low", read.getDataLabelText(0, 2));
		}
	}

	@Test
	public void trendLineInterceptComesBack() throws Exception {
		int trend = m_model.addTrendLine(0);
		m_model.setTrendLineIntercept(0, trend, 5.0, true);
		for (int format = 0; format < 2; format++) {
			ChartObject read = readBack(format);
			assertEquals(5.0, read.getChartModel().getTrendLineIntercept(0, trend), 0);
			assertFalse(read.getChart().getSeriesAPI(0).getTrendLineImpl(trend).isAutoIntercept());
		}
	}

	@Test
	public void labelledDisplayUnitComesBack() throws Exception {
		m_model.setValueScaleDisplayUnit((short) 1, 0, (short) 2, (short) 1);
		for (int format = 0; format < 2; format++) {
			ValueScale scale = readBack(format).getChart().getAxisAPI((short) 1, 0).getValueScaleImpl();
			assertEquals(2, scale.displayUnit);
			assertEquals(1, scale.isShowLabels);
		}
	}

	/** The value axis crosses at the last category, or (apart from that) at category 3; neither is automatic. */
	@Test
	public void categoryAxisCrossingComesBack() throws Exception {
		m_model.setAxisScaleCrossMax((short) 0, 0, true);
		for (int run = 0; run < 2; run++) {
			if (run == 1)
				m_model.setAxisScaleIntersection((short) 0, 0, 3, true);
			for (int format = 0; format < 2; format++) {
				ChartObject read = readBack(format);
				assertEquals(run == 0, read.getChartModel().isAxisScaleCrossMax((short) 0, 0));
				if (run == 1)
					assertEquals(3, read.getChartModel().getAxisScaleIntersection((short) 0, 0), 0);
				assertFalse(read.getChart().getAxisAPI((short) 0, 0).getScale().isAutoIntersection());
			}
		}
	}
}
