/*
 * Serializes an in-memory chart model into DrawingML chart XML as one c:chartSpace document,
 * written through an XmlWriter wrapped around the caller's StringWriter. SerializeChart is the
 * only public entry point. It resolves the workbook and data source, refreshes the data-source
 * cache, prepares the chart, and stores the chart object and the whole-plot 3D flag in fields that
 * the private writers read later, so those writers only work inside that call. Output descends
 * from the chart to the plot area, one element per plot group, each group's series with their
 * points, labels, trend lines and error bars, then the axes, the legend and the print settings.
 * Shape formatting at every level goes through writeSpPr, and small switch helpers turn numeric
 * model codes into schema attribute names.
 */
package app.sheet;

import chart2.Axis;
import chart2.AxesGroup;
import chart2.BackDrop;
import chart2.ChartImpl;
import chart2.ChartSeries;
import chart2.ChartTitle;
import chart2.DataLabel;
import chart2.DataPoint;
import chart2.ErrorBar;
import chart2.Legend;
import chart2.ChartLocation;
import chart2.LegendItem;
import chart2.ChartLine;
import chart2.Marker;
import app.model.PrintInfo;
import chart2.PaletteHolder;
import chart2.PlotArea;
import chart2.PlotGroup;
import chart2.AxisScale;
import chart2.SeriesScale;
import chart2.ShapeFormat;
import chart2.UpDownBars;
import chart2.ChartText;
import chart2.TimeScale;
import chart2.TrendLine;
import chart2.ValueScale;
import chart2.ThreeDFormat;

import app.format.ObjectFormat;

import drawing.Fill;
import app.drawing.PenFormat;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.EngineContext;
import app.collation.StringUtil;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.collation.XmlWriter;

import app.pivot.PivotTable;

import com.selnotia.enums.GradientStops;
import com.selnotia.enums.GradientStopsWriter;

import java.io.StringWriter;

/**
 * Writes a chart as DrawingML chart XML (c:chartSpace).
 */

public class ChartXmlWriter {
	/**
	 * Chart object being serialized, assigned in SerializeChart. colorHex reads its palette, so
	 * every fill and line color written below depends on this being set before any writer runs.
	 */
	private ChartObject chartSource;
	/**
	 * Data source of the current chart. It is declared as PaletteHolder but is cast to
	 * ChartDataSource or ChartTitleSource wherever formulas, titles, value arrays or axis titles
	 * are read.
	 */
	private PaletteHolder dataSource;
	/**
	 * Workbook from the drawing context; it is handed to each TextBodyWriter created in
	 * writeTextBody.
	 */
	private Workbook workbook;
	/**
	 * Whole-plot 3D flag, read once per call. It selects the floor and wall output, pie3DChart
	 * versus pieChart and line3DChart, and it suppresses data label positions. Some writers
	 * instead ask their own plot group through do3Dimensional or is3Dimensional, and that answer
	 * can differ from this flag.
	 */
	private boolean threeDimensional;
	/**
	 * Indexed by the label position code minus one, so code 1 gives "outEnd", code 3 gives "ctr"
	 * and code 9 gives "bestFit". Code 0 writes no position, and the valid codes run from 1 to 9.
	 */
	private static String[] LABEL_POSITIONS = { "outEnd", "inEnd", "ctr", "inBase", "t", "b", "l", "r", "bestFit" };
	/**
	 * Axis kind codes used by writeAxisIds, writeAxes and writeAxis. axisId switches on the
	 * literal numbers 0, 1 and 2 rather than on these fields, so the values here must stay 0, 1
	 * and 2.
	 */
	static int AXIS_X = 0;
	static int AXIS_Y = 1;
	static int AXIS_Z = 2;

