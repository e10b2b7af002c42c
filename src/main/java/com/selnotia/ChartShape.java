package com.selnotia;

import chart2.ChartImpl;
import chart2.ErrorBar;

import app.sheet.ChartObject;
import app.sheet.ChartRangeData;
import app.sheet.ChartWrapper;
import app.sheet.DrawingContext;
import app.sheet.FormulaRef;
import app.sheet.ObjectPosition;
import app.sheet.SheetGroupHandle;
import app.sheet.Workbook;
import app.sheet.WorkbookModel;

import pivot.PivotArea;
import app.pivot.PivotTable;

import app.collation.XmlParseException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * The ChartShape class defines a chart object shape, and provides lots of
 * methods to customize charts.
 */
public class ChartShape extends ShapeObj
{
    /**
     * Chart type constant. Column chart
     */
    public static final short Column = 0;
    /**
     * Chart type constant. Line chart
     */
    public static final short Line = 1;
    /**
     * Chart type constant. Area chart
     */
    public static final short Area = 2;
    /**
     * Chart type constant. Step chart
     */
    public static final short Step = 3;
    /**
     * Chart type constant. Bar chart
     */
    public static final short Bar = 4;
    /**
     * Chart type constant. Column and Line combination chart
     */
    public static final short Combination = 5;
    /**
     * Chart type constant. Pie chart
     */
    public static final short Pie = 6;
    /**
     * Chart type constant. Doughnut chart
     */
    public static final short Doughnut = 7;
    /**
     * Chart type constant. XY Scatter chart
     */
    public static final short Scatter = 8;
    /**
     * Chart type constant. Bubble chart
     */
    public static final short Bubble = 9;
    /**
     * Chart type constant. Radar chart
     */
    public static final short Radar = 11;
    /**
     * Chart type constant. Surface chart
     */
    public static final short Surface = 13;

    /**
     * x axis
     */
    public static final short XAxis = 0;
    /**
     * y axis
     */
    public static final short YAxis = 1;
    /**
     * z axis
     */
    public static final short ZAxis = 2;

    /**
     * Category scale
     */
    public static final short CategoryScale = 0;
    /**
     * value scale
     */
    public static final short ValueScale = 1;
    /**
     * Time scale
     */
    public static final short TimeScale = 2;
    /**
     * Series scale
     */
    public static final short SeriesScale = 3;

    /**
     * Bottom (below the chart)
     */
    public static final short LegendPlacementBottom = 0;
    /**
     * Corner (in the upper-right corner of the chart border)
     */
    public static final short LegendPlacementCorner = 1;
    /**
     * Top (above the chart)
     */
    public static final short LegendPlacementTop = 2;
    /**
     * Right (to the right of the chart)
     */
    public static final short LegendPlacementRight = 3;
    /**
     * Left (to the left of the chart)
     */
    public static final short LegendPlacementLeft = 4;
    /**
     * Top-right corner (chart area only)
     */
    public static final short LegendPlacementTopRightCorner = 5;
    /**
     * Bottom-right corner (chart area only)
     */
    public static final short LegendPlacementBottomRightCorner = 6;
    /**
     * Not docked
     */
    public static final short LegendPlacementNotDocked = 7;
    /**
     * Top-left corner (chart area only)
     */
    public static final short LegendPlacementTopLeftCorner = 8;
    /**
     * Bottom-left corner (chart area only)
     */
    public static final short LegendPlacementBottomLeftCorner = 9;

    /**
     * No tick label.
     */
    public static final short TickLabelPositionNone = 0;
    /**
     * Display the tick label in the low position.
     */
    public static final short TickLabelPositionLow = 1;
    /**
     * Display the tick label in the high position.
     */
    public static final short TickLabelPositionHigh = 2;
    /**
     * The tick label is next to the axis
     */
    public static final short TickLabelPositionNextToAxis = 3;

    /**
     * The backing chart object. Every chart method here delegates to it, mostly through
     * getChartModel() and sometimes through getChart().
     */
    private ChartObject chartImpl;

    /**
     * Package-private, so shapes are created only within this package. Every public method
     * dereferences chartImpl, so a null imp makes them throw NullPointerException.
     */
    ChartShape(ChartObject imp)
    {
        // ShapeObj receives a new ChartWrapper around imp, and writeChartAsPNG later casts
        // grObject to ChartWrapper.
        super(new ChartWrapper(imp), (short)5);
        // The same imp backs every chart call in this class, and the field is never reassigned.
        chartImpl = imp;
    }

    /**
     * Gives other classes in this package access to the backing object.
     */
    ChartObject getChartImpl()
    {
        return chartImpl;
    }

    /**
     * Gets the chart type of the chart object.
     *
     * @return the type of this chart object.
     */
    public short getChartType()
    {
        return chartImpl.getChartType();
    }

    /**
     * Sets the chart type of the chart.
     *
     * @param chartType the chart type of this chart object
     */
    public void setChartType(short chartType) throws Exception
    {
        // The type is passed on unchecked. The type constants above run from 0 to 13, with no
        // constant for 10 or 12.
        chartImpl.setChartType(chartType);
    }

    /**
     * Returns the link range for the chart object.
     *
     * @return the link range of this chart object
     */
    public String getLinkRange()
    {
        return chartImpl.getLinkRange();
    }

    /**
     * Sets the link range for the chart object. If the link range is a one
     * column or row range, the first cell is used as series name. The first
     * row must be series name. The first column must be category name.
     * <p> The link range could be:
     * <pre>
     *                A           B               C
     *    1       Category     Series 1        Series 2
     *    2       Category 1     10              20
     *    3       Category 2     30              50
     * </pre>
     * <p> The link range could be:
     * <pre>
     *                A
     *    1      Series 1
     *    2       10.2
     *    3       20
     *    4       30
     *    5      Series 2
     *    6       50
     *    7       13.2
     * </pre>
     * or
     * <pre>
     *                A        B        C        D      E      F
     *    1      Series 1  10.2     20        30    Series 2  40
     * </pre>
     * @param linkrange the link range for this chart object
     * @param horiz true, the series comes from columns, otherwise from rows.
     */
    public void setLinkRange(String linkrange, boolean horiz) throws Exception
    {
        chartImpl.setLinkRange(linkrange, horiz);
    }

    /**
     * Gets the series name of the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @return The series name.
     */
    public String getSeriesName(int seriesIndex) throws Exception
    {
        return chartImpl.getSeriesName(seriesIndex);
    }

    /**
     * Sets the series name of the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @param seriesName  is The series name.
     */
    public void setSeriesName(int seriesIndex, String seriesName) throws Exception
    {
        chartImpl.setSeriesName(seriesIndex, seriesName);
    }

    /**
     * Returns the title for an axis in a chart.
     *
     * @param axisType  is the type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  want to return appears. axisGroup will always be 0
     *                  unless a combination chart contains more than one
     *                  category and series axis.
     * @return the axis title
     */
    public String getAxisTitle(short axisType, int axisGroup) throws Exception
    {
        return chartImpl.getAxisTitle(axisType, axisGroup);
    }

    /**
     * Sets the title for an axis in a chart.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  want to return appears. axisGroup will always be 0
     *                  unless a combination chart contains more than one
     *                  category and series axis.
     * @param title     the axis title string
     */
    public void setAxisTitle(short axisType, int axisGroup, String title) throws Exception
    {
        chartImpl.setAxisTitle(axisType, axisGroup, title);
    }

    /**
     * Gets the formula for the category range in a chart.
     *
     * @return the formula for the category range.
     */
    public String getCategoryFormula() throws Exception
    {
        return chartImpl.getCategoryFormula();
    }

    /**
     * Sets the formula for the category range in a chart.
     *
     * @param catFormula the formula for the category range
     */
    public void setCategoryFormula(String catFormula) throws Exception
    {
        chartImpl.setCategoryFormula(catFormula);
    }

    /**
     * Gets the chart object title.
     *
     * @return the chart object title.
     */
    public String getTitle()
    {
        return chartImpl.getTitle();
    }

    /**
     * Sets the chart object title.
     *
     * @param title the chart object title
     */
    public void setTitle(String title) throws Exception
    {
        chartImpl.setTitle(title);
    }

    /**
     * Gets the X ange formula of the specified series in the chart
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @return The X range formula of the specified series.
     */
    public String getSeriesXValueFormula(int seriesIndex) throws Exception
    {
        return chartImpl.getSeriesXValueFormula(seriesIndex);
    }

    /**
     * Sets the X range formula of the specified series in the chart.
     *
     * @param seriesIndex  The index of the specified series in the chart.
     * @param xRangeFormula The X range formula of the specified series.
     */
    public void setSeriesXValueFormula(int seriesIndex, String xRangeFormula)
        throws Exception
    {
        chartImpl.setSeriesXValueFormula(seriesIndex, xRangeFormula);
    }

    /**
     * Gets the Y range formula of the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @return the Y range formula of the specified series.
     */
    public String getSeriesYValueFormula(int seriesIndex) throws Exception
    {
        return chartImpl.getSeriesYValueFormula(seriesIndex);
    }

    /**
     * Sets the Y range formula of the specified series in the chart
     *
     * @param seriesIndex  The index of the specified series in the chart.
     * @param yRangeFormula The Y range formula of the specified series.
     */
    public void setSeriesYValueFormula(int seriesIndex, String yRangeFormula)
        throws Exception
    {
        chartImpl.setSeriesYValueFormula(seriesIndex, yRangeFormula);
    }

    /**
     * Gets the size range formula of the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @return the size range formula of the specified series.
     */
    public String getSeriesSizeValueFormula(int seriesIndex) throws Exception
    {
        return chartImpl.getSeriesSizeValueFormula(seriesIndex);
    }