    /**
     * Serializes the chart of the given chart object.
     *
     * @param pw
     *            Output
     * @param chartObject
     *            chart object to serialize
     */
	public void SerializeChart(StringWriter pw, ChartObject chartObject) {
		// Every element below is opened with startElement and closed with finishElement in nesting
		// order, so each writer pairs them to keep the document balanced.
		XmlWriter xml = new XmlWriter(pw);

		// The drawing context is reached through the chart's drawing group client. It supplies the
		// workbook here, the name used in the pivot source reference, and whether the chart sits
		// on a chart sheet.
		DrawingContext drawingContext = DrawingContext.fromDrawingClient(chartObject.m_dg.getClient());
		workbook = drawingContext.getBook();
		// The cache is refreshed right after the source is fetched, so the titles, formulas and
		// value arrays read later come from refreshed data.
		dataSource = chartObject.getDataSource();
		((ChartDataSource)dataSource).refreshCache();

		// Called before any chart state is read below, so every writer sees the prepared chart.
		chartObject.getChart().prepareForFile();

		// These fields are shared state for every private writer and must be assigned before the
		// first write call.
		this.chartSource = chartObject;
		threeDimensional = this.chartSource.getChart().getPlot().do3Dimensional();

		// The XML declaration is written as raw text before the root element, so it comes first in
		// the output.
		xml.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.startElement("c:chartSpace");
		xml.writeAttribute("xmlns:c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
		xml.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		xml.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		// A style of 0 leaves out c:style altogether. Any other value is written as its decimal
		// string.
		int style = chartObject.getStyle();
		if (style != 0)
			xml.writeElement("c:style", "val", String.valueOf(style));
		
		// The children of c:chartSpace are written in the order of the chartSpace sequence in the
		// chart schema. Moving one of these calls would put its element out of sequence.
		writeAlternateContent(chartObject, xml);
		writePivotSource(chartObject, xml);
		writeChart(chartObject, xml);
		writeTextSourceShape(chartObject.getChart().m_label, xml);
		writeTextProperties(chartObject.getChart().m_label, xml);
		// Print settings are written only for charts embedded in a worksheet, never for charts on
		// a chart sheet.
		if (!drawingContext.isChartSheet())
			writePrintSettings(chartObject.getChart().getPrintInfo(), xml);
		writeUserShapes(chartObject, xml);
		writePivotOptions(chartObject, xml);

		// Closes c:chartSpace, the last element still open.
		xml.finishElement();
	}

	/**
	 * A stored alternate-content string is handed to the writer as it is, with the true flag. A
	 * null value writes nothing.
	 */
	private void writeAlternateContent(ChartObject chartObject, XmlWriter xml) {
		String alternateContent = chartObject.getChart().getAlternateContent();
		if (alternateContent != null)
			xml.write(alternateContent, true);
	}

	/**
	 * Only a non-null user-shape relationship produces output. The id is the fixed string rId1, so
	 * whatever part holds the user shapes must be registered under that relationship id.
	 */
	private void writeUserShapes(ChartObject chartObject, XmlWriter xml) {
		if (chartObject.getChart().getUserShapeRel() != null)
			xml.writeElement("c:userShapes", "r:id", "rId1");
	}

	/**
	 * Stored pivot-source markup is passed through first. Then, when the chart has a pivot table
	 * source, a c:pivotSource name is built as "[0]" + context name + "!" + table name. For
	 * example, a context named Sheet1 and a table named PT1 give "[0]Sheet1!PT1".
	 */
	private void writePivotSource(ChartObject chartObject, XmlWriter xml) {
		String textElement = chartObject.getChart().getPivotSourceText();
		if (textElement != null)
			xml.write(textElement, true);
		PivotTable source = chartObject.getChart().getPivotSource();
		DrawingContext drawingContext = DrawingContext.fromDrawingClient(chartObject.m_dg.getClient());
		if (source != null) {
			String pivotSource = "[0]" + drawingContext.getName() + "!" + source.getName();
			xml.startElement("c:pivotSource");
			xml.writeElementValue("c:name", pivotSource);
			xml.finishElement();
		}
	}
	
	/**
	 * Appended only for charts with a pivot source. The block is a fixed literal extension list in
	 * which every drop-zone flag is set to val 1.
	 */
	private void writePivotOptions(ChartObject chartObject, XmlWriter xml) {
	    if (chartObject.getChart().getPivotSource() == null)
	    	return;
		xml.write(
		  "<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\">"
			+ "<c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" />"
			+ "<c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" />"
			+ "</c14:pivotOptions></c:ext></c:extLst>");

	}

	/**
	 * Stored pivot-format markup is passed through when present. writeChart calls this after the
	 * title and the auto-title flag and before the 3D view.
	 */
	private void writePivotFormats(ChartObject chartObject, XmlWriter xml) {
		String textElement = chartObject.getChart().getPivotFmtsText();
		if (textElement != null)
			xml.write(textElement, true);
	}

	/**
	 * Wraps the margins and the page setup in c:printSettings. SerializeChart calls it only for
	 * charts that are not on a chart sheet.
	 */
	private void writePrintSettings(PrintInfo pageSetup, XmlWriter xml) {
		xml.write("<c:printSettings>");
		writePageMargins(pageSetup, xml);
		writePageSetup(pageSetup, xml);
		xml.write("</c:printSettings>");
	}

	/**
	 * Each margin is concatenated as the string form of its PrintInfo getter. All six attributes
	 * are written unconditionally, even when a margin is zero.
	 */
	private void writePageMargins(PrintInfo pageSetup, XmlWriter xml) {
		xml.write("<c:pageMargins ");
		xml.write("b=\"" + pageSetup.getBottomMargin() + "\" ");
		xml.write("l=\"" + pageSetup.getLeftMargin() + "\" ");
		xml.write("r=\"" + pageSetup.getRightMargin() + "\" ");
		xml.write("t=\"" + pageSetup.getTopMargin() + "\" ");
		xml.write("header=\"" + pageSetup.getHeaderMargin() + "\" ");
		xml.write("footer=\"" + pageSetup.getFooterMargin() + "\" ");
		xml.write("/>");
	}

	/**
	 * Attributes are added only when they differ from a default. For example, paperSize is skipped
	 * for letter paper, firstPageNumber and copies appear only above 1, and orientation appears
	 * only as portrait, when the setup is not landscape.
	 */
	private void writePageSetup(PrintInfo pageSetup, XmlWriter xml) {
		xml.write("<c:pageSetup ");
		short sVal = pageSetup.getPaperSize();
		if (sVal != PrintInfo.kPaperLetter)
			xml.write("paperSize=\"" + sVal + "\" ");
		int start = pageSetup.getStartPageNumber();
		if (start > 1)
			xml.write("firstPageNumber=\"" + start + "\" ");

		if (!pageSetup.isLandscape())
			xml.write("orientation=\"portrait\" ");
		if (pageSetup.isNoColor())
			xml.write("blackAndWhite=\"1\" ");
		// useFirstPageNumber is written when automatic page numbering is off, next to the
		// firstPageNumber written above when it is above 1.
		if (!pageSetup.isAutoPageNumbering())
			xml.write("useFirstPageNumber=\"1\" ");
		// The two resolution fields are read directly and written only when positive, so zero or a
		// negative value leaves out the dpi attribute.
		sVal = pageSetup.m_sRes;
		if (sVal > 0)
			xml.write("horizontalDpi=\"" + sVal + "\" ");
		sVal = pageSetup.m_sVRes;
		if (sVal > 0)
			xml.write("verticalDpi=\"" + sVal + "\" ");
		int val = pageSetup.getNumCopies();
		if (val > 1)
			xml.write("copies=\"" + val + "\" ");
		xml.write("/>");
	}

	/**
	 * Writes c:chart in this order: title, autoTitleDeleted, pivot formats, the 3D view and
	 * backdrops for 3D plots, plot area, legend, plotVisOnly and dispBlanksAs.
	 */
	private void writeChart(ChartObject chartObject, XmlWriter xml) {
		xml.startElement("c:chart");
		// The title text comes from the data source, not from the ChartTitle object. It is also
		// the reference used when the title is formula based.
		String title = ((ChartTitleSource)dataSource).getTitle();
		writeChartTitle(chartObject.getChart().getTitle(), xml, title);
		// A null or empty data-source title marks the automatic title as deleted. This happens
		// even when a visible ChartTitle is still written by the call above.
		if (StringUtil.isNullOrEmpty(((ChartTitleSource)dataSource).getTitle(), false))
			xml.writeElement("c:autoTitleDeleted", "val", "1");
		writePivotFormats(chartObject, xml);
		// For 3D plots the floor has its own backdrop. The side wall and the back wall are both
		// written from the getWalls backdrop, so the two walls always share one format.
		if (threeDimensional) {
			writeView3D(chartObject.getChart().getPlot().getThreed(), xml);
			xml.startElement("c:floor");
			writeBackDropFormat(chartObject.getChart().getPlot().getFloor(), xml);
			xml.finishElement();
			xml.startElement("c:sideWall");
			writeBackDropFormat(chartObject.getChart().getPlot().getWalls(), xml);
			xml.finishElement();
			xml.startElement("c:backWall");
			writeBackDropFormat(chartObject.getChart().getPlot().getWalls(), xml);
			xml.finishElement();
		}
		writePlotArea(chartObject.getChart().getPlot(), xml);
		writeLegend(chartObject.getChart().getLegend(), xml);
		// plotVisOnly and dispBlanksAs are always written. dispBlanksAsValue returns null for
		// empty-value codes outside 0 to 2.
		xml.writeElement("c:plotVisOnly", "val", chartObject.getChartModel().isPlotVisibleValuesOnly() ? "1" : "0");
		xml.writeElement("c:dispBlanksAs", "val", dispBlanksAsValue(chartObject.getChartModel().getPlotEmptyValuesType()));

		xml.finishElement();
	}

	/**
	 * Maps the empty-value plotting code: 0 gives gap, 1 gives zero and 2 gives span. Any other
	 * code yields null.
	 */
	private String dispBlanksAsValue(int i) {
		switch (i) {
			case 0:
				return "gap";
			case 1:
				return "zero";
			case 2:
				return "span";
			default:
				return null;
		}
	}

	/**
	 * A title is skipped only when it has no text and is not visible. A visible title with null or
	 * empty text still produces c:title. Axis titles reach this method with text taken from the
	 * data source.
	 */
	private void writeChartTitle(ChartTitle title, XmlWriter xml, String titleText) {
		if ((titleText == null) || titleText.length() <= 0) {
			if (!title.isVisible())
				return;
		}
		xml.startElement("c:title");
		writeTitleText(title, xml, titleText);
		writeLayout(title, xml);
		// bOverLay is a Boolean. Null leaves out c:overlay, and otherwise its true or false value
		// is written.
		if (title.bOverLay != null) {
			xml.startElement("c:overlay");
			xml.writeAttribute("val", title.bOverLay.booleanValue());
			xml.finishElement();
		}
		writeTextSourceShape(title, xml);
		xml.finishElement();
	}

	/**
	 * Writes c:plotArea in this order: the layout, one chart-type element per plot group, the
	 * axes, the plot area's shape properties, then the data table.
	 */
	private void writePlotArea(PlotArea plotArea, XmlWriter xml) {
		xml.startElement("c:plotArea");
		writeLayout(plotArea.m_label, xml);
		int index;
		// The group count is taken once before the loop, and each group is then fetched by index
		// through getPlotGroups(false).
		int nSize = plotArea.getPlotGroups(false).getSize();
		// pie, doughnut and of-pie charts have no axes
		boolean b = true;
		for (index = 0; index < nSize; index++) {
			PlotGroup plotGroup = (PlotGroup)plotArea.getPlotGroups(false).getObject(index);
			// Group type codes: 0 and 4 both go to the bar writer, where 0 gives barDir col and 4
			// gives bar. 2 and 3 both map to an area chart. Codes not listed here, such as 5 and
			// 12, write nothing for that group.
			switch (plotGroup.getType()) {
				case 0:
				case 4:
					writeBarChart(plotGroup, xml, plotGroup.getType() == 0);
					break;
				case 1:
					writeLineChart(plotGroup, xml);
					break;
				case 2:
				case 3:
					writeAreaChart(plotGroup, xml);
					break;
				case 6:
					// Any pie, doughnut or of-pie group clears the axis flag for the whole plot
					// area. Axes are then skipped even when other groups in the same plot would
					// use them.
					b = false;
					writePieChart(plotGroup, xml);
					break;
				case 7:
					b = false;
					writeDoughnutChart(plotGroup, xml);
					break;
				case 8:
					writeScatterChart(plotGroup, xml);
					break;
				case 9:
					writeBubbleChart(plotGroup, xml);
					break;
				case 10:
					b = false;
					writeOfPieChart(plotGroup, xml);
					break;
				case 11:
					writeRadarChart(plotGroup, xml);
					break;
				case 13:
					writeSurfaceChart(plotGroup, xml);
					break;
				default:
					break;
			}
		}
		// Axes are written only after every chart-type element. The second axis group is written
		// only when getAxesCount reports more than one.
		if (b) {
			writeAxes(plotArea.getAxesImpl(0), xml);
			if (plotArea.getAxesCount() > 1)
				writeAxes(plotArea.getAxesImpl(1), xml);
		}
		// The plot area's own shape properties are written only when its backdrop is not the
		// default one.
		if (!plotArea.m_label.isDefaultBackDropFormat(false))
			writeTextSourceShape(plotArea.m_label, xml);

		// The data table comes from stored markup text, and null writes nothing.
		writeDataTable(plotArea.m_chart, xml);
		xml.finishElement();
	}

	private void writeDataTable(ChartImpl chart, XmlWriter xml) {
		String textElement = chart.getDTableTextText();
		if (textElement != null)
			xml.write(textElement, true);
	}

	/**
	 * Writes c:layout. The element is empty when both location and size are automatic. Otherwise
	 * it holds a c:manualLayout with either offset x and y, or an edge-mode position plus, for a
	 * manual size, the width and height.
	 */
	private void writeLayout(ChartText textSource, XmlWriter xml) {
        xml.startElement("c:layout");
        // When checkLocation returns false, clearLocation runs after the layout is written. The
        // location read on the next line must therefore be used before that point.
        boolean bLocation = textSource.checkLocation();
        ChartLocation.RWLocation location = textSource.getLocation().getRWLocation();
        if (!location.isAutoLocation() || !location.isAutoSize()) {
            xml.startElement("c:manualLayout");
            // Offset mode writes only x and y, with no layout target, modes or size.
            if (location.usesOffset()) {
                xml.startElement("c:x");
                xml.writeAttribute("val", location.getXOffset());
                xml.finishElement();
                xml.startElement("c:y");
                xml.writeAttribute("val", location.getYOffset());
                xml.finishElement();
            } else {
                if (location.isInner()) {
                    xml.startElement("c:layoutTarget");
                    xml.writeAttribute("val", "inner");
                    xml.finishElement();
                }
                // Inside this branch the outer condition already holds. Edge-mode x and y are
                // therefore written for every manual layout without offsets, including one where
                // only the size is manual.
                if (!location.isAutoLocation() || !location.isAutoSize()) {
                    xml.startElement("c:xMode");
                    xml.writeAttribute("val", "edge");
                    xml.finishElement();
                    xml.startElement("c:yMode");
                    xml.writeAttribute("val", "edge");
                    xml.finishElement();
                    xml.startElement("c:x");
                    xml.writeAttribute("val", location.getX());
                    xml.finishElement();
                    xml.startElement("c:y");
                    xml.writeAttribute("val", location.getY());
                    xml.finishElement();
                }
                // Width and height appear only when the size is manual. A manual position with an
                // automatic size writes x and y alone.
                if (!location.isAutoSize()) {
                    xml.startElement("c:w");
                    xml.writeAttribute("val", location.getWidth());
                    xml.finishElement();
                    xml.startElement("c:h");
                    xml.writeAttribute("val", location.getHeight());
                    xml.finishElement();
                }
            }
            xml.finishElement();
        }
        if (!bLocation)
            textSource.clearLocation();
        xml.finishElement();
	}

	/**
	 * Scatter groups always use the lineMarker style, whatever the model holds. The series then
	 * write xVal and yVal instead of cat and val.
	 */
	private void writeScatterChart(PlotGroup plotGroup, XmlWriter xml) {
		xml.startElement("c:scatterChart");
		xml.writeElement("c:scatterStyle", "val", "lineMarker");
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		writeAxisIds(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * Doughnut charts take no axis ids. The start angle and the hole percent are written
	 * unconditionally after the series.
	 */
	private void writeDoughnutChart(PlotGroup plotGroup, XmlWriter xml) {
		xml.startElement("c:doughnutChart");
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		xml.writeElement("c:firstSliceAng", "val", String.valueOf(plotGroup.getStartAngle()));
		xml.writeElement("c:holeSize", "val", String.valueOf(plotGroup.getDoughnutPercent()));
		xml.finishElement();
	}

	/**
	 * showNegBubbles is always written as 1. The bubble scale comes from the group's bubble size.
	 */
	private void writeBubbleChart(PlotGroup plotGroup, XmlWriter xml) {
		xml.startElement("c:bubbleChart");
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		xml.writeElement("c:bubbleScale", "val", String.valueOf(plotGroup.getBubbleSize()));
		xml.writeElement("c:showNegBubbles", "val", "1");
		writeAxisIds(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * Split handling: type 0 writes neither splitType nor splitPos. With auto split the type is
	 * written as auto and no position follows. Otherwise types 1, 2 and 3 write splitPos from the
	 * percent, the position or the value, and type 4 lists custom points.
	 */
	private void writeOfPieChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean bAutoSplit = plotGroup.isBOPPOPAutoSplit();
		xml.startElement("c:ofPieChart");
		xml.writeElement("c:ofPieType", "val", plotGroup.isBOPPOPTypeBar() ? "bar" : "pie");
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		writeGapWidth(plotGroup, xml);
		short sType = plotGroup.getBOPPOPSplitType();
		int seriesptcount;
		if (sType != 0) {
			// Auto split overrides the name mapping. For example, split type 2 with auto split on
			// writes splitType auto rather than pos.
			xml.writeElement("c:splitType", "val", bAutoSplit ? "auto" : splitTypeName(sType));
		}
		if (!bAutoSplit) {
			switch (sType) {
				case 1:
					xml.writeElement("c:splitPos", "val", String.valueOf(plotGroup.getBOPPOPSplitPercent()));
					break;
				case 2:
					xml.writeElement("c:splitPos", "val", String.valueOf(plotGroup.getBOPPOPSplitPosition()));
					break;
				case 3:
					xml.writeElement("c:splitPos", "val", String.valueOf(plotGroup.getBOPPOPSplitValue()));
					break;
				case 4:
					xml.startElement("c:custSplit");
					// Custom split points are counted over the first series only. Each index
					// flagged by isCustomSplit becomes a c:secondPiePt; for example, flags on
					// points 3 and 5 write two entries with val 3 and val 5.
					seriesptcount = plotGroup.getSeries(0).getDataPointCount();
					for (int index = 0; index < seriesptcount; index++) {
						if (plotGroup.isCustomSplit(index)) {
							xml.writeElement("c:secondPiePt", "val", String.valueOf(index));
						}
					}
					xml.finishElement();
					break;
				default:
					break;
			}
		}
		// secondPieSize is written unconditionally, followed by series lines only when they are
		// visible.
		xml.writeElement("c:secondPieSize", "val", String.valueOf(plotGroup.getBOPPOPSizePercent()));
		writeOptionalLine("c:serLines", plotGroup.getSeriesLines(), xml);
		xml.finishElement();
	}

	/**
	 * Maps split codes 1 to 4 to percent, pos, val and cust. Other codes give null, and
	 * writeOfPieChart never calls this when auto split is on.
	 */
	private String splitTypeName(int splitType) {
		switch (splitType) {
			case 1:
				return "percent";
			case 2:
				return "pos";
			case 3:
				return "val";
			case 4:
				return "cust";
			default:
				return null;
		}
	}

	/**
	 * The pie element follows the cached whole-plot 3D flag. firstSliceAng is written only for
	 * flat pies.
	 */
	private void writePieChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean b3d = threeDimensional;
		xml.startElement(b3d ? "c:pie3DChart" : "c:pieChart");
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		if (!b3d) {
			xml.writeElement("c:firstSliceAng", "val", String.valueOf(plotGroup.getStartAngle()));
		}
		xml.finishElement();
	}

	/**
	 * A group whose doPercent returns true is written as c:stockChart. That element leaves out
	 * grouping, varyColors and the marker flag, and it is used even for a 3D plot.
	 */
	private void writeLineChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean b3d = threeDimensional;
		boolean bStockChart = plotGroup.doPercent();
		xml.startElement(bStockChart ? "c:stockChart" : (b3d ? "c:line3DChart" : "c:lineChart"));
		if (!bStockChart)
			writeGrouping(plotGroup, xml);
		if (!bStockChart)
			writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		if (!b3d && !bStockChart) {
			// The marker flag is written as 1 only for flat line charts that are not stock charts.
			xml.writeElement("c:marker", "val", "1");
		}
		// Drop lines and high-low lines go through writeOptionalLine, so each appears only when
		// visible. High-low lines also require the group itself not to be 3D, and that can differ
		// from the cached plot flag.
		writeOptionalLine("c:dropLines", plotGroup.getStockDropLines(), xml);
		if (b3d) {
			xml.writeElement("c:gapDepth", "val", String.valueOf(plotGroup.getGapDepth()));
		}
		if (!plotGroup.do3Dimensional()) {
			writeOptionalLine("c:hiLowLines", plotGroup.getStockHighLowLines(), xml);
		}
		// Up/down bars come before the axis ids. writeUpDownBars itself skips 3D groups and hidden
		// bars.
		writeUpDownBars(plotGroup, xml);
		writeAxisIds(plotGroup, xml);

		xml.finishElement();
	}

	/**
	 * Vary colors is skipped when doPercent returns true, as in the stock branch of
	 * writeLineChart. The radar style comes from the group's radar style code.
	 */
	private void writeRadarChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean bStockChart = plotGroup.doPercent();
		xml.startElement("c:radarChart");
		xml.writeElement("c:radarStyle", "val", radarStyleName(plotGroup.m_nRadarStyle));
		
		if (!bStockChart)
			writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		writeAxisIds(plotGroup, xml);

		xml.finishElement();
	}

	/**
	 * Surface groups choose surface3DChart or surfaceChart from the group's is3Dimensional, not
	 * from the cached plot flag. The wireframe flag is written only when set, and varyColors is
	 * never written for surfaces.
	 */
	private void writeSurfaceChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean b3d = plotGroup.is3Dimensional();
		plotGroup.doPercent();
		xml.startElement(b3d ? "c:surface3DChart" : "c:surfaceChart");
		if (plotGroup.m_bWireframe)
			xml.writeElement("c:wireframe", "val", "1");
		writeSeriesList(plotGroup, xml);
		writeAxisIds(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * Style code 1 gives marker and code 2 gives standard. Every other code, including 0, gives
	 * filled.
	 */
	private String radarStyleName(int radar) {
		switch (radar) {
			case 1:
				return "marker";
			case 2:
				return "standard";
			default:
				return "filled";
		}
	}

	/**
	 * Area groups take their grouping from writeGrouping, which never yields clustered. gapDepth
	 * is added only when the group itself is 3D.
	 */
	private void writeAreaChart(PlotGroup plotGroup, XmlWriter xml) {
		boolean b3d = plotGroup.do3Dimensional();
		xml.startElement(b3d ? "c:area3DChart" : "c:areaChart");
		writeGrouping(plotGroup, xml);
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		writeOptionalLine("c:dropLines", plotGroup.getStockDropLines(), xml);
		if (b3d) {
			xml.writeElement("c:gapDepth", "val", String.valueOf(plotGroup.getGapDepth()));
		}
		writeAxisIds(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * bBar true (group type 0) writes barDir col and false (type 4) writes bar. The element name
	 * follows the group's own do3Dimensional.
	 */
	private void writeBarChart(PlotGroup plotGroup, XmlWriter xml, boolean bBar) {
		boolean b3d = plotGroup.do3Dimensional();

		xml.startElement(b3d ? "c:bar3DChart" : "c:barChart");
		xml.writeElement("c:barDir", "val", bBar ? "col" : "bar");
        // Stacked groups become percentStacked or stacked. Unstacked groups become clustered or
        // standard depending on isClustered.
        String grouping;
        if (plotGroup.isStacked())
            grouping = plotGroup.isPercent() ? "percentStacked" : "stacked";
        else
            grouping = plotGroup.isClustered() ? "clustered" : "standard";
		xml.writeElement("c:grouping", "val", grouping);
		writeVaryColors(plotGroup, xml);
		writeSeriesList(plotGroup, xml);
		writeGapWidth(plotGroup, xml);
		if (b3d)
			xml.writeElement("c:gapDepth", "val", String.valueOf(plotGroup.getGapDepth()));
		// The gap ratio is negated into overlap. For example, a ratio of 25 writes overlap -25 and
		// a ratio of -100 writes 100; a ratio of zero writes nothing.
		int barGapRatio = plotGroup.getBarGapRatio();
		if (barGapRatio != 0)
			xml.writeElement("c:overlap", "val", String.valueOf(-barGapRatio));
		writeOptionalLine("c:serLines", plotGroup.getSeriesLines(), xml);
		writeAxisIds(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * varyColors is written only when the group's flag is true and is left out otherwise.
	 */
	private void writeVaryColors(PlotGroup plotGroup, XmlWriter xml) {
		if (plotGroup.isVaryColors())
			xml.writeElement("c:varyColors", "val", "1");
	}

	private void writeGapWidth(PlotGroup plotGroup, XmlWriter xml) {
		int gapWidth = plotGroup.getGapWidth();
		// 150 is the default gap width and is not written
		if (gapWidth != 150)
			xml.writeElement("c:gapWidth", "val", String.valueOf(gapWidth));
	}

	/**
	 * Series are written in the group's index order. The c:order inside each series carries the
	 * display order separately.
	 */
	private void writeSeriesList(PlotGroup plotGroup, XmlWriter xml) {
		int seriesCount = plotGroup.getSeriesCount();
		for (int index = 0; index < seriesCount; index++)
			writeSeries(plotGroup.getSeries(index), xml);
	}

	/**
	 * Builds one c:ser in this order: idx, order, tx, spPr, type-specific elements, dPt, dLbls,
	 * trendlines, errBars, data references, then bubble3D, shape and smooth.
	 */
	private void writeSeries(ChartSeries series, XmlWriter xml) {
		short type = series.getType();
		xml.startElement("c:ser");
		xml.startElement("c:idx");
		xml.writeAttribute("val", series.getIndex());
		xml.finishElement();
		xml.startElement("c:order");
		xml.writeAttribute("val", series.getDisplayOrder());
		xml.finishElement();
		// The series name is the first formula of the formula cell for this series index. When
		// that formula text is null, the cell name is written as a literal c:v instead. When both
		// are null or empty, no c:tx is written.
		String dataCellRef = ((ChartDataSource)dataSource).getFormulaCell(series.getIndex()).getFormula(0).getText(true);
		String dataCellName = ((ChartDataSource)dataSource).getFormulaCell(series.getIndex()).getName();
		if (StringUtil.isNotNullOrEmpty(dataCellRef, false) || StringUtil.isNotNullOrEmpty(dataCellName, false)) {
			xml.startElement("c:tx");
			if (dataCellRef == null)
				xml.writeElementValue("c:v", dataCellName);
			else
				writeStringReference(dataCellRef, xml);
			xml.finishElement();
		}
		writeBackDropFormat(series.getBackDrop(), xml);
		// Series type codes: 0, 4 and 9 may invert negatives, 1 and 8 may carry a marker, and 6
		// and 7 may carry an explosion. Any other type writes nothing at this point.
		switch (type) {
			case 0:
			case 4:
			case 9:
				if (series.isInvertNegative()) {
					xml.startElement("c:invertIfNegative");
					xml.writeAttribute("val", "1");
					xml.finishElement();
				}
				break;
			case 1:
			case 8:
				if (!series.isDefaultMarker())
					writeMarker(series.m_marker, xml, series.getIndex());
				break;
			case 6:
			case 7:
				if (!series.isDefaultExplosion())
					xml.writeElement("c:explosion", "val", String.valueOf(series.getExplosion()));
				break;
		}
		writeSeriesShape(series, xml);
		writeDataLabels(series, xml);
		// Each trend line becomes its own c:trendline element, in index order.
		int trendCount = series.getTrendLineCount();
		for (int index = 0; index < trendCount; index++) {
			writeTrendLine(series.getTrendLineImpl(index), xml);
		}
		// Error bar indices 2 and 3 are written as the y pair before indices 0 and 1 as the x
		// pair. Each visible pair becomes one errBars element.
		writeErrorBars(series.getErrorBarsImpl(2), series.getErrorBarsImpl(3),
			"y", xml);
		writeErrorBars(series.getErrorBarsImpl(0), series.getErrorBarsImpl(1), "x",
			xml);

		// scatter (8) and bubble (9) series use x/y values instead of categories and values
		String categoryAxisName = (type == 8 || type == 9) ? "c:xVal" : "c:cat";
		// Category or x data uses formula index 2, values use index 1 and bubble sizes use index
		// 3. The numberOrText argument is read from getFormulaRange with row 0 for every series.
		writeSeriesValues(series, categoryAxisName, 2, ((ChartDataSource)dataSource).getFormulaRange(0, 2), xml);
		String valueAxisName = (type == 8 || type == 9) ? "c:yVal" : "c:val";
		writeSeriesValues(series, valueAxisName, 1, ((ChartDataSource)dataSource).getFormulaRange(0, 1), xml);
		if (type == 9)
			writeSeriesValues(series, "c:bubbleSize", 3, ((ChartDataSource)dataSource).getFormulaRange(0, 3), xml);

		// bubble3D is written only for types 9, 11 and 13, and only when the series flag is set.
		if ((type == 9 || type == 11 || type == 13) && series.m_bBubble3D)
			xml.writeElement("c:bubble3D", "val", "1");
		boolean bCylinder = series.isCylinder();
		boolean bPyramid = series.isPyramid();
		// Both flags together give cone. Cylinder alone gives cylinder, pyramid alone gives
		// pyramid, and neither flag writes no c:shape.
		if (bCylinder || bPyramid)
			xml.writeElement("c:shape", "val", bCylinder && bPyramid ? "cone" : bCylinder ? "cylinder" : "pyramid");
		// smooth is written only for series types 1 and 8 whose line is smoothed.
		if ((type == 1 || type == 8) && series.isSmoothedLine())
			xml.writeElement("c:smooth", "val", "1");

		xml.finishElement();
	}

	/**
	 * The formula is encoded with XmlUtil.encodeXML and then passed as the value of c:f inside
	 * c:strRef.
	 */
	private void writeStringReference(String formula, XmlWriter xml) {
		xml.startElement("c:strRef");
		xml.writeElementValue("c:f", XmlUtil.encodeXML(formula));
		xml.finishElement();
	}

	/**
	 * The marker is resolved for the series index, and automatic markers write nothing. Style 0
	 * writes only symbol none, with no size or format. Other styles add the size and, unless the
	 * format is default, the shape properties.
	 */
	private void writeMarker(Marker markerFormat, XmlWriter xml, int seriesIndex) {
		Marker.RWMarkerImpl marker = markerFormat.getRWMarker(seriesIndex);
		if (!marker.isAuto()) {
			xml.startElement("c:marker");
			xml.startElement("c:symbol");
			xml.writeAttribute("val", markerSymbolName(marker.getStyle()));
			xml.finishElement();
			if (marker.getStyle() != 0) {
				xml.startElement("c:size");
				xml.writeAttribute("val", marker.getSize());
				xml.finishElement();
				if (!marker.isDefaultFormat()) {
					writeSpPr(marker, xml);
				}
			}
			xml.finishElement();
		}
	}

	/**
	 * Codes 3 and 10 both give triangle, and codes 7 and 11 both give dash. Codes above 11 or
	 * below 0 give null.
	 */
	private String markerSymbolName(int styleType) {
		switch (styleType) {
			case 0:
				return "none";
			case 1:
				return "square";
			case 2:
				return "diamond";
			case 3:
			case 10:
				return "triangle";
			case 4:
				return "x";
			case 5:
				return "star";
			case 6:
				return "dot";
			case 7:
			case 11:
				return "dash";
			case 8:
				return "circle";
			case 9:
				return "plus";
			default:
				return null;
		}
	}

	/**
	 * Writes the "dPt" (data point) items for data points whose formatting, explosion, marker or negative
	 * inversion differs from the series.
	 */

	private void writeSeriesShape(ChartSeries series, XmlWriter xml) {
		// Points are walked by index. Only points with a backdrop or an explosion are considered,
		// so a point with only a marker or only an invert flag never produces a dPt.
		int pointCount = series.getDataPointCount();
		for (int index = 0; index < pointCount; index++) {
			DataPoint dataPoint = series.getDataPoint(index);
			if (dataPoint.hasBackDrop() || dataPoint.hasExplosion()) {
				// The point's fill and line are wrapped in a ShapeFormat only to test
				// isDefaultFormat. The backdrop itself is written further down.
				ObjectFormat originalFormat = new ShapeFormat(null, dataPoint.getBackDropImpl().getFill(), dataPoint
					.getBackDropImpl().getLineStyle());

				// A qualifying point is still skipped when it has no explosion, no invert flag and
				// no marker, and its format is default. For example, a point whose stored fill
				// equals the default produces no dPt.
				if (!dataPoint.hasExplosion() && !dataPoint.hasInvertNegative() && !dataPoint.hasMarker()
					&& originalFormat.isDefaultFormat())
					continue;
				xml.startElement("c:dPt");
				xml.startElement("c:idx");
				xml.writeAttribute("val", index);
				xml.finishElement();
				// The inversion is written as 0 or 1, so a point can turn inversion off as well as
				// on.
				if (dataPoint.hasInvertNegative()) {
					xml.startElement("c:invertIfNegative");
					xml.writeAttribute("val", dataPoint.isInvertNegative() ? 1 : 0);
					xml.finishElement();
				}
				if (dataPoint.hasMarker())
					writeMarker(dataPoint.getMarker(), xml, series.getIndex());
				if (dataPoint.hasExplosion()) {
					xml.startElement("c:explosion");
					xml.writeAttribute("val", dataPoint.getExplosion());
					xml.finishElement();
				}
				// The backdrop goes last inside dPt. writeSpPr writes nothing here when both the
				// fill and the line are automatic.
				writeBackDropFormat(dataPoint.getBackDropImpl(), xml);
				xml.finishElement();
			}

		}
	}

	/**
	 * Writes the "dLbls" element of a series. Nothing is written unless the series label or at least one
	 * data point label is shown.
	 */
	private void writeDataLabels(ChartSeries series, XmlWriter xml) {
		// m_sType is a bit set of the parts shown, as decoded in writeDataLabelFlags: 1 series
		// name, 2 category, 4 value, 8 percent and 16 bubble size. Zero means the series label
		// shows nothing.
		DataLabel mainLabel = series.getDataLabel();
		boolean mainVisible = mainLabel.getStyleImpl().m_sType != 0;
		int pointCount = series.getDataPointCount();
		// When the series label is hidden, a single point with its own label or style is enough to
		// emit dLbls.
		if (!mainVisible)
			for (int index = 0; index < pointCount; index++) {
				DataPoint dataPoint = series.getDataPointImpl(index);
				if (dataPoint.m_dataLabel.hasLabel() || dataPoint.m_dataLabel.hasStyle()) {
					mainVisible = true;
					break;
				}
			}
		if (mainVisible) {
			xml.startElement("c:dLbls");
			// Point labels come first. Then come the series-level flags, or c:delete when only
			// points show labels.
			for (int index = 0; index < pointCount; index++) {
				writeDataLabel(series, index, xml);
			}
			if (mainLabel.getStyleImpl().m_sType != 0) {
				writeDataLabelFlags(mainLabel, xml);
				// showLeaderLines and leaderLines are written only when the leader lines are
				// visible, and only for a shown series label.
				if (mainLabel.getLeaderLines().isVisible()) {
					xml.startElement("c:showLeaderLines");
					xml.writeAttribute("val", 1);
					xml.finishElement();
					writeOptionalLine("c:leaderLines", mainLabel.getLeaderLines(), xml);
				}
			} else
				writeDelete(xml);
			xml.finishElement();
		}
	}

	/**
	 * Shared by drop, high-low, series, grid and leader lines. A hidden line writes nothing. A
	 * visible line writes its element even when the spPr inside it is left out.
	 */
	private void writeOptionalLine(String tag, ChartLine format, XmlWriter xml) {
		if (format.isVisible()) {
			xml.startElement(tag);
			writeSpPr(format.getRWLine(), xml);
			xml.finishElement();
		}
	}

	/**
	 * Writes a c:dLbl only for a point with its own label or style. The idx is the point's index
	 * within the series.
	 */
	private void writeDataLabel(ChartSeries series, int index, XmlWriter xml) {
		DataPoint point = series.getDataPointImpl(index);
		if (point.m_dataLabel.hasLabel() || point.m_dataLabel.hasStyle()) {
			xml.startElement("c:dLbl");
			xml.writeElement("c:idx", "val", String.valueOf(index));

			// Layout applies only to a point with its own label. Custom text is written only when
			// the label style is not automatic text, and the null reference makes writeTitleText
			// use rich text.
			if (point.m_dataLabel.hasLabel()) {
				writeLayout(point.m_dataLabel.getLabelImpl(), xml);
				if (!point.m_dataLabel.getStyleImpl().isAutoText())
					writeTitleText(point.m_dataLabel.getLabelImpl(), xml, null);
			}
			writeDataLabelFlags(point.m_dataLabel, xml);
			xml.finishElement();
		}
	}

	/**
	 * Used for both series and point labels. The number format and text properties need a label
	 * object, while position and show flags depend on the style.
	 */
	private void writeDataLabelFlags(DataLabel mainLabel, XmlWriter xml) {
        if (mainLabel.hasLabel())
            writeNumberFormat(mainLabel.getLabelImpl(), xml);
        if (mainLabel.hasLabel())
            writeTextProperties(mainLabel.getLabelImpl(), xml);
		// Position code 0 writes nothing, and codes 1 to 9 index LABEL_POSITIONS; for example, 3
		// gives ctr. No position is written for any 3D plot.
		short labelPosition = mainLabel.getStyleImpl().getPosition();

		if (labelPosition != 0)
			if (!threeDimensional)
				xml.writeElement("c:dLblPos", "val", LABEL_POSITIONS[labelPosition - 1]);

        // Each set bit of sType adds one show flag. For example, sType 6 (2 | 4) writes
        // showCatName and showVal.
        if (mainLabel.hasLabel() || mainLabel.hasStyle()) {
            short sType = mainLabel.getStyleImpl().m_sType;
            if ((sType & 1) != 0)
                xml.writeElement("c:showSerName", "val", "1");
            if ((sType & 2) != 0)
                xml.writeElement("c:showCatName", "val", "1");
            if ((sType & 4) != 0)
                xml.writeElement("c:showVal", "val", "1");
            if ((sType & 8) != 0)
                xml.writeElement("c:showPercent", "val", "1");
            if ((sType & 0x10) != 0)
                xml.writeElement("c:showBubbleSize", "val", "1");

            // The separator is written only when it differs from the default for this combination.
            // A newline is the default when sType is exactly 10 (category and percent), and a
            // comma otherwise. For example, sType 4 with ";" writes c:separator, while sType 10
            // with "\n" writes nothing.
            String separator = mainLabel.getStyleImpl().m_separator;
            if (separator != null){
                boolean bDefault;
                if (sType == 10)
                    bDefault = "\n".equals(separator);
                else
                    bDefault = ",".equals(separator);
                if (!bDefault)
                    xml.writeElementValue("c:separator", separator);
            }
        }
	}

	/**
	 * Default value formats write nothing. Otherwise the format is rendered to its code string
	 * with the group's locale info, encoded, and written with sourceLinked taken from the linked
	 * flag.
	 */
	private void writeNumberFormat(ChartText text, XmlWriter xml) {
		if (text.isDefaultValueFormat())
			return;
		xml.startElement("c:numFmt");
		ValueFormat format = text.m_valueFormat;
		BiffString sb = new BiffString();
		EngineContext ctx = text.getGroup();
		format.unparse(ctx, ctx.getBasicLocaleInfo(1073741828), sb);
		String formatCode = XmlUtil.encodeXML(sb.toString());
		xml.writeAttribute("formatCode", formatCode);
		xml.writeAttribute("sourceLinked", text.m_bValueFormatLinked ? "1" : "0");
		xml.finishElement();
	}

	/**
	 * Writes c:delete with val 1. It is used for hidden legend entries and for dLbls when only
	 * points show labels.
	 */
	private void writeDelete(XmlWriter xml) {
		xml.startElement("c:delete");
		xml.writeAttribute("val", "1");
		xml.finishElement();
	}

	/**
	 * Explicit form used for axes, written as 0 for visible axes and 1 for deleted ones.
	 */
	private void writeDeleteFlag(XmlWriter xml, boolean bDelete) {
		xml.startElement("c:delete");
		xml.writeAttribute("val", bDelete ? "1" : "0");
		xml.finishElement();
	}

	/**
	 * Writes the axis ids of a plot group: x and y, plus z for 3D plots.
	 */
	private void writeAxisIds(PlotGroup plotGroup, XmlWriter xml) {
		// Ids come from axisId, so a group gives the same ids here as in writeAxis. That match
		// ties each chart-type element to its axes.
		AxesGroup group = plotGroup.getAxes();
		xml.startElement("c:axId");
		xml.writeAttribute("val", axisId(group, AXIS_X));
		xml.finishElement();
		xml.startElement("c:axId");
		xml.writeAttribute("val", axisId(group, AXIS_Y));
		xml.finishElement();
		if (plotGroup.do3Dimensional()) {
			xml.startElement("c:axId");
			xml.writeAttribute("val", axisId(group, AXIS_Z));
			xml.finishElement();
		}
	}

	/**
	 * Ids are the hashCode values of the axis objects, and writeAxis calls this same function, so
	 * matching relies on both calls reaching the same axis objects. Type codes other than 0, 1 and
	 * 2 give -1.
	 */
	private int axisId(AxesGroup group, int type) {
		switch (type) {
			case 0:
				// a secondary x axis gets the id 1 and is written as deleted
				return (group.isPrimary()) ? group.getXAxisImpl().hashCode() : 1;
			case 1:
				 return group.getYAxisImpl().hashCode();
			case 2:
				return group.getZAxisImpl().hashCode();
			default:
				 return -1;
		}
	}

	/**
	 * Trend type -1 is linear, 0 is polynomial, 1 exponential, 2 logarithmic, 3 power and 4 moving
	 * average. Unknown codes give an empty string.
	 */
	private String trendTypeName(int trendType) {
		switch (trendType) {
			case -1:
				return "linear";
			case 0:
				return "poly";
			case 1:
				return "exp";
			case 2:
				return "log";
			case 3:
				return "power";
			case 4:
				return "movingAvg";
			default:
				return "";
		}
	}

	/**
	 * Writes, in order: the name, the type, the order for polynomial (0) or the period for moving
	 * average (4), the forecasts when non-zero, the intercept, both display flags, and the line
	 * format.
	 */
	private void writeTrendLine(TrendLine trendLine, XmlWriter xml) {
		xml.startElement("c:trendline");
		xml.writeElementValue("c:name", trendLine.getName());

		short type = trendLine.getType();
		xml.startElement("c:trendlineType");
		xml.writeAttribute("val", trendTypeName(type));
		xml.finishElement();
		switch (type) {
			case 0:
				xml.startElement("c:order");
				xml.writeAttribute("val", trendLine.getOrder());
				xml.finishElement();
				break;
			case 4:
				xml.writeElement("c:period", "val", String.valueOf(trendLine.getPeriod()));
				break;
		}
		double forecastForward = trendLine.getForecastForward();
		if (forecastForward != 0.0)
			xml.writeElement("c:forward", "val", String.valueOf(forecastForward));
		double forecastBackward = trendLine.getForecastBackward();
		if (forecastBackward != 0.0)
			xml.writeElement("c:backward", "val", String.valueOf(forecastBackward));
		// The intercept is written only for types 1, -1 and 0, and only when it is not automatic.
		if ((type == 1 || type == -1 || type == 0)
			&& !trendLine.isAutoIntercept())
			xml.writeElement("c:intercept", "val", String.valueOf(trendLine.getIntercept()));
		xml.writeElement("c:dispRSqr", "val", trendLine.isDisplayRSquared() ? "1" : "0");
		xml.writeElement("c:dispEq", "val", trendLine.isDisplayEquation() ? "1" : "0");
		writeSpPr(trendLine.getRWLine(), xml);
		xml.finishElement();
	}

	/**
	 * Source codes 1, 2, 3 and 5 map to named value types. Code 4 and any other code fall back to
	 * fixedVal.
	 */
	private String errorValueTypeName(int errorSource) {
		switch (errorSource) {
			case 1:
				return "percentage";
			case 2:
				return "fixedVal";
			case 3:
				return "stdDev";
			case 5:
				return "stdErr";
			default:
				return "fixedVal";
		}
	}

	/**
	 * Writes one "errBars" element for a pair of error bars; nothing is written if neither is visible.
	 */
	private void writeErrorBars(ErrorBar errorBarX, ErrorBar errorBarY, String direction, XmlWriter xml) {
		// errBarType is both when both bars are visible, plus when only the first argument is
		// visible, and minus when only the second is. For example, with only the second visible
		// the output is minus, with that bar's type, cap, value and line.
		boolean bX = errorBarX.isVisible(), bY = errorBarY.isVisible();
		if (!bX && !bY)
			return;
		xml.startElement("c:errBars");
		xml.writeElement("c:errDir", "val", direction);
		xml.writeElement("c:errBarType", "val", bX && bY ? "both" : (bX ? "plus" : "minus"));
		// Value type, end cap and value come from one bar only, the first when it is visible. A
		// pair whose bars have different settings therefore writes the first bar's settings.
		ErrorBar bar = bX ? errorBarX : errorBarY;
		xml.writeElement("c:errValType", "val", errorValueTypeName(bar.getSource()));
		if (!bar.isTeeTop())
			xml.writeElement("c:noEndCap", "val", "1");
		xml.writeElement("c:val", "val", String.valueOf(bar.getValue()));
		if (bX)
			writeSpPr(errorBarX.getRWLine(), xml);
		else
			writeSpPr(errorBarY.getRWLine(), xml);
		xml.finishElement();
	}

	/**
	 * Literal data takes precedence over formulas. Otherwise the formula at flagIndex becomes a
	 * multi-level string, string or numeric reference, and a null formula writes nothing. Only
	 * "text" (ignoring case) chooses strRef; any other value gives numRef.
	 */
	private void writeSeriesValues( ChartSeries series, String categoryAxisName, int flagIndex, String numberOrText, XmlWriter xml) {
		int rowIndex = series.getIndex();
		if (writeLiteralData(series,  categoryAxisName, rowIndex, flagIndex, numberOrText, xml))
            return;
		String check = ((ChartDataSource)dataSource).getFormulaCell(rowIndex).getFormula(flagIndex).getText(true);
		if (check != null) {
			xml.startElement(categoryAxisName);
			if (((ChartDataSource)dataSource).isMultiLevelFormula(rowIndex, flagIndex))
					writeMultiLevelRef(check, xml);
			else if (numberOrText.equalsIgnoreCase("text"))
				writeStringReference(check, xml);
            else
                writeNumberReference(check, xml);
			xml.finishElement();
		}
	}

	/**
	 * Category formulas spanning several levels are written as c:multiLvlStrRef holding only the
	 * encoded formula.
	 */
	private void writeMultiLevelRef(String formula, XmlWriter xml) {
		xml.startElement("c:multiLvlStrRef");
		xml.writeElementValue("c:f", XmlUtil.encodeXML(formula));
		xml.finishElement();
	}

	/**
	 * The numeric reference carries an empty numCache, so no cached values are stored with the
	 * formula.
	 */
	private void writeNumberReference(String formula, XmlWriter xml) {
		xml.startElement("c:numRef");
		xml.writeElementValue("c:f", XmlUtil.encodeXML(formula));
        xml.startElement("c:numCache");
        xml.finishElement();
		xml.finishElement();
	}

	/**
	 * Writes the series values as literals if the data source holds a value array for them.
     * @return true if literal data was written
	 */
	private boolean writeLiteralData(ChartSeries series, String categoryAxisName, int rowIndex, int flagIndex, String numberOrText, XmlWriter xml) {
		// numLit is chosen only for "numeric", and any other string gives strLit. ptCount is the
		// matrix column count, but points come from the first row only and stop at that row's
		// length. For example, 5 columns with a 3-entry first row write ptCount 5 and three pt
		// elements.
		CellMatrix array = ((ChartDataSource)dataSource).getValueArray(rowIndex, flagIndex);
		if (array == null)
			return false;
		xml.startElement(categoryAxisName);
		xml.startElement(numberOrText.equalsIgnoreCase("numeric") ? "c:numLit" : "c:strLit");
		int nCount = array.getColCount();
		xml.writeElement("c:ptCount", "val", String.valueOf(nCount));

		for (int index = 0; index < nCount; index++) {
			if (index < array.m_rows[0].length) {
				xml.startElement("c:pt");
				xml.writeAttribute("idx", index);
				xml.startElement("c:v");
				CellValue cell = array.m_rows[0][index];
				// When numberOrText is neither numeric nor text, the c:v element is written empty.
				if (numberOrText.equalsIgnoreCase("numeric"))

					xml.writeText(String.valueOf(cell.getNumber()));
				else if (numberOrText.equalsIgnoreCase("text")) {
					String string;
					BiffString sb = new BiffString();
					cell.getText(sb, ((ChartDataSource)dataSource).getGroup());
					string = XmlUtil.encodeXML(sb.toString());
					xml.writeText(string);
				}
				xml.finishElement();
				xml.finishElement();
			}

		}
		xml.finishElement();
		xml.finishElement();
		return true;
	}

	/**
	 * Legend placement codes: 0 gives b, 1 gives tr, 2 gives t, 3 gives r and 4 gives l. Other
	 * codes give null.
	 */
	private String depthRatioName(int depthRatio) {
		switch (depthRatio) {
			case 0:
				return "b";
			case 1:
				return "tr";
			case 2:
				return "t";
			case 3:
				return "r";
			case 4:
				return "l";
			default:
				return null;
		}
	}

	/**
	 * A hidden legend writes nothing. Otherwise legendPos comes first, then the entries, layout,
	 * overlay, shape properties and text properties.
	 */
	private void writeLegend(Legend legend, XmlWriter xml) {
		if (legend.isVisible()) {
			xml.startElement("c:legend");
			xml.startElement("c:legendPos");
			xml.writeAttribute("val", depthRatioName(legend.getPlacement()));
			xml.finishElement();
			int itemCount = legend.getItemCount();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
				writeLegendEntry(legend.getItemImpl(itemIndex), itemIndex, xml);
			writeLayout(legend, xml);
			if (legend.bOverLay != null) {
				xml.startElement("c:overlay");
				xml.writeAttribute("val", legend.bOverLay.booleanValue());
				xml.finishElement();
			}
			writeTextSourceShape(legend, xml);
			writeTextProperties(legend, xml);
			xml.finishElement();
		}
	}

	/**
	 * Writes a legend entry only if it is hidden or has its own label.
	 */
	private void writeLegendEntry(LegendItem legendEntry, int index, XmlWriter xml) {
		// Visible entries without a label are skipped. Hidden entries write c:delete, and entries
		// with a label write its text properties.
		if (legendEntry.isVisible() && !legendEntry.hasLabel())
			return;
		xml.startElement("c:legendEntry");
		xml.startElement("c:idx");
		xml.writeAttribute("val", index);
		xml.finishElement();
		if (!legendEntry.isVisible())
			writeDelete(xml);
		if (legendEntry.hasLabel())
			writeTextProperties(legendEntry.getLabelImpl(), xml);
		xml.finishElement();
	}

	/**
	 * The backdrop's fill and line are wrapped in a ShapeFormat with a null first argument, so
	 * writeSpPr can apply its automatic-format test.
	 */
	private void writeBackDropFormat(BackDrop backDrop, XmlWriter xml) {
		writeSpPr(new ShapeFormat(null, backDrop.getFill(), backDrop.getLineStyle()), xml);
	}

	/**
	 * Same wrapping as writeBackDropFormat, but for the fill and line of a text-bearing chart
	 * element such as a title or legend.
	 */
	private void writeTextSourceShape(ChartText textSource, XmlWriter xml) {
		ShapeFormat shapeFormat = new ShapeFormat(null, textSource.getFill(), textSource.getLineStyle());
		writeSpPr(shapeFormat, xml);
	}

	/**
	 * Writes "spPr" only if a non-automatic fill or line is used.
	 */
	private void writeSpPr(ObjectFormat objectFormat, XmlWriter xml) {
		// spPr is skipped unless the fill or the line is used and not automatic. For example, an
		// automatic fill with a custom line still writes spPr.
		if (!objectFormat.isFillUsed() || objectFormat.getFill().isAuto())
			if (!objectFormat.isLineUsed() || objectFormat.getPen().isAuto())
				return;

		xml.startElement("c:spPr");
		// Inside spPr a used but automatic fill or pen is still passed on, and writeFill and
		// writeLine return early for it.
		if (objectFormat.isFillUsed())
			writeFill(objectFormat.getFill(), xml);
		if (objectFormat.isLineUsed())
			writeLine(objectFormat.getPen(), xml);
		writeShadow(objectFormat, xml);
		xml.finishElement();
	}

	/**
	 * The shadow is written only inside an spPr that the fill or line already caused. It uses
	 * fixed distance, direction and alignment values with a black color.
	 */
	private void writeShadow(ObjectFormat format, XmlWriter xml) {
		if (!format.isShadow())
			return;
		xml.startElement("a:effectLst");
		xml.startElement("a:outerShdw");
		xml.writeAttribute("dist", "35921");
		xml.writeAttribute("dir", "2700000");
		xml.writeAttribute("algn", "br");
		xml.writeElement("a:srgbClr", "val", "000000");
		xml.finishElement();
		xml.finishElement();
	}

	/**
	 * Fill kinds are tested in the order auto, solid, pattern, gradient, transparent. A fill
	 * matching none of them writes nothing, and a gradient without stops writes nothing.
	 */
	private void writeFill(Fill format, XmlWriter xml) {
		if (format.isAuto()) {
			return;
		} else if (format.isSolid()) {
			writeFillForeground(format, xml);
		} else if (format.isPattern()) {
			writePatternFill(format, xml);
		} else if (format.isGradient()) {
			GradientStops stops = format.getGradientStops();
			if (stops != null) {
				GradientStopsWriter writer = new GradientStopsWriter();
				writer.Serialize(xml, stops);
			}
		} else if (format.isTransparent()) {
			writeNoFill(xml);
		}
	}

	private void writeNoFill(XmlWriter xml) {
		xml.startElement("a:noFill");
		xml.finishElement();
	}

	/**
	 * A stored gradient string takes precedence and is passed through. Otherwise the foreground
	 * palette index becomes a solid fill.
	 */
	protected void writeFillForeground(Fill format, XmlWriter xml) {
		String code = format.getGradientString();
		if (code != null)
			xml.write(code, true);
		else
			writeSolidFill(format.getForegroundColor(), xml);
	}

	/**
	 * The color is a palette index, which colorHex resolves to an RGB hex value.
	 */
	protected void writeSolidFill(int color, XmlWriter xml) {
		xml.startElement("a:solidFill");
		xml.startElement("a:srgbClr");
		String val = colorHex(color);
		xml.writeAttribute("val", val);
		xml.finishElement();
		xml.finishElement();
	}

	private void writeColorElement(String tag, int colorIndex, XmlWriter xml) {
		xml.startElement(tag);
		xml.startElement("a:srgbClr");
		xml.writeAttribute("val", colorHex(colorIndex));
		xml.finishElement();
		xml.finishElement();
	}

	/**
	 * The palette RGB value is masked to its low 24 bits and appended as six hex digits. For
	 * example, 0x12FF8000 masks to 0xFF8000.
	 */
	private String colorHex(int colorIndex) {
		int value = chartSource.getPalette().getRGB(colorIndex);
		value &= 0xffffff;
		BiffString sb = new BiffString();
		sb.appendHex(value, 6);
		return sb.toString();
	}

	/**
	 * The pattern preset comes from patternName, and both colors are palette indices resolved
	 * through colorHex.
	 */
	private void writePatternFill(Fill format, XmlWriter xml) {
		xml.startElement("a:pattFill");
		xml.writeAttribute("prst", patternName(format.getPattern()));
		writeColorElement("a:fgClr", format.getForegroundColor(), xml);
		writeColorElement("a:bgClr", format.getBackgroundColor(), xml);
		xml.finishElement();
	}

	/**
	 * Pattern codes 0 to 47 map to preset names, and any other code gives null.
	 */
	private String patternName(int fillFormatPattern) {
		switch (fillFormatPattern) {
			case 0:
				return "pct5";
			case 1:
				return "pct50";
			case 2:
				return "ltDnDiag";
			case 3:
				return "vert";
			case 4:
				return "dashDnDiag";
			case 5:
				return "zigZag";
			case 6:
				return "divot";
			case 7:
				return "smGrid";
			case 8:
				return "pct10";
			case 9:
				return "pct60";
			case 10:
				return "ltUpDiag";
			case 11:
				return "horz";
			case 12:
				return "dashUpDiag";
			case 13:
				return "wave";
			case 14:
				return "dotGrid";
			case 15:
				return "lgGrid";
			case 16:
				return "pct20";
			case 17:
				return "pct70";
			case 18:
				return "dkDnDiag";
			case 19:
				return "narVert";
			case 20:
				return "dashHorz";
			case 21:
				return "diagBrick";
			case 22:
				return "dotDmnd";
			case 23:
				return "smCheck";
			case 24:
				return "pct25";
			case 25:
				return "pct75";
			case 26:
				return "dkUpDiag";
			case 27:
				return "narHorz";
			case 28:
				return "dashVert";
			case 29:
				return "horzBrick";
			case 30:
				return "shingle";
			case 31:
				return "lgCheck";
			case 32:
				return "pct30";
			case 33:
				return "pct80";
			case 34:
				return "wdDnDiag";
			case 35:
				return "dkVert";
			case 36:
				return "smConfetti";
			case 37:
				return "weave";
			case 38:
				return "trellis";
			case 39:
				return "openDmnd";
			case 40:
				return "pct40";
			case 41:
				return "pct90";
			case 42:
				return "wdUpDiag";
			case 43:
				return "dkHorz";
			case 44:
				return "lgConfetti";
			case 45:
				return "plaid";
			case 46:
				return "sphere";
			case 47:
				return "solidDmnd";
			default:
				return null;
		}
	}

	/**
	 * Automatic pens write nothing. A non-zero width in EMUs is written as w. A non-default color
	 * writes noFill when transparent, or else a solid fill plus a dash preset unless the style is
	 * solid. A default color with zero width writes the windowText system color.
	 */
	private void writeLine(PenFormat pen, XmlWriter xml) {
		if (pen.isAuto())
			return;
		xml.startElement("a:ln");
		int lineWidth = pen.getWidthEMUs();
		if (lineWidth != 0)
			xml.writeAttribute("w", pen.getWidthEMUs());

		if (!pen.isDefaultColor()) {
			if (pen.isTransparent()) {
				writeNoFill(xml);
			} else {
				if (!pen.isAuto()) {
					writeSolidFill(pen.getColor().getIndex(), xml);
				}
                // Every style other than 1 writes prstDash; for example, style 4 gives dash.
                // dashName returns null for codes outside 1 to 9.
                short styleVal = (short)pen.getStyle();

                if (styleVal != 1) {
                    xml.startElement("a:prstDash");
                    xml.writeAttribute("val", dashName(styleVal));
                    xml.finishElement();
                }
			}
		} else if (lineWidth == 0) {
			xml.startElement("a:solidFill");
			xml.startElement("a:sysClr");
			xml.writeAttribute("val", "windowText");
			xml.writeAttribute("lastClr", "000000");
			xml.finishElement();
			xml.finishElement();
		}
		xml.finishElement();
	}

	private String dashName(int sOdLine) {
		switch (sOdLine) {
			case 1:
				return "solid";
			case 2:
				return "dot";
			case 3:
				return "sysDash";
			case 4:
				return "dash";
			case 5:
				return "dashDot";
			case 6:
				return "lgDash";
			case 7:
				 return "lgDashDot";
			case 8:
				return "lgDashDotDot";
			case 9:
				return "sysDashDotDot";
			default:
				return null;
		}
	}

	/**
	 * Writes the axes of an axis group: x then y (then z) for primary axes, y then x for secondary axes.
	 */
	private void writeAxes(AxesGroup group, XmlWriter xml) {

		// An XmlParseException from any writeAxis call is printed and not rethrown, so the
		// remaining axes of this group are not written.
		try {
			if (group.isPrimary()) {
				writeAxis(group, AXIS_X, AXIS_Y, xml);
				writeAxis(group, AXIS_Y, AXIS_X, xml);
				if (group.usesZAxis())
					writeAxis(group, AXIS_Z, AXIS_Y, xml);
			} else {
				// Secondary groups write y before x, the reverse of primary groups, and never
				// write a z axis.
				writeAxis(group, AXIS_Y, AXIS_X, xml);
				writeAxis(group, AXIS_X, AXIS_Y, xml);
			}
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one axis element. The cross type picks the axis whose scale decides the crossing
	 * settings and whose id goes into crossAx.
	 */
	private void writeAxis(AxesGroup group, int axisType, int crossType, XmlWriter xml) throws XmlParseException{
		// An axis type other than y or z falls to the x axis. A cross type other than AXIS_Y picks
		// x, so z is never used as a cross axis.
		Axis axis = (axisType == AXIS_Y) ? group.getYAxisImpl() : (axisType == AXIS_Z ? group.getZAxisImpl() : group.getXAxisImpl());
		Axis crossAxis = (crossType == AXIS_Y) ? group.getYAxisImpl() : group.getXAxisImpl();
		AxisScale scale = axis.getScale();
		// Scale type codes: 1 gives valAx, 2 gives dateAx, 3 gives serAx and any other code gives
		// catAx.
		short nType = axis.getScale().getType();
		String sScale;
		switch (nType) {
			case 1:
				sScale = "c:valAx";
				break;
			case 2:
				sScale = "c:dateAx";
				break;
			case 3:
				sScale = "c:serAx";
				break;
			default:
				sScale = "c:catAx";
				break;
		}
		xml.startElement(sScale);
		int nAxisId = axisId(group, axisType);
		xml.writeElement("c:axId", "val", String.valueOf(nAxisId));
		xml.startElement("c:scaling");
		switch (nType) {
			case 0:
			case 3:
				writeOrientation(scale,  xml);
				break;
			case 1:
				writeValueScaling(axis.getValueScaleImpl(), xml);
				break;
			case 2:
				writeTimeScaling(axis.getTimeScaleImpl(), xml);
				break;
		}
		xml.finishElement();
		boolean bDeleted = false;
		// Id 1 marks a secondary x axis, which is always written as deleted; any invisible axis is
		// deleted too.
		if (nAxisId == 1 || !axis.isVisible())
			bDeleted = true;
		writeDeleteFlag(xml, bDeleted);
		xml.writeElement("c:axPos", "val", axisPosition(group, axisType));
		writeOptionalLine("c:majorGridlines", axis.getMajorGrid(), xml);
		writeOptionalLine("c:minorGridlines", axis.getMinorGrid(), xml);
		// Axis titles are looked up by axis kind and by group, with 0 for the primary group and 1
		// for the secondary group.
		String title = null;
		if (dataSource instanceof ChartDataSource)
			title=((ChartDataSource)dataSource).getAxisTitle((short)axisType, group.isPrimary() ? 0 : 1);
		// Category axes (scale type 0) of a secondary group get no title at all.
		if (nType != 0 || group.isPrimary())
			writeChartTitle(axis.getTitle(), xml, title);
		writeNumberFormat(axis.getLabels(), xml);
		if (!axis.getMajorTick().isDefaultStyle())
			xml.writeElement("c:majorTickMark", "val", tickMarkName(axis.getMajorTick().getStyle()));
		if (!axis.getMinorTick().isDefaultStyle())
			xml.writeElement("c:minorTickMark", "val", tickMarkName(axis.getMinorTick().getStyle()));
		// tickLblPos is always written. tickLabelPosName returns null for codes outside 0 to 3.
		xml.writeElement("c:tickLblPos", "val", tickLabelPosName(axis.getMajorTick().getLabelPosition()));
		writeSpPr(axis.getRWLine(), xml);
		writeTextProperties(axis.getLabels(), xml);
		// crossAx uses the same axisId function as the ids written for the chart-type elements.
		xml.writeElement("c:crossAx", "val", String.valueOf(axisId(group, crossType)));
		writeCrosses(crossAxis, group.isPrimary(), xml);
		if (nType == 1) {
			ValueScale valueScale = axis.getValueScaleImpl();
			if (!valueScale.isAutoMajorUnit())
				xml.writeElement("c:majorUnit", "val", String.valueOf(valueScale.getMajorUnit()));
			if (!valueScale.isAutoMinorUnit())
				xml.writeElement("c:minorUnit", "val", String.valueOf(valueScale.getMinorUnit()));
			// displayUnit -1 writes a custom unit value, and 1 to 9 write a built-in unit name. An
			// empty dispUnitsLbl is added when isShowLabels is non-zero.
			if (valueScale.displayUnit != 0)
				if (valueScale.displayUnit == -1) {
					xml.startElement("c:dispUnits");
					xml.writeElement("c:custUnit", "val", String.valueOf(valueScale.displayUnitValue));
					xml.finishElement();
				} else {
					String units = displayUnitName(valueScale.displayUnit);
					xml.startElement("c:dispUnits");
					xml.writeElement("c:builtInUnit", "val", units);
					if (valueScale.isShowLabels != 0) {
						xml.startElement("c:dispUnitsLbl");
						xml.finishElement();
					}
					xml.finishElement();
				}
		} else {
			// For non-value axes, auto is written from the stored Boolean. When it is unset, auto
			// defaults to 1 except on series axes (type 3).
			Boolean b = axis.getAxisAuto();
			if (b != null)
				xml.writeElement("c:auto", "val", b ? "1" : "0");
			else if (nType != 3)
				xml.writeElement("c:auto", "val", "1");
			// noMultiLvlLbl is reused below. When it is true, tick skips are not written for
			// category or series axes.
			b = axis.getNoMultiLvlLbl();
			if (nType == 0) {
				// A label offset of -1 leaves out lblOffset.
				int nVal = axis.getSeriesScale().getOffset();
				if (nVal != -1)
					xml.writeElement("c:lblOffset", "val", String.valueOf(nVal));
				if (b != null)
					xml.writeElement("c:noMultiLvlLbl", "val", b ? "1" : "0");
			}
			// Date axes write majorUnit and majorTimeUnit only when the major unit is manual.
			if (nType == 2) {
				TimeScale t = axis.getTimeScaleImpl();
				if (!t.isAutoMajorUnit()) {
					xml.writeElement("c:majorUnit", "val", String.valueOf(t.getMajorUnitInterval()));
					xml.writeElement("c:majorTimeUnit", "val", timeUnitName(t.getMajorUnitType()));
				}
			} else if (b == null || !b)
				if (nType == 0 || nType == 3) {
					// Category and series axes write both skip counts whenever noMultiLvlLbl is
					// unset or false.
					SeriesScale seriesScale = axis.getSeriesScale();
					int nLabelFrequency = seriesScale.getTickLabelFrequency();
					xml.writeElement("c:tickLblSkip", "val", String.valueOf(nLabelFrequency));
					int nTickFrequency = seriesScale.getTickFrequency();
					xml.writeElement("c:tickMarkSkip", "val", String.valueOf(nTickFrequency));
				}

			}
		xml.finishElement();
	}

	/**
	 * Display unit codes 1 to 9 run from hundreds to trillions, and other codes give null.
	 */
	private String displayUnitName(int displayUnitType) {
		switch (displayUnitType) {
			case 1:
				return "hundreds";
			case 2:
				return "thousands";
			case 3:
				return "tenThousands";
			case 4:
				return "hundredThousands";
			case 5:
				return "millions";
			case 6:
				return "tenMillions";
			case 7:
				return "hundredMillions";
			case 8:
				return "billions";
			case 9:
				return "trillions";
			default:
				return null;

		}
	}

	/**
	 * Time unit codes 0 to 4 give days, 5 and 6 give months, and 7 gives years. Other codes give
	 * null.
	 */
	private String timeUnitName(int unitType) {
		switch (unitType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return "days";
			case 5:
			case 6:
				return "months";
			case 7:
				return "years";
			default:
				 return null;
		}
	}

	/**
	 * Shared by every scale type: reversed order gives maxMin and normal order gives minMax.
	 */
	private void writeOrientation(AxisScale c, XmlWriter xml) {
		xml.writeElement("c:orientation", "val", c.isReverseOrder() ? "maxMin" : "minMax");
	}

	/**
	 * logBase must come before orientation, max and min inside c:scaling, and it is always written
	 * as base 10. Exceptions are printed and stop the remaining scaling children.
	 */
	private void writeValueScaling(ValueScale c, XmlWriter xml) {
		try {
			if (c.isLogarithmic())
				xml.writeElement("c:logBase", "val", "10");
			writeOrientation(c, xml);
			if (!c.isAutoMaximum())
				xml.writeElement("c:max", "val", String.valueOf(c.getMaximum()));
			if (!c.isAutoMinimum())
				xml.writeElement("c:min", "val", String.valueOf(c.getMinimum()));
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like value scaling but with no log base. Manual maximum and minimum are written as their
	 * numeric string form.
	 */
	private void writeTimeScaling(TimeScale c, XmlWriter xml) {
		try {
			writeOrientation(c, xml);
			if (!c.isAutoMaximum())
				xml.writeElement("c:max", "val", String.valueOf(c.getMaximum()));
			if (!c.isAutoMinimum())
				xml.writeElement("c:min", "val", String.valueOf(c.getMinimum()));
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Label position codes: 0 gives none, 1 low, 2 high and 3 nextTo. Other codes give null.
	 */
	private String tickLabelPosName(int labelPosition) {
		switch (labelPosition) {
			case 0:
				return "none";
			case 1:
				return "low";
			case 2:
				return "high";
			case 3:
				return "nextTo";
			default:
				return null;
		}
	}

	/**
	 * Tick mark codes: 0 gives cross, 1 in, 2 none and 3 out. Other codes give null.
	 */
	private String tickMarkName(int tickMarkType) {
		switch (tickMarkType) {
			case 0:
				return "cross";
			case 1:
				return "in";
			case 2:
				return "none";
			case 3:
				return "out";
			default:
				return null;
		}
	}

	/**
	 * A y axis goes left or right when vertical (primary groups take the left), and bottom or top
	 * otherwise. Every other axis kind takes its position from the x axis only, left or bottom,
	 * whatever the group.
	 */
	private String axisPosition(AxesGroup pGroup, int axisTypeID) {
		if (axisTypeID == AXIS_Y) {
			boolean b = pGroup.isPrimary();
			return (pGroup.getYAxisImpl().isVertical()) ? (b ? "l" : "r") : (b ? "b" : "t");
		} else
			return pGroup.getXAxisImpl().isVertical() ? "l" : "b";
	}

	/**
	 * Crossing rules in order: a non-primary group whose cross axis is an x axis crosses at max.
	 * Then automatic intersection gives autoZero, then the max or min flags apply, and otherwise a
	 * numeric crossesAt is written.
	 */
	private void writeCrosses(Axis axisCross, boolean primary, XmlWriter xml) throws XmlParseException {
		AxisScale c = axisCross.getScale();
		String sCross = crossesName(c);
		if (axisCross.getType() == AXIS_X && !primary)
            xml.writeElement("c:crosses", "val", "max");
        else if (c.m_bAutoIntersection)
			xml.writeElement("c:crosses", "val", "autoZero");
		else if (sCross != null)
			xml.writeElement("c:crosses", "val", sCross);
		else
			xml.writeElement("c:crossesAt", "val", String.valueOf(c.getIntersection()));
        // crossBetween is written only when the cross axis has a category scale (type 0).
        if (c.getType() == 0)
            xml.writeElement("c:crossBetween", "val", axisCross.getCategoryScaleImpl().isCrossBetween() ? "between" : "midCat");

	}

	/**
	 * Checks max first, then min, then automatic intersection, and returns null when none is set.
	 */
	private String crossesName(AxisScale c) {
		if (c.isCrossMax())
			 return "max";
		else if (c.m_bCrossMin)
			 return "min";
		else if (c.m_bAutoIntersection)
			 return "autoZero";
		else
			 return null;
	}

	/**
	 * A formula-based ChartTitle with a non-null reference writes a strRef formula. Everything
	 * else, including data labels and formula titles with a null reference, writes rich text.
	 */
	private void writeTitleText(ChartText source, XmlWriter xml, String reference) {
		if (source instanceof ChartTitle)
			 if (((ChartTitle)source).isFormula() && reference != null) {
				xml.startElement("c:tx");
				xml.startElement("c:strRef");
				xml.startElement("c:f");
				xml.writeText(XmlUtil.encodeXML(reference));
				xml.finishElement();
				xml.finishElement();
				xml.finishElement();
				return;
			}
		xml.startElement("c:tx");
		xml.startElement("c:rich");
		writeTextBody(source, xml);
		xml.finishElement();
		xml.finishElement();
	}

    /**
     * Shared by line and area groups. Unlike bars, an unstacked group gives standard and never
     * clustered.
     */
    private void writeGrouping(PlotGroup plotGroup, XmlWriter xml) {
        String grouping;
        if (plotGroup.isStacked())
            grouping = plotGroup.isPercent() ? "percentStacked" : "stacked";
        else
            grouping = "standard";
        xml.writeElement("c:grouping", "val", grouping);
    }

	/**
	 * Each angle is compared with a default and left out when equal: elevation 15, height 100 and
	 * rotation 20. Depth percent is always written without perspective, and with perspective only
	 * when it is not 100. Without perspective rAngAx is 1; with it the distance is written as
	 * perspective.
	 */
	private void writeView3D(ThreeDFormat view3DFormat, XmlWriter xml) {
		xml.startElement("c:view3D");
        boolean usePerspective = view3DFormat.doUsePerspective();
        int x = view3DFormat.getElevation();
        if (x != 15)
            xml.writeElement("c:rotX", "val", String.valueOf(x));
		x = view3DFormat.getHeightRatio();
		if (x != 100)
			xml.writeElement("c:hPercent", "val", String.valueOf(x));
		x = view3DFormat.getRotation();
        if (x != 20)
			xml.writeElement("c:rotY", "val", String.valueOf(x));
        x = view3DFormat.getDepthRatio();
        if (!usePerspective || x != 100)
            xml.writeElement("c:depthPercent", "val", String.valueOf(x));
		if (!usePerspective)
			xml.writeElement("c:rAngAx", "val", "1");
		else
			xml.writeElement("c:perspective", "val", String.valueOf(view3DFormat.getDistance()));
		xml.finishElement();
	}

	/**
	 * Skipped for 3D groups or hidden bars. The gap width is the fixed value 150, and up bars
	 * precede down bars.
	 */
	private void writeUpDownBars(PlotGroup plotGroup, XmlWriter xml) {
		if (plotGroup.do3Dimensional() || !plotGroup.isUpDownBarsVisible())
			return;
		xml.startElement("c:upDownBars");
		xml.writeElement("c:gapWidth", "val", "150");
		writeUpBars(plotGroup, xml);
		writeDownBars(plotGroup, xml);
		xml.finishElement();
	}

	/**
	 * Callers must check visibility first. writeUpDownBars does so, so the error fires only when a
	 * caller calls this without that check.
	 */
	private void writeUpBars(PlotGroup plotGroup, XmlWriter xml) {
		if (!plotGroup.isUpDownBarsVisible())
			throw new AssertionError();
		xml.startElement("c:upBars");
		writeBackDropFormat((UpDownBars)plotGroup.getStockUpBars(), xml);
		xml.finishElement();
	}

	/**
	 * Same precondition as writeUpBars, applied to the down bars backdrop.
	 */
	private void writeDownBars(PlotGroup plotGroup, XmlWriter xml) {
		if (!plotGroup.isUpDownBarsVisible())
			throw new AssertionError();
		xml.startElement("c:downBars");
		writeBackDropFormat((UpDownBars)plotGroup.getStockDownBars(), xml);
		xml.finishElement();
	}

	/**
	 * Writes "txPr" if the text source has text or a non-zero text orientation.
	 * @param source
	 * @param xml
	 */
	private void writeTextProperties(ChartText source, XmlWriter xml) {
        // txPr is skipped only when the source has no text and its orientation is 0. For example,
        // a label with a non-zero orientation but no text still writes txPr.
        boolean emptyModel = source.getTextStyle().getOrientationValue() == 0;
        if (source.getText() == null && emptyModel)
			return;
		xml.startElement("c:txPr");
		writeTextBody(source, xml);
		xml.finishElement();
	}

	/**
	 * A new TextBodyWriter is created for each call and given the workbook field and this writer.
	 */
	private void writeTextBody(ChartText textSource, XmlWriter xml) {
		TextBodyWriter writer = new TextBodyWriter(workbook, this);
		writer.writeTextContainer(textSource, xml);
	}

}