    /**
     * Sets the size range formula of the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart.
     * @param range The size range formula of the specified series.
     */
    public void setSeriesSizeValueFormula(int seriesIndex, String range)
        throws Exception
    {
        chartImpl.setSeriesSizeValueFormula(seriesIndex, range);
    }

    /**
     * Adds a series to the chart. The new series is established by converting
     * blank or linked data series to real series or by changing a series
     * boundary.
     */
    public void addSeries() throws Exception
    {
        chartImpl.addSeries();
    }

    /**
     * Delete series from the chart. Only real series can be deleted.
     *
     * @param seriesIndex The index of the specified series in the chart
     */
    public void removeSeries(int seriesIndex) throws Exception
    {
        chartImpl.removeSeries(seriesIndex);
    }

    /**
     * Returns true if the series are in rows
     *
     * @return whether the series are in rows
     */
    public boolean isSeriesInRows()
    {
        return chartImpl.isSeriesInRows();
    }

    /**
     * Toggles a 3-D effect for a chart
     *
     * @param threeD set to true to make the chart 3-D
     */
    public void set3Dimensional(boolean threeD) throws Exception
    {
        chartImpl.getChartModel().set3Dimensional(threeD);
    }

    /**
     * Returns whether a chart has a 3-D effect.
     *
     * @return true if the chart is 3-D, otherwise return false.
     */
    public boolean is3Dimensional() throws Exception
    {
        return chartImpl.getChartModel().is3Dimensional();
    }

    /**
     * Gets the title format for the chart object.
     *
     * @return The title format for the chart object
     */
    public ChartFormat getTitleFormat()
    {
        // Each call builds a new ChartFormat wrapper, so two calls never return the same wrapper
        // object.
        return new ChartFormat(chartImpl.getChartModel().getChartTitleFormat());
    }

    /**
     * Sets the title format for the chart object. The chart title appears at
     * the center of the chart border. A formulaic chart title updates whenever
     * its cell reference changes. A manual chart title remains the same no
     * matter what the cell reference is. Surface charts do not support the chart
     * title.
     *
     * @param titleFormat The title format for the chart object.
     */
    public void setTitleFormat(ChartFormat titleFormat)
        throws Exception
    {
        // getFormatImpl() is called on titleFormat, so a null argument throws NullPointerException
        // before the model is touched. The other format setters here behave the same.
        chartImpl.getChartModel().setChartTitleFormat(titleFormat.getFormatImpl());
    }

    /**
     * Gets the plot format for the chart.
     *
     * @return the plot format for the chart.
     */
    public ChartFormat getPlotFormat()
    {
        return new ChartFormat(chartImpl.getChartModel().getPlotFormat());
    }

    /**
     * Sets the plot format for the chart. The plot area is the interior portion
     * of a chart, not including the legend or chart title.
     *
     * @param plotFormat The plot format for the chart.
     */
    public void setPlotFormat(ChartFormat plotFormat)
        throws Exception
    {
        chartImpl.getChartModel().setPlotFormat(plotFormat.getFormatImpl());
    }

    /**
     * Gets the legend format for the chart.
     *
     * @return the legend format for the chart.
     */
    public ChartFormat getLegendFormat()
    {
        return new ChartFormat(chartImpl.getChartModel().getLegendFormat());
    }

    /**
     * Sets the legend format for the chart. The legend format is an independent
     * object from the chart and can be moved around on your screen.
     *
     * @param legendFormat The legend format for the chart.
     */
    public void setLegendFormat(ChartFormat legendFormat)
        throws Exception
    {
        chartImpl.getChartModel().setLegendFormat(legendFormat.getFormatImpl());
    }

    /**
     * Gets the series format for the chart.
     *
     * @param seriesIndex The index of the specified series in the chart
     * @return the series format
     */
    public ChartFormat getSeriesFormat(int seriesIndex)
        throws Exception
    {
        // The format of series seriesIndex is wrapped in a new ChartFormat on each call.
        return new ChartFormat(
            chartImpl.getChartModel().getSeriesFormat(seriesIndex));
    }

    /**
     * Sets the series format for the chart.
     *
     * @param seriesIndex  The index of the specified series in the chart
     * @param seriesFormat The series format for the chart
     */
    public void setSeriesFormat(int seriesIndex, ChartFormat seriesFormat)
        throws Exception
    {
        chartImpl.getChartModel().setSeriesFormat(seriesIndex, seriesFormat.getFormatImpl());
    }

    /**
     * Gets the format for the axis in the chart.
     *
     * @param axisGroup The index value of the axis, with 0 representing the
     *                  primary axis.
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @return the format for the axis.
     */
    public ChartFormat getAxisFormat(int axisType, int axisGroup)
        throws Exception
    {
        // The axis type is narrowed to short before it reaches the model.
        return new ChartFormat(
            chartImpl.getChartModel().getAxisFormat((short)axisType, axisGroup));
    }

    /**
     * Sets the format for the axis in the chart.
     *
     * @param axisGroup  The index value Of the axis, with 0 representing the
     *                   primary axis.
     * @param axisType   is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                   and YAxis for most charts. All axes are available for
     *                   surface, column, line, and area chart types of charts.
     * @param axisFormat The format for the axis.
     */
    public void setAxisFormat(int axisType, int axisGroup,
                              ChartFormat axisFormat)
        throws Exception
    {
        // The axis type is narrowed to short, as in getAxisFormat.
        chartImpl.getChartModel().setAxisFormat(
            (short)axisType, axisGroup, axisFormat.getFormatImpl());
    }

    /**
     * Sets the format for the axis title in a chart.
     *
     * @param axisType     is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                     and YAxis for most charts. All axes are available for
     *                     surface, column, line, and area chart types of charts.
     * @param axisGroup    The index number of the axis on which the title you
     *                     want to return appears. axisGroup will always be 0
     *                     unless a combination chart contains more than one
     *                     category and series axis.
     * @param axisTitleFmt The format for the axis title.
     */
    public void setAxisTitleFormat(short axisType, int axisGroup,
                                   ChartFormat axisTitleFmt)
        throws Exception
    {
        chartImpl.getChartModel().setAxisTitleFormat(
            axisType, axisGroup, axisTitleFmt.getFormatImpl());
    }

    /**
     * Gets the axis title format for a chart.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  want to return appears. axisGroup will always be 0
     *                  unless a combination chart contains more than one
     *                  category and series axis.
     * @return the axis title format for a chart
     */
    public ChartFormat getAxisTitleFormat(short axisType, int axisGroup)
        throws Exception
    {
        return new ChartFormat(
            chartImpl.getChartModel().getAxisTitleFormat(axisType, axisGroup));
    }

    /**
     * Gets the formatting of the chart area for the chart.
     *
     * @return the formatting of the chart area for the chart.
     */
    public ChartFormat getChartFormat()
    {
        return new ChartFormat(chartImpl.getChartModel().getChartFormat());
    }

    /**
     * Sets the formatting of the chart area for the chart.  The chart area
     * refers to the chart border and the colored area behind the chart.
     *
     * @param fmt The formatting of the chart area for the chart.
     */
    public void setChartFormat(ChartFormat fmt)
        throws Exception
    {
        chartImpl.getChartModel().setChartFormat(fmt.getFormatImpl());
    }

    /**
     * Returns major gridlines for the value or category axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index value of the axis, with 0 representing the
     *                  primary axis.
     * @return the major gridlines of the axis
     */
    public ChartFormat getMajorGridFormat(short axisType, int axisGroup)
        throws Exception
    {
        return new ChartFormat(chartImpl.getChartModel().getMajorGridFormat(
            axisType, axisGroup));
    }

    /**
     * Sets the major gridline format of the value or category axis in a chart.
     *
     * @param axisType       is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                       and YAxis for most charts. All axes are available for
     *                       surface, column, line, and area chart types of charts.
     * @param axisGroup      The index value of the axis, with 0 representing the
     *                       primary axis.
     * @param majorGridlines The major gridline format of the value or category
     *                       axis in a chart.
     */

    public void setMajorGridFormat(short axisType, int axisGroup,
                                   ChartFormat majorGridlines)
        throws Exception
    {
        chartImpl.getChartModel().setMajorGridFormat(
            axisType, axisGroup, majorGridlines.getFormatImpl());
    }

    /**
     * Gets the minor gridline format of the value or category axis in a chart.
     *
     * @param axisType       is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                       and YAxis for most charts. All axes are available for
     *                       surface, column, line, and area chart types of charts.
     * @param axisGroup      The index value of the axis, with 0 representing the
     *                       primary axis.
     * @return The minor gridline format of the value or category axis in a
     *         chart.
     */
    public ChartFormat getMinorGridFormat(short axisType, int axisGroup)
        throws Exception
    {
        return new ChartFormat(chartImpl.getChartModel().getMinorGridFormat(
            axisType, axisGroup));
    }

    /**
     * Sets the minor gridline format of the value or category axis in a chart.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index value of the axis, with 0 representing the
     *                  primary axis.
     * @param minorGridlinesFormat The minor gridline format of the value or
     *                             category axis in a chart.
     */
    public void setMinorGridFormat(short axisType, int axisGroup,
                                   ChartFormat minorGridlinesFormat)
        throws Exception
    {
        chartImpl.getChartModel().setMinorGridFormat(
            axisType, axisGroup, minorGridlinesFormat.getFormatImpl());
    }

    /**
     * Gets a value representing the number of y-axes in the chart.
     *
     * @return the number of y-axes in the chart
     */
    public int getYAxisCount()
    {
        return chartImpl.getChartModel().getYAxisCount();
    }

    /**
     * Sets a value representing the number of y-axes in a chart.
     *
     * @param countYAxis A value representing the number of y-axes in a chart.
     */
    public void setYAxisCount(int countYAxis) throws Exception
    {
        chartImpl.getChartModel().setYAxisCount(countYAxis);
    }

    /**
     * Returns whether data series are stacked
     *
     * @return whether the chart with multiple series are stacked, default is
     *         false.
     */
    public boolean isPlotStacked()
    {
        return chartImpl.getChartModel().isPlotStacked();
    }

    /**
     * Determines whether the chart with multiple series are stacked. Default is
     * false.
     *
     * @param plotStacked Determines whether the chart with multiple series are
     *                    stacked. Default is false.
     */
    public void setPlotStacked(boolean plotStacked)
    {
        chartImpl.getChartModel().setPlotStacked(plotStacked);
    }

    /**
     * Gets the gap width between category, used in bar chart or column chart.
     *
     * @return the gap width between category.
     */
    public int getBarGapRatio()
    {
        return chartImpl.getChartModel().getBarGapRatio();
    }

    /**
     * Sets the gap width between category used in bar chart or column chart.
     * The gap ratio is set as a percentage of the width of one of the elements.
     *
     * @param gapRatio The gap width between category
     */
    public void setBarGapRatio(int gapRatio) throws Exception
    {
        chartImpl.getChartModel().setBarGapRatio(gapRatio);
    }

    /**
     * Gets the explosion distance for slices of pie and doughnut charts.
     *
     * @return the explosion distance for slices of pie and doughnut charts.
     */
    public int getExplosion()
    {
        return chartImpl.getChartModel().getExplosion();
    }

    /**
     * Sets the explosion distance for slices of pie and doughnut charts.
     *
     * @param slices The explosion distance for slices of pie and doughnut
     *               charts
     */
    public void setExplosion(int slices) throws Exception
    {
        chartImpl.getChartModel().setExplosion(slices);
    }

    /**
     * Gets the data label format for the specified series.
     *
     * @param seriesIndex The index of the specified series in the chart
     * @return the data label format for the specified series.
     */
    public ChartFormat getDataLabelFormat(int seriesIndex)
        throws Exception
    {
        return new ChartFormat(
            chartImpl.getChartModel().getDataLabelFormat(seriesIndex));
    }

    /**
     * Sets the data label format for the specified series.
     *
     * @param seriesIndex    The index of the specified series in the chart
     * @param dataLabelFormat The data label format for the specified series
     */
    public void setDataLabelFormat(int seriesIndex, ChartFormat dataLabelFormat)
        throws Exception
    {
        chartImpl.getChartModel().setDataLabelFormat(seriesIndex, dataLabelFormat.getFormatImpl());
    }

    /**
     * Gets the data label format for the specified point of the series.
     *
     * @param seriesIndex The index of the specified series in the chart
     * @param pointIndex  The index of the specified point in the series
     * @return the data label format which is an independent object from the
     *         series and can be moved around on your screen.
     */
    public ChartFormat getDataLabelFormat(int seriesIndex, int pointIndex)
        throws Exception
    {
        return new ChartFormat(chartImpl.getChartModel().getDataLabelFormat(
            seriesIndex, pointIndex));
    }

    /**
     * Sets the data label format for the specified point of the series.
     *
     * @param seriesIndex    The index of the specified series in the chart
     * @param pointIndex     The index of the specified point in the series
     * @param dataLabelFormat The data label format which is an independent
     *                       object from the series and can be moved around on
     *                       your screen.
     */
    public void setDataLabelFormat(
        int seriesIndex, int pointIndex, ChartFormat dataLabelFormat)
        throws Exception
    {
        chartImpl.getChartModel().setDataLabelFormat(
            seriesIndex, pointIndex, dataLabelFormat.getFormatImpl());
    }

    /**
     * Gets the drop lines format in a line chart.
     *
     * @return the drop lines format in a line chart
     */
    public ChartFormat getDropLinesFormat()
    {
        return new ChartFormat(chartImpl.getChartModel().getDropLinesFormat());
    }

    /**
     * Sets the drop lines format in a line chart.
     *
     * @param dropLinesFormat The drop lines format in a line chart
     */
    public void setDropLinesFormat(ChartFormat dropLinesFormat)
        throws Exception
    {
        chartImpl.getChartModel().setDropLinesFormat(dropLinesFormat.getFormatImpl());
    }

    /**
     * Gets the visibility of the drop lines format in a line chart.
     *
     * @return the visibility of the drop lines format. true if the drop lines
     *         format is visible, otherwise false.
     */
    public boolean isDropLinesVisible()
    {
        return chartImpl.getChartModel().isDropLinesVisible();
    }

    /**
     * Sets the visibility of the drop lines format in a line chart.
     *
     * @param dropLinesVisibility The visibility of the drop lines format in a
     *                            line chart
     */
    public void setDropLinesVisible(boolean dropLinesVisibility)
    {
        chartImpl.getChartModel().setDropLinesVisible(dropLinesVisibility);
    }

    /**
     * Gets the visiblity of the legend in a chart.
     *
     * @return the visibility of the chart legend.
     */
    public boolean isLegendVisible()
    {
        return chartImpl.getChartModel().isLegendVisible();
    }

    /**
     * Sets the legend visibillity of the legend in a chart.
     *
     * @param legendVisibility The legend visibillity of the legend in a chart.
     */
    public void setLegendVisible(boolean legendVisibility)
    {
        chartImpl.getChartModel().setLegendVisible(legendVisibility);
    }

    /**
     * Gets the visibility of major gridlines for the value axis.
     *
     * @return the visibility of major gridlines for the value axis
     */
    public boolean isMajorGridVisible() throws Exception
    {
        return chartImpl.getChartModel().isMajorGridVisible();
    }

    /**
     * Sets the visibility of major gridlines for the value axis.
     *
     * @param majorGridlinesVisibility the visibility of major gridlines for the
     *                              value axis
     */
    public void setMajorGridVisible(boolean majorGridlinesVisibility)
        throws Exception
    {
        chartImpl.getChartModel().setMajorGridVisible(majorGridlinesVisibility);
    }

    /**
     * Gets the visibility of major gridlines for the value axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index value of the axis, with 0 representing the
     *                  primary axis.
     * @return the visibility of major gridlines for the value axis.
     */
    public boolean isMajorGridVisible(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isMajorGridVisible(axisType, axisGroup);
    }

    /**
     * Sets the visibility of major gridlines for the value axis.
     *
     * @param axisType   is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                   and YAxis for most charts. All axes are available for
     *                   surface, column, line, and area chart types of charts.
     * @param axisGroup  The index value of the axis, with 0 representing the
     *                   primary axis.
     * @param visibility the visibility of major gridlines for the value axis
     */
    public void setMajorGridVisible(short axisType, int axisGroup,
                                    boolean visibility)
        throws Exception
    {
        chartImpl.getChartModel().setMajorGridVisible(axisType, axisGroup, visibility);
    }

    /**
     * Gets the visibility of minor gridlines for the value axis.
     *
     * @return the visibility of minor gridlines for the value axis.
     */
    public boolean isMinorGridVisible() throws Exception
    {
        return chartImpl.getChartModel().isMinorGridVisible();
    }

    /**
     * Sets the visibility of minor gridlines for the value axis.
     *
     * @param visibility the visibility of minor gridlines for the value axis
     */
    public void setMinorGridVisible(boolean visibility) throws Exception
    {
        chartImpl.getChartModel().setMinorGridVisible(visibility);
    }

    /**
     * Gets the visibility of minor gridlines for the value axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index value of the axis, with 0 representing the
     *                  primary axis.
     * @return the visibility of minor gridlines for the value axis.
     */
    public boolean isMinorGridVisible(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isMinorGridVisible(axisType, axisGroup);
    }

    /**
     * Sets the visibility of minor gridlines for the value axis.
     *
     * @param axisType   is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                   and YAxis for most charts. All axes are available for
     *                   surface, column, line, and area chart types of charts.
     * @param axisGroup  The index value of the axis, with 0 representing the
     *                   primary axis.
     * @param visibility the visibility of minor gridlines for the value axis.
     */
    public void setMinorGridVisible(short axisType, int axisGroup,
                                    boolean visibility)
        throws Exception
    {
        chartImpl.getChartModel().setMinorGridVisible(axisType, axisGroup, visibility);
    }

    /**
     * Gets the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis. The height of the category axis is determined by
     * multiplying the ratio value by 100. Thus, a return value of 50 means the
     * ratio is actually 50/100, or 1/2, of the category axis height. Zero and
     * negative values are ignored.<p>
     * This property is read/write for most types of charts. It is read-only
     * for radar, pie, and doughnut charts.
     *
     * @return the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis.
     */
    public int getAxisLengthRatio() throws Exception
    {
        return chartImpl.getChartModel().getAxisLengthRatio();
    }

    /**
     * Sets the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis. The height of the category axis is determined by
     * multiplying the ratio value by 100. Thus, a return value of 50 means the
     * ratio is actually 50/100, or 1/2, of the category axis height. Zero and
     * negative values are ignored.<p>
     * This property is read/write for most types of charts. It is read-only
     * for radar, pie, and doughnut charts.
     *
     * @param ratio the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis.
     */
    public void setAxisLengthRatio(int ratio) throws Exception
    {
        chartImpl.getChartModel().setAxisLengthRatio(ratio);
    }

    /**
     * Gets the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis. The height of the category axis is determined by
     * multiplying the ratio value by 100. Thus, a return value of 50 means the
     * ratio is actually 50/100, or 1/2, of the category axis height. Zero and
     * negative values are ignored.<p>
     * This property is read/write for most types of charts. It is read-only
     * for radar, pie, and doughnut charts.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  want to return appears. axisGroup will always be 0
     *                  unless a combination chart contains more than one
     *                  category and series axis.
     * @return the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis.
     */
    public int getAxisLengthRatio(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisLengthRatio(axisType, axisGroup);
    }

    /**
     * Sets the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis. The height of the category axis is determined by
     * multiplying the ratio value by 100. Thus, a return value of 50 means the
     * ratio is actually 50/100, or 1/2, of the category axis height. Zero and
     * negative values are ignored.<p>
     * This property is read/write for most types of charts. It is read-only
     * for radar, pie, and doughnut charts.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  set appears. axisGroup will always be 0 unless a
     *                  combination chart contains more than one category and
     *                  series axis.
     * @param ratio the ratio of the height of a 100-point-tall category axis to the
     * width of a value axis.
     */
    public void setAxisLengthRatio(short axisType, int axisGroup, int ratio)
        throws Exception
    {
        chartImpl.getChartModel().setAxisLengthRatio(axisType, axisGroup, ratio);
    }

    /**
     * Gets the scale type of the axis.
     *
     * @return the scale type can be CategoryScale, ValueScale, TimeScale or SeriesScale.
     */
    public short getAxisScaleType() throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleType();
    }

    /**
     * Sets the scale type of the axis.
     *
     * @param type the scale type can be CategoryScale, ValueScale, TimeScale or SeriesScale.
     */
    public void setAxisScaleType(short type) throws Exception
    {
        chartImpl.getChartModel().setAxisScaleType(type);
    }

    /**
     * Gets the scale type of the specified axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  set appears. axisGroup will always be 0 unless a
     *                  combination chart contains more than one category and
     *                  series axis.
     * @return the scale type can be CategoryScale, ValueScale, TimeScale or SeriesScale.
     */
    public short getAxisScaleType(short axisType, int axisGroup) throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleType(axisType, axisGroup);
    }

    /**
     * Sets the scale type of the specified axis.<br>
     * The default scaletype for a worksheet chart is automatic, which means
     * the scale type is determined by your data. Inspection is on by default
     * for a worksheet chart, so it may change to a value or category axis
     * when you recalculate your data. The scale type "category" spaces values
     * evenly between data. The scale type "value" spaces value according to
     * their values.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  set appears. axisGroup will always be 0 unless a
     *                  combination chart contains more than one category and
     *                  series axis.
     * @param type  the scale type can be CategoryScale, ValueScale, TimeScale or SeriesScale.
     */
    public void setAxisScaleType(short axisType, int axisGroup, short type)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleType(axisType, axisGroup, type);
    }

    /**
     * Returns a value that indicates whether a chart axis is visible.
     *
     * @return true If the chart axis is visible. Otherwise return false.
     */
    public boolean isAxisVisible() throws Exception
    {
        return chartImpl.getChartModel().isAxisVisible();
    }

    /**
     * Sets a value that indicates whether a chart axis is visible.
     *
     * @param visible If the chart axis is visible
     */
    public void setAxisVisible(boolean visible) throws Exception
    {
        chartImpl.getChartModel().setAxisVisible(visible);
    }

    /**
     * Returns a value that indicates whether a chart axis is visible.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  set appears. axisGroup will always be 0 unless a
     *                  combination chart contains more than one category and
     *                  series axis.
     * @return true If the chart axis is visible. Otherwise return false.
     */
    public boolean isAxisVisible(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisVisible(axisType, axisGroup);
    }

    /**
     * Sets a value that indicates whether a chart axis is visible.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup The index number of the axis on which the title you
     *                  set appears. axisGroup will always be 0 unless a
     *                  combination chart contains more than one category and
     *                  series axis.
     * @param visible If the chart axis is visible
     */
    public void setAxisVisible(short axisType, int axisGroup, boolean visible)
        throws Exception
    {
        chartImpl.getChartModel().setAxisVisible(axisType, axisGroup, visible);
    }

    /**
     * Returns the type of the data series for combination chart.
     *
     * @return the type of the data series for combination chart
     */
    public short getSeriesType() throws Exception
    {
        return chartImpl.getChartModel().getSeriesType();
    }

    /**
     * Sets the type of the data series for combination chart.
     *
     * @param type the new type of the data series for combination chart
     */
    public void setSeriesType(short type) throws Exception
    {
        chartImpl.getChartModel().setSeriesType(type);
    }

    /**
     * Returns the type of the series for combination chart.
     *
     * @param seriesIndex The series index.
     * @return the type of the series for combination chart
     */
    public short getSeriesType(int seriesIndex) throws Exception
    {
        return chartImpl.getChartModel().getSeriesType(seriesIndex);
    }

    /**
     * Sets the type of the series for combination chart.
     *
     * @param seriesIndex The series index.
     * @param type     the new type of the series for combination chart
     */
    public void setSeriesType(int seriesIndex, short type) throws Exception
    {
        chartImpl.getChartModel().setSeriesType(seriesIndex, type);
    }

    /**
     * Gets the number format for the data label.
     *
     * @param seriesIndex The index of the specified series in the chart
     * @param sourceIndex The index for the data label.
     * @return The number format for the data label
     */
    public String getDataLabelText(int seriesIndex, int sourceIndex)
        throws Exception
    {
        return chartImpl.getChartModel().getDataLabelText(seriesIndex, sourceIndex);
    }

    /**
     * Sets the number format for the data label.
     *
     * @param seriesIndex      The index of the specified series in the chart
     * @param sourceIndex      The index for the data label.
     * @param dataLabelText    The number format for the data label
     * @param sourceLinked true if the number format is the same as the value; otherwise false.
     */
    public void setDataLabelText(
        int seriesIndex, int sourceIndex, String dataLabelText, boolean sourceLinked)
        throws Exception
    {
        chartImpl.getChartModel().setDataLabelText(
            seriesIndex, sourceIndex, dataLabelText, sourceLinked);
    }

    /**
     * Sets the series axis group.
     * @param seriesIndex series index
     * @param axisGroup axis group
     */
    public void setSeriesYAxisIndex(int seriesIndex, int axisGroup)
        throws Exception
    {
        chartImpl.getChartModel().setSeriesYAxisIndex(seriesIndex, axisGroup);
    }

    /**
     * Returns the number of the data points in a series for a chart, and
     * is read-only.
     *
     * @param seriesIndex The series number for which the property gives the
     *                    number of data points.
     * @return the number of the data points in a series.
     */
    public int getDataPointCount(int seriesIndex)
        throws Exception
    {
        return chartImpl.getChartModel().getDataPointCount(seriesIndex);
    }

    /**
     * Returns the format for the specified data point for a specified series in
     * a chart.
     * Note: Charts put all corresponding values between series in a column,
     * regardless of whether those values are in column or rows of a worksheet.
     *
     * @param seriesIndex The series number for which the property gives the
     *                    number of data points.
     * @param pointIndex  The data point for which the property gives the
     *                    format.
     * @return the format for the specified data point of a specified series in
     *         a chart.
     */
    public ChartFormat getDataPointFormat(int seriesIndex, int pointIndex)
        throws Exception
    {
        return new ChartFormat(
            chartImpl.getChartModel().getDataPointFormat(seriesIndex, pointIndex));
    }

    /**
     * Sets the format for the specified data point for a specified series.
     *
     * @param seriesIndex The series number for which the property gives the
     *                    number of data points.
     * @param pointIndex  The data point for which the property gives the
     *                    format.
     * @param pointFormat The format for the specified data point of a specified
     *                    series in a chart.
     */
    public void setDataPointFormat(int seriesIndex, int pointIndex,
                                   ChartFormat pointFormat)
        throws Exception
    {
        chartImpl.getChartModel().setDataPointFormat(seriesIndex, pointIndex, pointFormat.getFormatImpl());
    }

    /**
     * Gets the legend position for the chart.
     *
     * @return the legend position for the chart. It can be LegendPlacementBottom,
     * LegendPlacementTop, LegendPlacementTop, LegendPlacementRight, LegendPlacementLeft,
     * LegendPlacementTopRightCorner, LegendPlacementBottomRightCorner,
     * LegendPlacementNotDocked or LegendPlacementCorner.
     */
    public short getLegendPosition()
    {
        // The model calls this value placement, and the LegendPlacement constants run from 0 to 9.
        return chartImpl.getChartModel().getLegendPlacement();
    }

    /**
     * Sets the legend position for the chart.
     *
     * @param position the legend position for the chart. It can be LegendPlacementBottom,
     * LegendPlacementTop, LegendPlacementTop, LegendPlacementRight, LegendPlacementLeft,
     * LegendPlacementTopRightCorner, LegendPlacementBottomRightCorner,
     * LegendPlacementNotDocked or LegendPlacementCorner.
     */
    public void setLegendPosition(short position) throws Exception
    {
        // The position is passed on unchecked and should be one of the LegendPlacement constants.
        chartImpl.getChartModel().setLegendPlacement(position);
    }

    /**
     * Sets the stack type for the specified series.
     * @param seriesIndex The index of any series belonging to the specified plot group.
     * @param bStack true if the series are stacked, otherwise false.
     */
    public void setPlotGroupStack(int seriesIndex, boolean bStack)
        throws Exception
    {
        // The stack flag is set on the plot group the given series belongs to, so every series in
        // that group changes with it.
        chartImpl.getChart().getSeriesAPI(seriesIndex).getPlotGroup().setStack(bStack);
    }

    /**
     * Returns the distance the pie point is exploded from the center of a pie
     * or doughnut chart. The return value must be a number from 0 to 400.
     *
     * @param pointIndex The index of the specified point in the series
     * @return the distance the pie point is exploded from the center of a pie
     * or doughnut chart.
     */
    public int getPieExplosion(int pointIndex) throws Exception
    {
        // Always reads series 0, so the point index selects a slice of the first series only.
        return chartImpl.getChartModel().getDataPointExplosion(0, pointIndex);
    }

    /**
     * Sets the distance the pie point is exploded from the center of a pie or
     * doughnut chart. The return value must be a number from 0 to 400.
     *
     * @param pointIndex The index of the specified point in the series.
     * @param explosion  The explosion percent used to set the explode distance
     *                   from the center of a pie or doughnut chart. The
     *                   valid values range from 0 to 400
     */
    public void setPieExplosion(int pointIndex, int explosion)
        throws Exception
    {
        // Always writes series 0, and the explosion value is passed on without a range check here.
        chartImpl.getChartModel().setDataPointExplosion(0, pointIndex, explosion);
    }

    /**
     * Determines if the scale algorithms are logarithmic.
     *
     * @return true if the scale is logarithmic
     */
    public boolean isLogScale() throws Exception
    {
        // Passes ValueScale (1) in the axis-type slot with axis group 0. The same value 1 is
        // YAxis.
        return chartImpl.getChartModel().isAxisScaleLogarithmic((short)ValueScale, 0);
    }

    /**
     * Sets the value scale algorithms to be logarithmic.
     *
     * @param bLinearLogarithmic Whether the value scale algorithms are
     *                           logarithmic
     */
    public void setLogScale(boolean bLinearLogarithmic) throws Exception
    {
        // Uses the same arguments as isLogScale, so the getter and the setter address the same
        // axis.
        chartImpl.getChartModel().setAxisScaleLogarithmic(
            (short)ValueScale, 0, bLinearLogarithmic);
    }

    /**
     * Set error bar for a series.
     *
     * @param seriesIndex The series number to set error bar.
     * @param bYError Whether set error bar for y series
     * @param dir Error bar direction. It is a combination of the
     *      bits 1 and 2. For example 3 for positive and negative
     *      direction.
     * @param bDisplay Whether to display the error bars.
     * @param formula The Error reference formula. For example: Sheet1!$B$8
     */
    public void setErrorBars(int seriesIndex, boolean bYError, int dir, boolean bDisplay,
                             String formula)
        throws Exception
    {
        // This local refers to the same object as the field. m_sheet is the sheet the chart is
        // drawn on, and its book must be a Workbook for the cast below.
        ChartObject chartImpl = this.chartImpl;
        ChartImpl chart = chartImpl.getChart();

        DrawingContext sheet = chartImpl.m_sheet;
        // The cast throws ClassCastException if the sheet's book is not a Workbook.
        Workbook wb = (Workbook)sheet.getBook();

        // parse the error reference formula
        FormulaRef fmlaRef = wb.getCalcEngine().parse(formula, wb, sheet, 0, 0,
                                               3211264, null,
                                               wb.getGroup().getBasicLocaleInfo());
        // The formula is parsed before either direction bit is checked. An unparsable formula
        // throws even when dir sets neither bit, and dir 0 does nothing but parse. Bits other than
        // 1 and 2 are ignored.
        if((dir & 1) != 0)
        {
            // The error-bar type is the direction bit plus 2 for Y bars. For X bars, bit 1 gives
            // type 1 and bit 2 gives type 2; for Y bars they give 3 and 4, as the writers read
            // them. Example: dir 3 with bYError true sets types 3 and 4.
            ErrorBar errBars = chart.getSeriesAPI(seriesIndex)
                .getErrorBarsFromType((short)((dir&1)+(bYError ? 2 : 0)));
            // Both directions receive the same parsed FormulaRef object.
            errBars.calcformula = fmlaRef;
            // The formula overload always sets source code 4, while the other overload takes the
            // source from its caller.
            errBars.setSource((short)4);
            errBars.setVisible(bDisplay);
        }
        if((dir & 2) != 0)
        {
            ErrorBar errBars = chart.getSeriesAPI(seriesIndex)
                .getErrorBarsFromType((short)((dir&2)+(bYError ? 2 : 0)));
            errBars.calcformula = fmlaRef;
            errBars.setSource((short)4);
            errBars.setVisible(bDisplay);
        }
    }

    /**
     * Set error bar for a series.
     *
     * @param seriesIndex The series number to set error bar.
     * @param bYError Whether set error bar for y series
     * @param dir Error bar direction. It is a combination of the
     *      bits 1 and 2. For example 3 for positive and negative
     *      direction.
     * @param bDisplay Whether to display the error bars.
     * @param source The error type. It should be one of SourceFixed,
     * SourceStandardDeviation, SourceStandardError, or SourcePercentage.
     * @param value The Error value to display.
     */
    public void setErrorBars(int seriesIndex, boolean bYError, int dir, boolean bDisplay,
                             int source, int value)
        throws Exception
    {
        // Uses the same direction-to-type mapping as the formula overload, and each selected
        // direction gets the same source and value.
        ChartImpl chart = chartImpl.getChart();
        if((dir & 1) != 0)
        {
            ErrorBar errBars = chart.getSeriesAPI(seriesIndex)
                .getErrorBarsFromType((short)((dir&1)+(bYError ? 2 : 0)));
            applyErrorBar(errBars, bDisplay, source, value);
        }
        if((dir & 2) != 0)
        {
            ErrorBar errBars = chart.getSeriesAPI(seriesIndex)
                .getErrorBarsFromType((short)((dir&2)+(bYError ? 2 : 0)));
            applyErrorBar(errBars, bDisplay, source, value);
        }
    }

    /**
     * Sets visibility, then the source narrowed to short, then the value, in that order. A source
     * above 32767 wraps when narrowed, so 32768 becomes -32768.
     */
    private void applyErrorBar(ErrorBar errBars, boolean bDisplay, int source, int value)
        throws Exception
    {
        errBars.setVisible(bDisplay);
        errBars.setSource((short)source);
        errBars.setValue(value);
    }

    /**
     * Sets the series to have smoothed line.
     *
     * @param seriesIndex The index of the specified series in the chart
     */
    public void setSeriesSmoothedLine(int seriesIndex) throws Exception
    {
        // This overload always turns smoothing on; the two-argument overload can turn it off.
        chartImpl.getChart().getSeriesAPI(seriesIndex).setSmoothedLine(true);
    }

    /**
     * Returns whether the series has a smoothed line.
     *
     * @param seriesIndex The index of the series to be set
     * @return whether the series has a smoothed line
     */
    public boolean isSeriesSmoothedLine(int seriesIndex) throws Exception
    {
        return chartImpl.getChart().getSeriesAPI(seriesIndex).isSmoothedLine();
    }

    /**
     * Sets whether the series has a smoothed line.
     *
     * @param seriesIndex The index of the series to be set
     * @param isSmoothedLine whether the series has a smoothed line
     */
    public void setSeriesSmoothedLine(int seriesIndex, boolean isSmoothedLine) throws Exception
    {
        chartImpl.getChart().getSeriesAPI(seriesIndex).setSmoothedLine(isSmoothedLine);
    }

    /**
     * Determines whether the value or category axis maximum is determined
     * automatically based on the data in the worksheet..
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param autoMax   Whether the value or category axis maximum is determined
     *                  automatically based on the data in the worksheet..
     */
    public void setAutoMaximumScale(short axisType, int axisGroup, boolean autoMax)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleAutoMaximum(
            axisType, axisGroup, autoMax);
    }

    /**
     * Determines whether the value or category axis minimum is determined
     * automatically based on the data in the worksheet..
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param autoMin   Whether the value or category axis minimum is determined
     *                  automatically based on the data in the worksheet.
     */
    public void setAutoMinimumScale(short axisType, int axisGroup, boolean autoMin)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleAutoMinimum(
            axisType, axisGroup, autoMin);
    }

    /**
     * Sets the value or category axis minimum and maximum based on the data in the worksheet.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param minValue The minimum value of the axis.
     * @param maxValue The maximum value of the axis.
     */
    public void setScaleValueRange(short axisType, int axisGroup,
                                   double minValue, double maxValue)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleValueRange(
            axisType, axisGroup, minValue, maxValue);
    }

    /**
     * Determines where the specified axis crosses the opposite axis. The
     * axisCross value can be the category number or the value on which the
     * axis crosses.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param crossMax  Determines where the specified axis crosses the
     *                  opposite axis.
     * @param axisCross The position on which the axis crosses.
     */
    public void setAxisScaleCrosses(short axisType, int axisGroup,
                                    boolean crossMax, double axisCross)
        throws Exception
    {
        // The model takes the crossing value before the crossMax flag, which is the reverse of
        // this method's parameter order.
        chartImpl.getChartModel().setAxisScaleIntersection(
            axisType, axisGroup, axisCross, crossMax);
    }


    /**
     * Determines where the specified axis crosses the opposite axis. The
     * axisCross value can be the category number or the value on which the
     * axis crosses.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return axisCross The position on which the axis crosses.
     */
    public double getAxisScaleCrosses(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleIntersection(axisType, axisGroup);
    }

    /**
     * Determines whether Microsoft Excel automatically sets the value at which
     * one axis crosses another.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether Microsoft Excel automatically sets the value at which one
     *         axis crosses another.
     */
    public boolean isAxisScaleCrossAuto(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisScaleAutomaticIntersection(
            axisType, axisGroup);
    }

    /**
     * Determines whether maximum axis value is the value on which the opposite
     * axis crosses.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether maximum axis value is the value on which the opposite
     *         axis crosses.
     */
    public boolean isAxisScaleCrossMax(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisScaleCrossMax(
            axisType, axisGroup);
    }

    /**
     * Sets whether the last category (for category axis type) or maximum axis
     * value (for date or value axis type) is the value on which the opposite
     * axis crosses. Setting this property to true is equivalent to setting the
     * axisCross: property to the number of the last category or to the maximum
     * value for the scale of the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param crossMax  Whether the last category (for category axis type) or
     *                  maximum axis value
     */
    public void setAxisScaleCrossMax(short axisType, int axisGroup,
                                     boolean crossMax)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleCrossMax(
            axisType, axisGroup, crossMax);
    }

    /**
     * Determines whether minimum axis value is the value on which the
     * opposite axis crosses.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether minimum axis value is the value on which the opposite
     *         axis crosses.
     */
    public boolean isAxisScaleCrossMin(short axisType, int axisGroup) 
        throws Exception
    {
        // Reads m_bCrossMin directly from the axis scale in getChart(), not through
        // getChartModel() like the other axis-scale accessors.
        return chartImpl.getChart().getAxisAPI(
            axisType, axisGroup).getScale().m_bCrossMin;
    }

    /**
     * Sets whether the minimum axis value is the value on which the opposite
     * axis crosses. Setting this property to true is equivalent to setting
     * the axisCross property to the minimum value of the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param crossMin  Sets whether the minimum axis value is the value on
     *                  which the opposite axis crosses.
     */
    public void setAxisScaleCrossMin(short axisType, int axisGroup,
                                     boolean crossMin)
        throws Exception
    {
        // Writes the field directly, and nothing else in this class runs on the change.
        chartImpl.getChart().getAxisAPI(
            axisType, axisGroup).getScale().m_bCrossMin = crossMin;
    }

    /**
     * Determines whether a chart series is plotted on the value axis or between
     * two value axis ticks.
     *
     * @return whether a chart series is plotted on the value or between
     *         two value axis ticks. default is true.
     */
    public boolean isCategoryScaleCrossBetween() throws Exception
    {
        // Passes CategoryScale (0) in the axis-type slot with axis group 0. The same value 0 is
        // XAxis.
        return chartImpl.getChartModel().isAxisScaleCrossBetween((short)CategoryScale, 0);
    }

    /**
     * Determines whether a chart series is plotted on the value axis or between
     * two value axis ticks.
     *
     * @param bAcrossSeries Whether a chart series is plotted on the value axis
     *                      or between two value axis ticks. default is true.
     */
    public void setCategoryScaleCrossBetween(boolean bAcrossSeries) throws Exception
    {
        // Uses the same arguments as isCategoryScaleCrossBetween, so the getter and the setter
        // address the same axis.
        chartImpl.getChartModel().setAxisScaleCrossBetween(
            (short)CategoryScale, 0, bAcrossSeries);
    }
    
    
    /**
     * Write chart as PNG picture to stream.
     *
     * @param book the workbook
     * @param out The output stream.
     */
    public void writeChartAsPNG(WorkbookModel book, OutputStream out)
        throws Exception
    {
        // The cast expects grObject to hold the ChartWrapper this shape was built with, and throws
        // ClassCastException otherwise.
        ChartWrapper co = (ChartWrapper)grObject;
        Rectangle rect = new Rectangle();
        ObjectPosition pos = co.getPos();
        // The book turns the wrapper's anchor corners into a pixel rectangle, and only its width
        // and height are used.
        book.objectPosToPixels(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), rect);
        // The component is cached on this shape. The first call builds it from the wrapper's chart
        // at the pixel size, and later calls only resize it. The chart passed to create is
        // therefore the one taken on the first call.
        if(chartComponent == null)
        {
            chartComponent =
                ChartComponent.create(co.getFcChartImpl().getChart(), rect.width, rect.height);
        }
        else
        {
            // Later sizes scale the pixel size by screen resolution over 100. Example: resolution
            // 96 and width 250 give 96 * 250 / 100 = 240. Multiplying before dividing keeps the
            // integer result exact, since dividing first would give 96 * 2 = 192.
            int reso = ScreenInfo.getScreenResolution(chartComponent);
            Dimension dim = new Dimension(
                reso * rect.width/ 100,
                reso * rect.height / 100);
            chartComponent.setPreferredSize(dim);
            chartComponent.setSize(dim);
        }
        chartComponent.encode("png", null, out, null, 96, 96);
    }
    /**
     * Null until the first writeChartAsPNG call, then kept and reused for the life of this shape.
     */
    private ChartComponent chartComponent;

    /**
     * Is the Y value displayed on the chart as a percent of the total.
     *
     * @return the Y value displayed on the chart as a percent of the total
     */
    public boolean isPercent()
    {
        return chartImpl.getChartModel().isPlotPercent();
    }

    /**
     * Sets whether the Y value displayed on the chart as a percent of the total.
     *
     * @param bPercent whether the Y value displayed on the chart as a percent of the total
     */
    public void setPercent(boolean bPercent)
    {
        chartImpl.getChartModel().setPlotPercent(bPercent);
    }

    /**
     * Is the a different color for each data marker.
     *
     * @return a different color for each data marker
     */
    public boolean isVaryColors()
    {
        return chartImpl.getChartModel().isVarySeriesColors();
    }

    /**
     * Sets whether to have a different color for each data marker or series.
     *
     * @param bVaryColors Whether to have a different color for each data
     *                    marker or series
     */
    public void setVaryColors(boolean bVaryColors)
    {
        chartImpl.getChartModel().setVarySeriesColors(bVaryColors);
    }

    /**
     * Gets the interval between major divisions on the category, time, value,
     * or series axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return the interval between major divisions.
     */
    public double getScaleMajorUnit(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleMajorUnit(axisType, axisGroup);
    }

    /**
     * Sets the interval between major divisions on the category, time, value,
     * or series axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param majorUnit Sets the interval between major divisions.
     */
    public void setScaleMajorUnit(short axisType, int axisGroup, double majorUnit)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleMajorUnit(axisType, axisGroup, majorUnit);
    }

    /**
     * Gets the interval between minor divisions on the category, time, value,
     * or series axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return the interval between minor divisions.
     */
    public double getScaleMinorUnit(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleMinorUnit(axisType, axisGroup);
    }

    /**
     * Sets the interval between minor divisions on the category, time, value,
     * or series axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param minorUnit Sets the interval between minor divisions
     */
    public void setScaleMinorUnit(short axisType, int axisGroup, double minorUnit)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleMinorUnit(axisType, axisGroup, minorUnit);
    }

    /**
     * Determines whether the major unit is determined automatically based on the
     * data. Setting this property to true resets automatic control of
     * the major unit; setting it to false enables the majorUnit value.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether the major unit is determined automatically based on the
     *         data.
     */
    public boolean isScaleMajorUnitAuto(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisScaleAutoMajorUnit(axisType, axisGroup);
    }

    /**
     * Sets whether the major unit is determined automatically based on the
     * data. Setting this property to true resets automatic control of the
     * major unit; setting it to false enables the majorUnit value.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param autoMajorUnit Whether the major unit is determined automatically
     *                      based on the data
     */
    public void setScaleMajorUnitAuto(
        short axisType, int axisGroup, boolean autoMajorUnit)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleAutoMajorUnit(
            axisType, axisGroup, autoMajorUnit);
    }

    /**
     * Determines whether the minor unit is determined automatically based on the
     * data. Setting this property to true resets automatic control of
     * the minor unit; setting it to false enables the majorUnit value.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether the minor unit is determined automatically based on the
     *         data.
     */
    public boolean isScaleMinorUnitAuto(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisScaleAutoMinorUnit(axisType, axisGroup);
    }

    /**
     * Sets whether the minor unit is determined automatically based on the
     * data. Setting this property to true resets automatic control of the
     * minor unit; setting it to false enables the majorUnit value.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param autoMinorUnit Whether the minor unit is determined automatically
     *                      based on the data
     */
    public void setScaleMinorUnitAuto(
        short axisType, int axisGroup, boolean autoMinorUnit)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleAutoMinorUnit(
            axisType, axisGroup, autoMinorUnit);
    }

    /**
     * Sets the Time value for the interval between major divisions and labels.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param majorUnit Sets the interval between major divisions.
     * @param majorUnitType Sets the Time value for the interval between major
     *                      divisions and labels.
     */
    public void setTimeScaleMajorUnit(
        int axisType, int axisGroup, int majorUnitType, int majorUnit)
        throws Exception
    {
        // The unit type is narrowed to short, while the unit count stays an int.
        chartImpl.getChartModel().setAxisScaleMajorUnitAndInterval(
            (short)axisType, axisGroup, (short)majorUnitType, majorUnit);
    }

    /**
     * Sets the Time value for the interval between minor divisions and labels.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param minorUnit Sets the interval between minor divisions.
     * @param minorUnitType Sets the Time value for the interval between minor
     *                      divisions and labels.
     */
    public void setTimeScaleMinorUnit(
        int axisType, int axisGroup, int minorUnitType, int minorUnit)
        throws Exception
    {
        // The unit type is narrowed to short, while the unit count stays an int.
        chartImpl.getChartModel().setAxisScaleMinorUnitAndInterval(
            (short)axisType, axisGroup, (short)minorUnitType, minorUnit);
    }

    /**
     * Sets the display unit value for the value axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param value The display unit value for the value axis
     */
    public void setValueScaleDisplayUnitValue(
        int axisType, int axisGroup, int value)
        throws Exception
    {
        // This overload passes -1 in the display-unit slot, with the caller's value narrowed to
        // short. setValueScaleDisplayUnit instead passes the unit with value 0. Example: value
        // 70000 becomes 4464 after the cast.
        chartImpl.getChartModel().setValueScaleDisplayUnit(
            (short)axisType, axisGroup, (short)-1, (short)value);
    }

    /**
     * Sets the display unit for the value axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param displayUnit the display unit for the value axis.
     */
    public void setValueScaleDisplayUnit(
        int axisType, int axisGroup, int displayUnit)
        throws Exception
    {
        // The unit goes in the display-unit slot and the value slot is 0. Units above 32767 wrap
        // when narrowed.
        chartImpl.getChartModel().setValueScaleDisplayUnit(
            (short)axisType, axisGroup, (short)displayUnit, (short)0);
    }

    /**
     * Sets the skipped number of major and minor tick marks between tick
     * marks on the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param tickFrequency the skipped number of major and minor tick marks between
     * tick marks on the axis.
     */
    public void setAxisScaleTick(short axisType, int axisGroup,
                                 int tickFrequency)
        throws Exception
    {
        // The frequency is narrowed to short, so 40000 becomes -25536.
        chartImpl.getChartModel().setAxisScaleTickFrequency(
            axisType, axisGroup, (short)tickFrequency);
    }

    /**
     * Sets the skipped number of tick labels between their positions on the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param labelFrequency the skipped number of tick labels between their positions
     *                       on the axis.
     */
    public void setAxisScaleLabelUnit(short axisType, int axisGroup,
                                      int labelFrequency)
        throws Exception
    {
        // The frequency is narrowed to short, as in setAxisScaleTick.
        chartImpl.getChartModel().setAxisScaleTickLabelFrequency(
            axisType, axisGroup, (short)labelFrequency);
    }

    /**
     * Gets the skipped number of major and minor tick marks between tick
     * marks on the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return the skipped number of major and minor tick marks between tick
     * marks on the axis is used.
     */
    public int getAxisScaleTick(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleTickFrequency(
            axisType, axisGroup);
    }

    /**
     * Gets the skipped number of tick labels between their positions on the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return the skipped number of tick labels between their positions on the axis.
     */
    public int getAxisScaleLabelUnit(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().getAxisScaleTickLabelFrequency(
            axisType, axisGroup);
    }

    /**
     * The category order of the axis is reversed.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @return whether the category order of the axis is reversed
     */
    public boolean isAxisScaleReversed(short axisType, int axisGroup)
        throws Exception
    {
        return chartImpl.getChartModel().isAxisScaleReversed(axisType, axisGroup);
    }

    /**
     * Sets whether to reverse the category order of the axis.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisGroup Reserved property, should be 0 currently.
     * @param bReverse Whether to reverse the category order of the axis
     */
    public void setAxisScaleReversed(short axisType, int axisGroup,
                                     boolean bReverse)
        throws Exception
    {
        chartImpl.getChartModel().setAxisScaleReversed(axisType, axisGroup, bReverse);
    }

    /**
     * Gets the angle of the first pie or doughnut slice, in dregrees (clockwise
     * from vertical.)
     *
     * @return the angle of the first pie or doughnut slice, in dregrees (clockwise
     * from vertical.)
     */
    public int getStartAngle() throws Exception
    {
        return chartImpl.getChartModel().getStartAngle();
    }

    /**
     * Sets the angle of the first pie or doughnut slice, in dregrees (clockwise
     * from vertical.)
     *
     * @param startAngle The angle of the first pie or doughnut slice, in dregrees (clockwise
     *               from vertical.)
     */
    public void setStartAngle(int startAngle) throws Exception
    {
        chartImpl.getChartModel().setStartAngle(startAngle);
    }

    /**
     * Sets the data label type option.
     *
     * @param dataLabelType The data label type option.
     */
    public void setDataLableType(int dataLabelType)
    {
        // Any exception inside is caught and dropped, so this method never reports a failure to
        // its caller.
        try
        {
            // types 2 and 4 show percentages
            boolean bPercent =
                dataLabelType == 2 ||
                dataLabelType == 4;
            ChartFormat fmt = new ChartFormat(chartImpl.getChartModel().getPlotFormat());
            // The int type is narrowed to short, so values above 32767 wrap.
            fmt.setDataLabelType((short)dataLabelType);
            // Percent types are unlinked from the source format and use "0%", while all other
            // types stay linked and use "General". Example: type 2 gives unlinked "0%", and type 1
            // gives linked "General".
            fmt.setLinkedToDataSource(!bPercent);
            fmt.setCustomFormat(bPercent ? "0%" : "General");
            // The edited wrapper is written back through setPlotFormat, so the label settings
            // apply to the plot format as a whole, not to one series.
            chartImpl.getChartModel().setPlotFormat(fmt.getFormatImpl());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Gets the number of the series in a chart.
     *
     * @return the number of series in a chart.
     */
    public int getSeriesCount()
    {
        return chartImpl.getChartModel().getSeriesCount();
    }

    /**
     * Gets the position of axis labels.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisId The axis id of the axis.
     *
     * @return returns one of the following enum values:
     *              TickLabelPositionNextToAxis
     *              TickLabelPositionHigh
     *              TickLabelPositionLow
     *              TickLabelPositionNone
     * ChartShape.TickLabelPositionNextToAxis: The tick label is next to the axis.
     * ChartShape.TickLabelPositionHigh: Display High position tick labels.
     * ChartShape.TickLabelPositionLow: Display Low position tick labels.
     * ChartShape.TickLabelPositionNone: No tick labels.
     */
    public short getTickLabelPosition(int axisType, int axisId) throws Exception
    {
        // The axis type is narrowed to short, and the axis id is passed unchanged.
        return chartImpl.getChartModel().getTickLabelPosition((short)axisType, axisId);
    }

    /**
     * Sets the position of axis labels.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisId The axis id of the axis.
     * @param tickLabelPosition the position of axis labels
     *
     * tickLabelPosition value constants in ChartShape:
     * ChartShape.TickLabelPositionNextToAxis: The tick label is next to the axis.
     * ChartShape.TickLabelPositionHigh: Display High position tick labels.
     * ChartShape.TickLabelPositionLow: Display Low position tick labels.
     * ChartShape.TickLabelPositionNone: No tick labels.
     */
    public void setTickLabelPosition(int axisType, int axisId, int tickLabelPosition)
        throws Exception
    {
        // Both the axis type and the position are narrowed to short, and the position should be
        // one of the TickLabelPosition constants, 0 to 3.
        chartImpl.getChartModel().setTickLabelPosition(
            (short)axisType, axisId, (short)tickLabelPosition);
    }

    /**
     * Sets whether the axis is automatic.
     *
     * @param axisType  is he type of axis: XAxis, YAxis, or ZAxis. Only XAxis
     *                  and YAxis for most charts. All axes are available for
     *                  surface, column, line, and area chart types of charts.
     * @param axisId The axis id of the axis.
     * @param axisAuto the flag for auto or manual
     */
    public void setAxisAuto(short axisType, int axisId, boolean axisAuto)
        throws Exception
    {
        // Goes through getChart() and its axis API rather than getChartModel().
        chartImpl.getChart().getAxisAPI(axisType, axisId).setAxisAuto(axisAuto);
    }

    /**
     * Adds a trend line to the chart series. This method can be applied to
     * all types of charts. But trend line applies only to the following
     * specific types of series - bar, column, line, scatter, and bubble series.
     *
     * @param  seriesIndex The index of specified series.
     * @return the index of the new trend line
     */
    public int addTrendLine(int seriesIndex)
        throws XmlParseException
    {
        // Returns the index the model gives the new trend line, which is the trendLineIndex for
        // the trend line calls below.
        return chartImpl.getChartModel().addTrendLine(seriesIndex);
    }

    /**
     * Gets the number of the trend line the series has. This method can be applied to
     * all types of charts. But trend line applies only to the following
     * specific types of series - bar, column, line, and scatter.
     *
     * @param  seriesIndex The index of specified series.
     * @return the number of the trendline the series has
     */
    public int getTrendLineCount(int seriesIndex) throws XmlParseException
    {
        return chartImpl.getChartModel().getTrendLineCount(seriesIndex);
    }

    /**
     * Gets the type of the trend line on this chart.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param  dummy  The dummy variable.
     * @return the type of the trend line on this chart
     */
    public int getTrendLineType(int seriesIndex, int trendLineIndex, short dummy)
        throws XmlParseException
    {
        // dummy is never used; only the series and trend line indexes reach the model.
        return chartImpl.getChartModel().getTrendLineType(seriesIndex, trendLineIndex);
    }

    /**
     * Sets the type of the trend line on this chart.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param  trendLineType  The type of the trend line to display
     */
    public void setTrendLineType(int seriesIndex, int trendLineIndex, int trendLineType)
        throws XmlParseException
    {
        // The trend line type is narrowed to short.
        chartImpl.getChartModel().setTrendLineType(
            seriesIndex, trendLineIndex, (short)trendLineType);
    }

    /**
     * Gets the number of periods used in the forecast for the trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @return the number of periods used in the forecast for the trend line
     */
    public int getTrendLinePeriod(int seriesIndex, int trendLineIndex)
        throws XmlParseException
    {
        return chartImpl.getChartModel().getTrendLinePeriod(seriesIndex, trendLineIndex);
    }

    /**
     * Sets the number of periods used in the forecast for the trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param  trendLinePeriod  The number of periods used in the forecast for the trend line
     */
    public void setTrendLinePeriod(int seriesIndex, int trendLineIndex, short trendLinePeriod)
        throws XmlParseException
    {
        chartImpl.getChartModel().setTrendLinePeriod(
            seriesIndex, trendLineIndex, trendLinePeriod);
    }

    /**
     * Gets the format of the trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @return the format of the trend line.
     */
    public ChartFormat getTrendLineFormat(int seriesIndex, int trendLineIndex)
        throws XmlParseException
    {
        return new ChartFormat(chartImpl.getChartModel().getTrendLineFormat(
            seriesIndex, trendLineIndex));
    }

    /**
     * Sets the format of the trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param format  the new format for the trend line
     */
    public void setTrendLineFormat(int seriesIndex, int trendLineIndex, ChartFormat format)
        throws XmlParseException
    {
        chartImpl.getChartModel().setTrendLineFormat(seriesIndex, trendLineIndex, format.getFormatImpl());
    }

    /**
     * Returns true if the chart displays the R-squared value for the specified trend line.
     * The R-squared value indicates how closely the trend line corresponds to the actual data.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @return true if the chart displays the R-squared value for the specified trend line
     */
    public boolean isTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex)
        throws XmlParseException
    {
        return chartImpl.getChartModel().isTrendLineDisplayRSquared(seriesIndex, trendLineIndex);
    }

    /**
     * Sets whether the chart displays the R-squared value for the specified trend line. The
     * R-squared value indicates how closely the trend line corresponds to the actual data.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param displayrSquared  a boolean indicating whether the chart display the R-squared value
     */
    public void setTrendLineDisplayRSquared(
        int seriesIndex, int trendLineIndex, boolean displayrSquared)
        throws XmlParseException
    {
        chartImpl.getChartModel().setTrendLineDisplayRSquared(
            seriesIndex, trendLineIndex, displayrSquared);
    }

    /**
     * Returns true if the chart displays the equation for the specified trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @return true if the chart displays the equation for the specified trend line
     */
    public boolean isTrendLineDisplayEquation(int seriesIndex, int trendLineIndex)
        throws XmlParseException
    {
        return chartImpl.getChartModel().isTrendLineDisplayEquation(seriesIndex, trendLineIndex);
    }

    /**
     * Sets whether the chart displays the equation for the specified trend line.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param  displayEquation A boolean indicating whether the chart display the equation
     */
    public void setTrendLineDisplayEquation(
        int seriesIndex, int trendLineIndex, boolean displayEquation)
        throws XmlParseException
    {
        chartImpl.getChartModel().setTrendLineDisplayEquation(
            seriesIndex, trendLineIndex, displayEquation);
    }

    /**
     * Returns the intercept value of the specified trend line for specified chart series.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @return the intercept value of the specified trend line for specified chart series
     */
    public double getTrendLineIntercept(int seriesIndex, int trendLineIndex)
        throws XmlParseException
    {
        return chartImpl.getChartModel().getTrendLineIntercept(seriesIndex, trendLineIndex);
    }

    /**
     * Sets the intercept value of the specified trend line for specified chart series.
     *
     * @param  seriesIndex The series index for the series to modify.
     * @param  trendLineIndex The index for the trend line to modify.
     * @param  intercept The double value of the new intercept value for the specified trend line.
     */
    public void setTrendLineIntercept(int seriesIndex, int trendLineIndex, double intercept)
        throws XmlParseException
    {
        // The model call takes a fourth argument, and it is always false here.
        chartImpl.getChartModel().setTrendLineIntercept(
            seriesIndex, trendLineIndex, intercept, false);
    }

    /**
     * Sets the pivot table as the data source of the chart.
     * @param pivotRange the pivot range whose data the chart shows.
     */
    public void setPivotSource(BookPivotRange pivotRange)
    {
        // Series are built from the sheet text first, and the pivot table is linked after. The
        // link happens even when building stopped on an error, because buildSeriesFromPivot never
        // throws.
        buildSeriesFromPivot(pivotRange);
    
        // The pivot table object itself is handed to the chart, not a copy of its cell text.
        ChartImpl chart = chartImpl.getChart();
        chart.setPivotSource(pivotRange.getPivotTable());
    }

    /**
     * Builds array-constant series on this chart from the displayed text of the pivot table's
     * cells. In data, row 0 holds the column labels and column 0 holds the row labels, and
     * data[0][0] is never filled. Once the bounds are adjusted below, the last row and the last
     * column inside the pivot bounds are never read.
     */
    private void buildSeriesFromPivot(BookPivotRange pivotRange)
    {
        try
        {
            DrawingContext sheet = chartImpl.getSheet();
            PivotTable pt = pivotRange.getPivotTable();
            SheetGroupHandle bounds = pt.getBounds();
            int row1 = bounds.getRow1();
            int row2 = bounds.getRow2();
            int col1 = bounds.getCol1();
            int col2 = bounds.getCol2();
            
            // The row area's field count is used as a column offset (label columns on the left).
            // The column area's field count is used as a row offset (label rows at the top).
            PivotArea rowArea = pt.getArea(PivotTable.EArea.row);
            PivotArea columnArea = pt.getArea(PivotTable.EArea.column);
            int fieldCount1 = rowArea.getFieldCount();
            int fieldCount2 = columnArea.getFieldCount();
            // After this line row2 is the number of data rows read. That is one less than the rows
            // from the first data row down to the bottom bound, because data rows start below row1
            // and the fieldCount2 column-label rows. Example: bounds rows 0 to 10 with one column
            // field give 10 - (0 + 1 + 1) = 8, so rows 2 to 9 are read and row 10 is not.
            row2 -= (row1+fieldCount2+1);
            // Likewise col2 becomes the number of data columns read, counted from the first column
            // after the fieldCount1 row-label columns. Example: bounds columns 0 to 4 with one row
            // field give 4 - (0 + 1) = 3, so columns 1 to 3 are read and column 4 is not.
            col2 -= (col1+fieldCount1);
            
            // The extra row and column hold the labels, so each value sits at [r+1][c+1].
            String[][] data = new String[row2+1][col2+1];
    
            for(int r=0; r<row2; ++r)
            {
                String rowStr = "";
                // The labels of all row fields for one row are joined with single spaces, so
                // "East" and "Q1" give "East Q1". A space is added only once rowStr is non-empty,
                // so empty leading parts add no separator.
                for(int c=0; c<fieldCount1; ++c)
                {
                    if( rowStr.length() > 0 )
                    {
                        rowStr += " ";
                    }
                    // Data row r sits at row1 + fieldCount2 + 1 + r, and its label columns start
                    // at col1.
                    rowStr += sheet.getText(row1+fieldCount2+1+r, col1+c);
                }
                data[r+1][0] = rowStr;
            }
            for(int c=0; c<col2; ++c)
            {
                String colStr = "";
                // Column labels are read from row1 + 1 downward, so row1 itself never contributes
                // to a label.
                for(int r=0; r<fieldCount2; ++r)
                {
                    if( colStr.length() > 0 )
                    {
                        colStr += " ";
                    }
                    colStr += sheet.getText(row1+r+1, col1+fieldCount1+c);
                }
                data[0][c+1] = colStr;
            }
            // Values are copied as text, and nothing here checks that they are numbers.
            for(int r=0; r<row2; ++r)
            {
                for(int c=0; c<col2; ++c)
                {
                    String val = sheet.getText(row1+fieldCount2+1+r, col1+fieldCount1+c);
                    // An empty cell becomes "0", so the constants built below never have an empty
                    // slot such as "{1,,3}".
                    if( val.length() == 0 )
                    {
                        val = "0";
                    }
                    data[r+1][c+1] = val;
                }
            }
    
            // The chart type is always reset to Column before any series is added, whatever type
            // the chart had before.
            chartImpl.setChartType(ChartShape.Column);
            boolean bSeriesInRows = false;
            // Series run along rows only when no data column is read (col2 == 0). Every other
            // shape gets one series per data column.
            if( col2==0 )
            {
                bSeriesInRows = true;
            }
    
            // nSeries is 0 when the chosen direction has no data, and then no series is added at
            // all.
            int nSeries = bSeriesInRows ? row2 : col2;
            String[] seriesName = new String[nSeries];
            String[] seriesData = new String[nSeries];
            for(int i=0; i<nSeries; ++i)
            {
                if( bSeriesInRows )
                {
                    // Series names come from column 0 for row series and from row 0 for column
                    // series.
                    seriesName[i] = data[i+1][0];
                }
                else
                {
                    seriesName[i] = data[0][i+1];
                }
            }
            if( bSeriesInRows )
            {
                for(int r=0; r<row2;++r)
                {
                    seriesData[r] = "{";
                    // With no data column, each row series becomes "{0}", so it still holds one
                    // point.
                    if( col2==0 )
                    {
                        seriesData[r] += "0";
                    }
                    for(int c=0;c<col2;++c)
                    {
                        // Cell text goes in unquoted, so values become numeric entries, e.g.
                        // "{10,20,30}".
                        seriesData[r] += data[r+1][c+1];
                        if( c < col2-1 )
                        {
                            seriesData[r] += ",";
                        }
                    }
                    seriesData[r] += "}";
                }
            }
            else
            {
                for(int c=0;c<col2; ++c)
                {
                    seriesData[c] = "{";
                    for(int r=0;r<row2; ++r)
                    {
                        // Each column series holds the values down data column c, so rows 10, 20
                        // and 30 give "{10,20,30}".
                        seriesData[c] += data[r+1][c+1];
                        if( r < row2-1 )
                        {
                            seriesData[c] += ",";
                        }
                    }
                    seriesData[c] += "}";
                }
            }
            
            String seriesText;
            
            if( bSeriesInRows )
            {
                seriesText = "{";
                if( col2==0 )
                {
                    // The single category "0" matches the single point of each "{0}" series.
                    seriesText += "\"0\"";
                }
                for(int c=0; c<col2; ++c)
                {
                    // Category labels are quoted, so labels Q1 and Q2 give {"Q1","Q2"}.
                    seriesText += "\"" + data[0][c+1] + "\"";
                    if( c < col2-1 )
                    {
                        seriesText += ",";
                    }
                }
                seriesText += "}";
            }
            else
            {
                seriesText = "{";
                for(int r=0; r<row2; ++r)
                {
                    // For column series the categories are the joined row labels, one per data
                    // row.
                    seriesText += "\"" + data[r+1][0] + "\"";
                    if( r < row2-1 )
                    {
                        seriesText += ",";
                    }
                }
                seriesText += "}";
            }
    
            ChartRangeData rangeData = chartImpl.getRangeData();
            for(int i=0; i<nSeries; ++i)
            {
                // Each pass adds one series, then sets its name, values and categories at index i
                // through the range data, not through the setters of this class.
                chartImpl.addSeries();
                rangeData.setSeriesName(i, seriesName[i]);
                // "{}" has length 2, so an empty constant is never set as a Y formula, and that
                // series keeps only its name.
                if( seriesData[i] != null && seriesData[i].length() > 2 )
                {
                    rangeData.setSeriesYValueFormula(i, seriesData[i]);
                }
                // seriesText is the same on every pass, so every pass sets the same category
                // formula.
                if( seriesText != null && seriesText.length() > 2 )
                {
                    rangeData.setCategoryFormula(seriesText);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed. Series added before the failure stay on the
            // chart, and setPivotSource still links the pivot table afterward.
            e.printStackTrace();
        }
    }

}
