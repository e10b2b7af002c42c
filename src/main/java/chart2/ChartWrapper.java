package chart2;

import app.collation.EngineContext;
import app.collation.ErrorCode;
import app.collation.ErrorThrower;
import app.collation.ObjectList;
import app.collation.XmlParseException;
import app.drawing.DrawingModel;
import app.model.ChartHost;

/**
 * Chart API that wraps a chart model and its view.
 */
public class ChartWrapper implements ChartApi {
	
	// Chart model.
	private ChartImpl model;
	
	// Chart view for API access and rendering.
	private ChartView chartView;
	
	
	public ChartWrapper(ChartImpl model, EngineContext logRef) {
		
		this.model = model;
		
		if (model == null) {
			// Both the field and the parameter get the new model. The lines below then configure
			// that instance, and getLock, which reads the field, locks the same one.
			this.model = model = new ChartImpl();
			
			if (logRef == null) 
				logRef = new EngineContext();
			
			// The model source is attached before init, so init runs with it in place. A null
			// logRef is replaced by a fresh EngineContext, so ClientAnchor always receives a
			// context.
			model.setModelSource(new ClientAnchor(model, logRef));
			
			// Only a newly created model is initialised, and that happens under its own lock. A
			// model passed in is used as is, with no init call.
			getLock();
			model.init(true);
			releaseLock();
		}
	}

	
	public ChartWrapper(ChartImpl model, EngineContext logRef, ChartHost chartHost) {
		
		// After this call this.model is never null. That is why the view below is built from
		// this.model rather than from the parameter, which may be null.
		this(model, logRef);
		
		// Wiring order: the view gets its view source first. Then the drawing shape wraps the view
		// and becomes its controller. Only then is the wired pair handed to the host.
		chartView = new ChartView(this.model, chartHost);
		chartView.setViewSource(new ViewSource());
		
		EditableShape drawingView = new EditableShape(chartView);
		drawingView.setControllerSource(new ControllerSource());
		
		chartView.setController(drawingView);
		
		// chartHost is dereferenced here, so this constructor needs a non-null host.
		chartHost.init(chartView, drawingView);
	}


	/**
	 * Add trend line.
	 */
	public int addTrendLine(int seriesIndex) throws XmlParseException {
		
		getLock();
		int li;
		try {
			li = getSeries(seriesIndex).addTrendLine();
		} finally {
			releaseLock();
		}
		
		return li;
	}



	/**
	 * Create axis API and give it format.
	 */
	public BookViewInfo getAxisFormat(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getAxis(axisType, axisGroupIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}
	

	public void setAxisScaleMajorUnitAndInterval(short type, int axisGroup, short units, int interval) throws XmlParseException {
		
		getLock();
		try {
			// Units and interval are set in one call, so both change together under a single lock.
			getAxisScale(type, axisGroup).setMajorUnitAndInterval(units, interval);
		} finally {
			releaseLock();
		}
	}


	// For value axis only. 
	public void setValueScaleDisplayUnit(short type, int axisGroup, short units, short visibility) throws XmlParseException {
		
		getLock();
		try {
			AxisScale style = getAxisScale(type, axisGroup);
			// A scale that is not a ValueScale is left unchanged and no error is raised.
			if (style instanceof ValueScale)
				((ValueScale) style).setValueScaleDisplayUnit(units, visibility);
		} finally {
			releaseLock();
		}
	}


	public void setAxisScaleMinorUnitAndInterval(short type, int axisGroup, short units, int interval) throws XmlParseException {
		
		getLock();
		try {
			// Units and interval are set together in one locked call.
			getAxisScale(type, axisGroup).setMinorUnitAndInterval(units, interval);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Returns the value where this axis crosses the other.
	 */
	public double getAxisScaleIntersection(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		double intersection;
		try {
			intersection = getAxisScale(type, axisGroup).getIntersection();
		} finally {
			releaseLock();
		}
		
		return intersection;
	}
	

	/**
	 * Returns width/length ratio.
	 */
	public int getAxisLengthRatio() throws XmlParseException {
		
		getLock();
		int lengthRatio;
		try {
			// Reads the selected axis. It fails unless the current selection is type 5.
			lengthRatio = getChartAxis().getLengthRatio();
		} finally {
			releaseLock();
		}
		
		return lengthRatio;
	}
	
	
	/**
	 * Returns width/length ratio.
	 */
	public int getAxisLengthRatio(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		int lengthRatio;
		try {
			lengthRatio = getAxis(type, axisGroup).getLengthRatio();
		} finally {
			releaseLock();
		}
		
		return lengthRatio;
	}

	
	/**
	 * Returns the distance between major tick marks.
	 */
	public double getAxisScaleMajorUnit(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		double majorUnit;
		try {
			majorUnit = getAxisScale(type, axisGroup).getMajorUnit();
		} finally {
			releaseLock();
		}
		
		return majorUnit;
	}


	/**
	 * Returns the distance between minor tick marks.
	 */
	public double getAxisScaleMinorUnit(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		double minorUnit;
		try {
			minorUnit = getAxisScale(type, axisGroup).getMinorUnit();
		} finally {
			releaseLock();
		}
		
		return minorUnit;
	}


	/**
	 * Returns the axis scale type of the selected axis.
	 */
	public short getAxisScaleType() throws XmlParseException {
		
		getLock();
		short scaleType;
		try {
			// Uses the selected axis. It fails unless the current selection is type 5.
			scaleType = getSelectedAxisScale().getType();
		} finally {
			releaseLock();
		}
		
		return scaleType;
	}
	
	
	/**
	 * Returns the axis scale type.
	 */
	public short getAxisScaleType(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		short scaleType;
		try {
			scaleType = getAxisScale(type, axisGroup).getType();
		} finally {
			releaseLock();
		}
		
		return scaleType;
	}
	
	
	/**
	 * Create axis title API and give it format.
	 */
	public BookViewInfo getAxisTitleFormat(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getAxisTitle(axisType, axisGroupIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}

	
	/**
	 * Bar gap ratio.
	 */
	public int getBarGapRatio() {
		
		getLock();
		int ratio = getPlotArea().getBarGapRatio();
		releaseLock();
		
		return ratio;
	}


	/**
	 * The format information for the chart.
	 */
	public BookViewInfo getChartFormat() {
		
		getLock();
		BookViewInfo association = model.getFormat();
		releaseLock();
		
		return association;
	}


	/**
	 * Chart title format.
	 */
	public BookViewInfo getChartTitleFormat() {
		
		getLock();
		BookViewInfo association = getChartTitle().getFormat();
		releaseLock();
		
		return association;
	}
	
	
	/**
	 * The type of chart.
	 */
	public short getChartType() {
		
		getLock();
		short type = model.getChartType();
		releaseLock();
		
		return type;
	}

	
	/**
	 * Returns the chart view, creating one if needed.
	 */
	public ChartView getChartView() {
		
		// Created lazily, with a null host, when the wrapper was built without one. This does not
		// take the model lock. Selection-based methods reach the view through here, so they always
		// have a view to query.
		if (chartView == null)
			chartView = new ChartView(model, null);
		
		return chartView;
	}


	/**
	 * Create data label API and give it format.
	 */
	public BookViewInfo getDataLabelFormat(int seriesIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getSeriesDataLabel(seriesIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * Create data label API and give it format.
	 */
	public BookViewInfo getDataLabelFormat(int seriesIndex, int pointIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getDataPointLabel(seriesIndex, pointIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * Gets the data label text of a data point.
	 */
	public String getDataLabelText(int seriesIndex, int pointIndex) throws XmlParseException {
		
		getLock();
		String text;
		try {
			text = getDataPointLabel(seriesIndex, pointIndex).getStyle().getText();
		} finally {
			releaseLock();
		}
		
		return text;
	}


	/**
	 * Get number of data points.
	 */
	public int getDataPointCount(int seriesIndex) throws XmlParseException {
		
		getLock();
		int count;
		try {
			count = getSeries(seriesIndex).getDataPointCount();
		} finally {
			releaseLock();
		}
		
		return count;
	}


	/**
	 * The percent explosion of a pie chart.
	 */
	public int getDataPointExplosion(int seriesIndex, int pointIndex) throws XmlParseException {
		
		getLock();
		int explosion;
		try {
			explosion = getDataPoint(seriesIndex, pointIndex).getExplosion();
		} finally {
			releaseLock();
		}
		
		return explosion;
	}


	/**
	 * Gets data point format.
	 */
	public BookViewInfo getDataPointFormat(int seriesIndex, int pointIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getDataPoint(seriesIndex, pointIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * The model source.
	 */
	public ModelSource getModelSource() {
		
		getLock();
		ModelSource modelSource = model.getModelSource();
		releaseLock();
		
		return modelSource;
	}


	/**
	 * The drawing.
	 */
	public DrawingModel getDrawing() {
		
		getLock();
		// getChartView may create the view at this point, while the lock is held.
		DrawingModel drawing = getChartView().getDrawingModel();
		releaseLock();
		
		return drawing;
	}


	/**
	 * Stock chart drop line format.
	 */
	public BookViewInfo getDropLinesFormat() {
		
		getLock();
		PlotGroup plotGroup = getPlotArea().getFirstStockPlotGroup();
		// With no stock plot group, a new format from the model is returned instead of null, so
		// callers always get a format object.
		BookViewInfo format = plotGroup == null ? model.createFormat() : plotGroup.getStockDropLines().getFormat();
		releaseLock();
		
		return format;
	}

	
	/**
	 * Acquires the model lock.
	 */
	public void getLock() {
		
		// The lock belongs to the model, so every wrapper around the same ChartImpl uses the same
		// lock. Each public accessor in this class brackets its model access between getLock and
		// releaseLock.
		model.getLock();
	}
	

	/**
	 * The legend format.
	 */
	public BookViewInfo getLegendFormat() {
		
		getLock();
		BookViewInfo format = getLegend().getFormat();
		releaseLock();
		
		return format;
	}


	/**
	 * Gets the location of the Legend object.
	 */
	public short getLegendPlacement() {
		
		getLock();
		short placement = getLegend().getPlacement();
		releaseLock();
		
		return placement;
	}
	
	
	/**
	 * The major grid format.
	 */
	public BookViewInfo getMajorGridFormat(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getAxis(axisType, axisGroupIndex).getMajorGrid().getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * The minor grid format.
	 */
	public BookViewInfo getMinorGridFormat(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getAxis(axisType, axisGroupIndex).getMinorGrid().getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}
	

	/**
	 * How missing data is displayed.
	 */
	public short getPlotEmptyValuesType() {
		
		getLock();
		short plotEmptyCells = getPlotArea().getEmptyValuesType();
		releaseLock();
		
		return plotEmptyCells;
	}


	/**
	 * Gets the plot area format.
	 */
	public BookViewInfo getPlotFormat() {
		
		getLock();
		BookViewInfo association = getPlotArea().getFormat();
		releaseLock();
		
		return association;
	}
	

	/**
	 * Get number of series.
	 */
	public int getSeriesCount() {
		
		getLock();
		int num = getPlotArea().getSeriesCount();
		releaseLock();
		
		return num;
	}


	/**
	 * Gets the explosion in percentage for all points of a series in a pie chart.
	 */
	public int getExplosion() {
		
		getLock();
		int explosion = getPlotArea().getExplosion();
		releaseLock();
		
		return explosion;
	}
	

	/**
	 * Create series API and give it format.
	 */
	public BookViewInfo getSeriesFormat(int seriesIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getSeries(seriesIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * Returns type of series for the current selection.
	 */
	public short getSeriesType() throws XmlParseException {
		
		// One lock covers all three attempts. Each selection lookup throws XmlParseException when
		// the current selection is of another kind. Those exceptions are swallowed and the next
		// kind is tried: series (type 9), then data point (11), then data label (12 or 10). Only a
		// failure of the data-label lookup reaches the caller.
		getLock();
		
		try {
			short type = getSelectedSeries().getType();
			// The release sits inside each branch because each branch returns straight away.
			releaseLock();
			
			return type;
		} 
		catch (XmlParseException e) {}
		
		try {
			// Used only when the selection is not a series. It asks the selected point for its
			// series type.
			short type = getSelectedDataPoint().getSeriesType();
			releaseLock();
			
			return type;
		}
		catch (XmlParseException e) {}
		
		// Last fallback. If the selection is not a data label either, the invalid-selection error
		// from this lookup propagates.
		short type;
		try {
			type = getSelectedDataLabel().getSeriesType();
		} finally {
			releaseLock();
		}
		
		return type;
	}
	

	/**
	 * Returns type of series.
	 */
	public short getSeriesType(int seriesIndex) throws XmlParseException {
		
		getLock();
		short seriesType;
		try {
			seriesType = getSeries(seriesIndex).getType();
		} finally {
			releaseLock();
		}
		
		return seriesType;
	}


	/**
	 * Gets the angle of the first pie or doughnut slice.
	 */
	public int getStartAngle() {
		
		getLock();
		int startAngle = getPlotArea().getStartAngle();
		releaseLock();
		
		return startAngle;
	}
	
	
	/**
	 * Number of categories or series between tick marks.
	 */
	public int getAxisScaleTickFrequency(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		int tickFrequency;
		try {
			tickFrequency = getAxisScale(type, axisGroup).getTickFrequency();
		} finally {
			releaseLock();
		}
		
		return tickFrequency;
	}


	/**
	 * Number of categories between axis labels.
	 */
	public int getAxisScaleTickLabelFrequency(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		int labelFrequency;
		try {
			labelFrequency = getAxisScale(type, axisGroup).getLabelFrequency();
		} finally {
			releaseLock();
		}
		
		return labelFrequency;
	}


	/**
	 * The position of the axis tick-mark labels.
	 */
	public short getTickLabelPosition(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		short position;
		try {
			position = getAxis(type, axisGroup).getMajorTick().getLabelPosition();
		} finally {
			releaseLock();
		}
		
		return position;
	}


	/**
	 * Number of trend lines.
	 */
	public int getTrendLineCount(int seriesIndex) throws XmlParseException {
		
		getLock();
		int count;
		try {
			count = getSeries(seriesIndex).getTrendLineCount();
		} finally {
			releaseLock();
		}
		
		return count;
	}


	/**
	 * Create trend line API and give it format.
	 */
	public BookViewInfo getTrendLineFormat(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		BookViewInfo association;
		try {
			association = getTrendLine(seriesIndex, trendLineIndex).getFormat();
		} finally {
			releaseLock();
		}
		
		return association;
	}


	/**
	 * Trend line intercept number (if used).
	 */
	public double getTrendLineIntercept(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		double intercept;
		try {
			intercept = getTrendLine(seriesIndex, trendLineIndex).getIntercept();
		} finally {
			releaseLock();
		}
		
		return intercept;
	}


	/**
	 * The period for a moving average trendline.
	 */
	public int getTrendLinePeriod(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		int period;
		try {
			period = getTrendLine(seriesIndex, trendLineIndex).getPeriod();
		} finally {
			releaseLock();
		}
		
		return period;
	}


	/**
	 * The trend line type.
	 */
	public short getTrendLineType(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		short type;
		try {
			type = getTrendLine(seriesIndex, trendLineIndex).getType();
		} finally {
			releaseLock();
		}
		
		return type;
	}
	
	
	/**
	 * Number of axes.
	 */
	public int getYAxisCount() {
		
		getLock();
		int count = getPlotArea().getYAxisCount();
		releaseLock();
		
		return count;
	}
	
	
	/**
	 * If this chart has a drawing.
	 */
	public boolean hasDrawing() {
		
		getLock();
		boolean hasDrawing = model.hasDrawing();
		releaseLock();
		
		return hasDrawing;
	}


	/**
	 * Returns whether this chart is three-dimensional.
	 */
	public boolean is3Dimensional() {
		
		getLock();
		boolean is3D = getPlotArea().is3Dimensional();
		releaseLock();
		
		return is3D;
	}
	
	
	/**
	 * Whether the chart is drawn with antialiasing.
	 */
	public boolean isAntialiasing() {
		
		getLock();
		boolean isAntialiasing = model.isAntialiasing();
		releaseLock();
		
		return isAntialiasing;
	}


	/**
	 * Flag indicates use automatic intercept value or not.
	 */
	public boolean isAxisScaleAutomaticIntersection(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean autoIntercept;
		try {
			autoIntercept = getAxisScale(type, axisGroup).isAutoIntersection();
		} finally {
			releaseLock();
		}
		
		return autoIntercept;
	}


	/**
	 * Flag indicates cross is at end of category or middle of category.
	 */
	public boolean isAxisScaleCrossBetween(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean crossBetween;
		try {
			crossBetween = getAxisScale(type, axisGroup).isCrossBetween();
		} finally {
			releaseLock();
		}
		
		return crossBetween;
	}


	/**
	 * Flag indicates cross is at max value.
	 */
	public boolean isAxisScaleCrossMax(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean crossMax;
		try {
			crossMax = getAxisScale(type, axisGroup).isCrossMax();
		} finally {
			releaseLock();
		}
		
		return crossMax;
	}


	/**
	 * Indicates the axis scale is from high to low.
	 */
	public boolean isAxisScaleReversed(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean reverseOrder;
		try {
			reverseOrder = getAxisScale(type, axisGroup).isReverseOrder();
		} finally {
			releaseLock();
		}
		
		return reverseOrder;
	}


	/**
	 * Determine whether the interval between major tick marks is automatic.
	 */
	public boolean isAxisScaleAutoMajorUnit(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean autoMajorUnit;
		try {
			autoMajorUnit = getAxisScale(type, axisGroup).isAutoMajorUnit();
		} finally {
			releaseLock();
		}
		
		return autoMajorUnit;
	}


	/**
	 * Determine whether the interval between minor tick marks is automatic.
	 */
	public boolean isAxisScaleAutoMinorUnit(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean autoMinorUnit;
		try {
			autoMinorUnit = getAxisScale(type, axisGroup).isAutoMinorUnit();
		} finally {
			releaseLock();
		}
		
		return autoMinorUnit;
	}


	/**
	 * The visibility of the axis.
	 */
	public boolean isAxisVisible() throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			// Applies to the selected axis only, which needs selection type 5.
			visible = getChartAxis().isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}
	
	
	/**
	 * The visibility of the axis.
	 */
	public boolean isAxisVisible(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			visible = getAxis(axisType, axisGroupIndex).isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}


	/**
	 * Returns true if drop lines are shown in a stock chart.
	 */
	public boolean isDropLinesVisible() {
		
		getLock();
		PlotGroup plotGroup = getPlotArea().getFirstStockPlotGroup();
		// A chart with no stock plot group has no drop lines, and they are reported as not
		// visible.
		boolean visible = plotGroup == null ? false : plotGroup.getStockDropLines().isVisible();
		releaseLock();
		
		return visible;
	}


	/**
	 * true if the chart has a legend.
	 */
	public boolean isLegendVisible() {
		
		getLock();
		boolean visible = getLegend().isVisible();
		releaseLock();
		
		return visible;
	}
	
	
	/**
	 * Indicates if this is a log scale.
	 */
	public boolean isAxisScaleLogarithmic(short type, int axisGroup) throws XmlParseException {
		
		getLock();
		boolean logarithmic;
		try {
			logarithmic = getAxisScale(type, axisGroup).isLogarithmic();
		} finally {
			releaseLock();
		}
		
		return logarithmic;
	}


	/**
	 * The visibility of the major gridlines.
	 */
	public boolean isMajorGridVisible() throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			// Selection-based: needs an axis selection (type 5).
			visible = getChartAxis().getMajorGrid().isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}


	/**
	 * The visibility of the major gridlines.
	 */
	public boolean isMajorGridVisible(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			visible = getAxis(axisType, axisGroupIndex).getMajorGrid().isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}
	


	/**
	 * The visibility minor of the gridlines.
	 */
	public boolean isMinorGridVisible() throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			// Selection-based: needs an axis selection (type 5).
			visible = getChartAxis().getMinorGrid().isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}


	/**
	 * The visibility minor of the gridlines.
	 */
	public boolean isMinorGridVisible(short axisType, int axisGroupIndex) throws XmlParseException {
		
		getLock();
		boolean visible;
		try {
			visible = getAxis(axisType, axisGroupIndex).getMinorGrid().isVisible();
		} finally {
			releaseLock();
		}
		
		return visible;
	}
	

	/**
	 * Returns true if the chart is stacked.
	 */
	public boolean isPlotStacked() {
		
		getLock();
		boolean stacked =  getPlotArea().isStacked();
		releaseLock();
		
		return stacked;
	}


	/**
	 * Returns true if a stacked chart is percent stacked.
	 */
	public boolean isPlotPercent() {
		
		getLock();
		boolean stacked =  getPlotArea().isPercent();
		releaseLock();
		
		return stacked;
	}


	/**
	 * True if only displaying data on the plot area.
	 */
	public boolean isPlotVisibleValuesOnly() {
		
		getLock();
		// getModelSource takes the model lock again while it is already held here. This path
		// therefore depends on the model lock letting the same thread re-enter.
		boolean visible = getModelSource().isPlotVisibleValuesOnly();
		releaseLock();
		
		return visible;
	}


	/**
	 * The equation visibility status for a trend line.
	 */
	public boolean isTrendLineDisplayEquation(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		boolean displayEquation;
		try {
			displayEquation = getTrendLine(seriesIndex, trendLineIndex).isDisplayEquation();
		} finally {
			releaseLock();
		}
		
		return displayEquation;
	}


	/**
	 * The Rsquared value visibility status for a trend line.
	 */
	public boolean isTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex) throws XmlParseException {
		
		getLock();
		boolean displayRSquared;
		try {
			displayRSquared = getTrendLine(seriesIndex, trendLineIndex).isDisplayRSquared();
		} finally {
			releaseLock();
		}
		
		return displayRSquared;
	}


	/**
	 * Whether series colors vary.
	 */
	public boolean isVarySeriesColors() {
		
		getLock();
		boolean varyColors = getPlotArea().isVaryColors();
		releaseLock();
		
		return varyColors;
	}


	/**
	 * Releases model lock.
	 */
	public void releaseLock() {
		
		// Pairs with an earlier getLock on the same model.
		model.releaseLock();
	}


	/**
	 * Sets whether this chart is three-dimensional.
	 */
	public void set3Dimensional(boolean is3Dimensional) {
		
		getLock();
		// The boolean after the flag is always passed as true from here.
		getPlotArea().set3Dimensional(is3Dimensional, true);
		releaseLock();
	}


	/**
	 * Chart allows for font scaling.
	 */
	public void setAllowFontScale(boolean allowFontScale) {
		
		getLock();
		model.setAllowFontScale(allowFontScale);
		releaseLock();
	}
	
	
	/**
	 * Controls if chart objects can be selected or not.
	 */
	public void setAllowSelections(boolean allowSelections) {
		
		getLock();
		model.setAllowSelections(allowSelections);
		releaseLock();
	}
	

	/**
	 * Specifies whether the axis crosses the value axis between categories or at the tick mark for the category.
	 */
	public void setAxisScaleCrossBetween(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setCrossBetween(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Specifies whether the axis crosses the value axis at the maximum value of the category axis.
	 */
	public void setAxisScaleCrossMax(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setCrossMax(value);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Create axis API and give it format.
	 */
	public void setAxisFormat(short type, int axisGroup, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getAxis(type, axisGroup).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Sets the value where this axis crosses the other.
	 */
	public void setAxisScaleIntersection(short type, int axisGroup, double value, boolean set) throws XmlParseException {
		
		getLock();
		try {
			// The set flag travels with the value to setIntersection unchanged.
			getAxisScale(type, axisGroup).setIntersection(value, set);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Width/length ratio.
	 */
	public void setAxisLengthRatio(int ratio) throws XmlParseException {
		
		getLock();
		try {
			// Changes the selected axis, so an axis (type 5) must be selected.
			getChartAxis().setLengthRatio(ratio);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Width/length ratio.
	 */
	public void setAxisLengthRatio(short axisType, int axisGroupIndex, int ratio) throws XmlParseException {
		
		getLock();
		try {
			// Applies to the axis identified by type and group, independent of the current selection.
			getAxis(axisType, axisGroupIndex).setLengthRatio(ratio);;
		} finally {
			releaseLock();
		}
	}


	/**
	 * Sets the distance between major tick marks.
	 */
	public void setAxisScaleMajorUnit(short type, int axisGroup, double value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setMajorUnit(value);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Sets the distance between minor tick marks.
	 */
	public void setAxisScaleMinorUnit(short type, int axisGroup, double value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setMinorUnit(value);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Sets the low and high range of the category or value axis.
	 */
	public void setAxisScaleValueRange(short type, int axisGroup, double low, double high) throws XmlParseException {
		
		getLock();
		try {
			// Low and high are set in one call, so the range changes as a whole under the lock.
			getAxisScale(type, axisGroup).setMinAndMax(low, high);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Indicates the axis scale is from high to low.
	 */
	public void setAxisScaleReversed(short type, int axisGroup, boolean reverse) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setReverseOrder(reverse);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Determine whether the interval between major tick marks is automatic.
	 */
	public void setAxisScaleAutoMajorUnit(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setAutoMajorUnit(value);
		} finally {
			releaseLock();
		}
	}
	

	/**
	 * True if axis range maximum is automatically determined.
	 */
	public void setAxisScaleAutoMaximum(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setAutoMaximum(value);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * True if axis range minimum is automatically determined.
	 */
	public void setAxisScaleAutoMinimum(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setAutoMinimum(value);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Indicates if the autoMinorUnit is being used.
	 */
	public void setAxisScaleAutoMinorUnit(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setAutoMinorUnit(value);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Create axis title API and give it format.
	 */
	public void setAxisTitleFormat(short axisType, int axisGroupIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getAxisTitle(axisType, axisGroupIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Sets the visibility of the axis.
	 */
	public void setAxisVisible(boolean value) throws XmlParseException {
		
		getLock();
		try {
			// Changes the selected axis; selection type 5 is required.
			getChartAxis().setVisible(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Sets the visibility of the axis.
	 */
	public void setAxisVisible(short axisType, int axisGroupIndex, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxis(axisType, axisGroupIndex).setVisible(value);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Bar gap in percent.
	 */
	public void setBarGapRatio(int value) throws XmlParseException {
		
		// The argument is validated before the lock is taken, so a rejected value throws before
		// the model is touched.
		if (! Validator.checkBarGapRatio(value))
			throwBadArgument();
		
		getLock();
		getPlotArea().setBarGapRatio(value);
		releaseLock();
	}
	
	
	/**
	 * Sets the format information for the chart.
	 */
	public void setChartFormat(BookViewInfo format) throws XmlParseException {
		
		getLock();
		model.setFormat(format);
		releaseLock();
	}	


	/**
	 * Chart title format.
	 */
	public void setChartTitleFormat(BookViewInfo format) throws XmlParseException {
		
		getLock();
		getChartTitle().setFormat(format);
		releaseLock();
	}
		
	
	public void setChartType(short type) throws ErrorCode {
		
		// Validated before locking, so an invalid type never reaches the model.
		if (! Validator.checkChartType(type))
			throwBadArgument();
		
		getLock();
		// Both trailing flags are always passed as true from here.
		model.setChartType(type, true, true);
		releaseLock();
	}


	/**
	 * Sets the chart view.
	 */
	public void setChartView(ChartView view) {
		
		// Not locked. This replaces the view used for selection queries and for getDrawing. If
		// null is passed, getChartView builds a new view on its next use.
		chartView = view;
	}

	
	/**
	 * Create data label API and give it format.
	 */
	public void setDataLabelFormat(int seriesIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getSeriesDataLabel(seriesIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

						
	/**
	 * Create data label API and give it format.
	 */
	public void setDataLabelFormat(int seriesIndex, int pointIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getDataPointLabel(seriesIndex, pointIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Sets the data label text of a data point.
	 */
	public void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean set) throws XmlParseException {
		
		getLock();
		try {
			// The getter reads through getStyle, while this setter goes through createStyle. The set
			// flag is passed on unchanged; the point's own label takes the text the .xlsx writer writes.
			DataLabel label = getDataPointLabel(seriesIndex, pointIndex);
			label.createStyle().setText(text, set);
			label.createLabelImpl().setText(label.getStyle().getText());
		} finally {
			releaseLock();
		}
	}


	/**
	 * The percent explosion of a pie chart.
	 */
	public void setDataPointExplosion(int seriesIndex, int pointIndex, int explosionPercentage) throws XmlParseException {
		
		// The explosion percentage is checked before locking, so out-of-range values never reach
		// the data point.
		if (! Validator.checkDataPointExplosion(explosionPercentage))
			throwBadArgument();
		
		getLock();
		try {
			getDataPoint(seriesIndex, pointIndex).setExplosion(explosionPercentage);
		} finally {
			releaseLock();
		}
	}

			
	/**
	 * Sets data point format.
	 */
	public void setDataPointFormat(int seriesIndex, int pointIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getDataPoint(seriesIndex, pointIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Stock chart drop line format.
	 */
	public void setDropLinesFormat(BookViewInfo format) throws XmlParseException {
		
		getLock();
		// The format is applied to every stock plot group. With no stock groups the call changes
		// nothing and raises no error.
		ObjectList groups = getPlotArea().getStockPlotGroups();
		for (int i = 0; i < groups.getSize(); i++) {
			((PlotGroup) groups.getObject(i)).getStockDropLines().setFormat(format);
		}
		releaseLock();
	}


	/**
	 * Stock chart drop line visibility.
	 */
	public void setDropLinesVisible(boolean value) {
		
		getLock();
		// Visibility is applied to every stock plot group. With none, nothing changes and no error
		// is raised.
		ObjectList groups = getPlotArea().getStockPlotGroups();
		for (int i = 0; i < groups.getSize(); i++) {
			((PlotGroup) groups.getObject(i)).getStockDropLines().setVisible(value);
		}
		releaseLock();
	}


	/**
	 * The legend format.
	 */
	public void setLegendFormat(BookViewInfo format) throws XmlParseException {
		
		getLock();
		getLegend().setFormat(format);
		releaseLock();
	}
	
	
	/**
	 * Sets the location of the Legend object.
	 */
	public void setLegendPlacement(short placement) throws XmlParseException {

		// Placement is validated before the lock is taken.
		if (! Validator.checkLegendPlacement(placement))
			throwBadArgument();
		
		getLock();
		getLegend().setPlacement(placement);
		releaseLock();
	}


	/**
	 * true if the chart has a legend.
	 */
	public void setLegendVisible(boolean value) {
		
		getLock();
		getLegend().setVisible(value);
		releaseLock();
	}
	
	
	/**
	 * Indicates if this is a log scale.
	 */
	public void setAxisScaleLogarithmic(short type, int axisGroup, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setLogarithmic(value);
		} finally {
			releaseLock();
		}
	}
			
	
	/**
	 * The major grid format.
	 */
	public void setMajorGridFormat(short axisType, int axisGroupIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();	
		try {
			getAxis(axisType, axisGroupIndex).getMajorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The visibility of the gridlines.
	 */
	public void setMajorGridVisible(boolean value) throws XmlParseException {
		
		getLock();
		try {
			// Works on the selected axis; selection type 5 is required.
			getChartAxis().getMajorGrid().setVisible(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The visibility of the gridlines.
	 */
	public void setMajorGridVisible(short axisType, int axisGroupIndex, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxis(axisType, axisGroupIndex).getMajorGrid().setVisible(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The minor grid format.
	 */
	public void setMinorGridFormat(short axisType, int axisGroupIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();		
		try {
			getAxis(axisType, axisGroupIndex).getMinorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * The visibility of minor gridlines.
	 */
	public void setMinorGridVisible(boolean value) throws XmlParseException {
		
		getLock();
		try {
			// Works on the selected axis; selection type 5 is required.
			getChartAxis().getMinorGrid().setVisible(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The visibility of minor gridlines.
	 */
	public void setMinorGridVisible(short axisType, int axisGroupIndex, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getAxis(axisType, axisGroupIndex).getMinorGrid().setVisible(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Sets whether a stacked chart is percent stacked.
	 */
	public void setPlotPercent(boolean value) {
		
		getLock();
		getPlotArea().setPercent(value);
		releaseLock();
	}


	/**
	 * How missing data is displayed.
	 */
	public void setPlotEmptyValuesType(short displayUnitLabelDeleteShape) throws XmlParseException {
		
		// Validated before locking, as in the other range-checked setters.
		if (! Validator.checkEmptyValuesType(displayUnitLabelDeleteShape))
			throwBadArgument();
		
		getLock();
		getPlotArea().setEmptyValuesType(displayUnitLabelDeleteShape);
		releaseLock();
	}


	/**
	 * Plot area format.
	 */
	public void setPlotFormat(BookViewInfo format) throws XmlParseException {

		getLock();
		getPlotArea().setFormat(format);
		releaseLock();
	}


	/**
	 * Sets whether the chart is stacked.
	 */
	public void setPlotStacked(boolean stacked) {
		
		getLock();
		getPlotArea().setStacked(stacked);
		releaseLock();
	}


	/**
	 * True if only displaying data on the plot area.
	 */
	public void setPlotVisibleValuesOnly(boolean value) {
		
		getLock();
		// getModelSource re-acquires the lock that is already held, as in isPlotVisibleValuesOnly,
		// so the lock must be re-entrant.
		getModelSource().setPlotVisibleValuesOnly(value);
		releaseLock();
	}


	/**
	 * Explosion in percentage for all points of a series in a pie chart.
	 */
	public void setExplosion(int percent) throws XmlParseException {
		
		// The percentage is checked before locking, so a rejected value leaves the plot area
		// unchanged.
		if (! Validator.checkExplosion(percent))
			throwBadArgument();
		
		getLock();
		getPlotArea().setExplosion(percent);
		releaseLock();
	}


	/**
	 * Create series API and give it format.
	 */
	public void setSeriesFormat(int seriesIndex, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getSeries(seriesIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Sets the type of the selected series.
	 */
	public void setSeriesType(short type) throws XmlParseException {

		getLock();
		try {
			ChartSeries seriesAPI = getSelectedSeries();
			// The type check depends on the selected series, so unlike the other validated setters it
			// runs after the lock is taken. The selection must be a series (type 9).
			if (! seriesAPI.checkType(type))
				throwBadArgument();
		
			seriesAPI.setType(type);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Series type.
	 */
	public void setSeriesType(int index, short seriesType) throws XmlParseException {
		
		getLock();
		try {
			// checkType depends on the particular series, so validation runs under the lock, after the
			// lookup.
			ChartSeries seriesAPI = getSeries(index);
			if (! seriesAPI.checkType(seriesType))
				throwBadArgument();
		
			seriesAPI.setType(seriesType);
		} finally {
			releaseLock();
		}
	}
	

	/**
	 * Sets the axis group for the specified series. Sets y-axis group index.
	 */
	public void setSeriesYAxisIndex(int index, int value) throws XmlParseException {
		
		getLock();
		try {
			getSeries(index).setYAxisIndex(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Sets the angle of the first pie or doughnut slice in degrees.
	 */
	public void setStartAngle(int degrees) throws XmlParseException {
		
		// The angle is validated before the lock is taken.
		if (! Validator.checkStartAngle(degrees))
			throwBadArgument();
		
		getLock();
		getPlotArea().setStartAngle(degrees);
		releaseLock();
	}


	/**
	 * Number of categories or series between tick marks.
	 */
	public void setAxisScaleTickFrequency(short type, int axisGroup, int value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setTickFrequency(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Number of categories between axis labels.
	 */
	public void setAxisScaleTickLabelFrequency(short type, int axisGroup, int value) throws XmlParseException {
		
		getLock();
		try {
			getAxisScale(type, axisGroup).setLabelFrequency(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The scale type of the selected axis.
	 */
	public void setAxisScaleType(short value) throws XmlParseException {
		
		getLock();
		try {
			// Changes the scale type of whichever axis is selected; selection type 5 is required.
			getChartAxis().setScaleType(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The axis scale type.
	 */
	public void setAxisScaleType(short type, int axisGroup, short value) throws XmlParseException {
		
		getLock();
		try {
			getAxis(type, axisGroup).setScaleType(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The position of the axis tick-mark labels.
	 */
	public void setTickLabelPosition(short type, int axisGroup, short position) throws XmlParseException {
		
		getLock();
		try {
			getAxis(type, axisGroup).getMajorTick().setLabelPosition(position);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The equation visibility status for a trend line.
	 */
	public void setTrendLineDisplayEquation(int seriesIndex, int trend, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getTrendLine(seriesIndex, trend).setDisplayEquation(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The R squared value visibility status for a trend line.
	 */
	public void setTrendLineDisplayRSquared(int seriesIndex, int trend, boolean value) throws XmlParseException {
		
		getLock();
		try {
			getTrendLine(seriesIndex, trend).setDisplayRSquared(value);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Create trend line API and give it format.
	 */
	public void setTrendLineFormat(int seriesIndex, int trend, BookViewInfo format) throws XmlParseException {
		
		getLock();
		try {
			getTrendLine(seriesIndex, trend).setFormat(format);
		} finally {
			releaseLock();
		}
	}


	/**
	 * The period for a moving average trendline.
	 */
	public void setTrendLinePeriod(int seriesIndex,  int trend, int value) throws XmlParseException {
		
		getLock();
		try {
			getTrendLine(seriesIndex, trend).setPeriod(value);
		} finally {
			releaseLock();
		}
	}
	

	/**
	 * Trend line intercept number (if used).
	 */
	public void setTrendLineIntercept(int seriesIndex, int trend, double value, boolean set) throws XmlParseException {
		
		getLock();
		try {
			// The set flag is forwarded unchanged together with the value.
			getTrendLine(seriesIndex, trend).setIntercept(value, set, true);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * The trend line type.
	 */
	public void setTrendLineType(int seriesIndex,  int trend, short value) throws XmlParseException {
		
		getLock();
		try {
			getTrendLine(seriesIndex, trend).setType(value);
		} finally {
			releaseLock();
		}
	}
	
	
	/**
	 * Number of axes.
	 */
	public void setYAxisCount(int value) throws XmlParseException {
		
		// The count is checked before locking, so setAxesCountExtended only receives values that
		// passed checkYAxisCount.
		if (! Validator.checkYAxisCount(value))
			throwBadArgument();
		
		getLock();
		// Only reached with a count accepted by checkYAxisCount.
		getPlotArea().setAxesCountExtended(value, true);
		releaseLock();
	}


	/**
	 * Whether series colors vary.
	 */
	public void setVarySeriesColors(boolean value) {
		
		getLock();
		getPlotArea().setVaryColors(value);
		releaseLock();
	}

		
	// Selected axis; the selection type must be 5.
	private Axis getChartAxis() throws XmlParseException {
		
		SelectionInfo selectionInfo = getSelectionInfo();
		// Type 5 is the axis selection. The cast below relies on a type 5 selection holding an
		// Axis.
		if (selectionInfo.getCurSelectedType() != 5)
			throwInvalidSelection();
		
		return (Axis) selectionInfo.getSelection();
	}

	
	// Selected data label; the selection type must be 12 or 10.
	private DataLabel getSelectedDataLabel() throws XmlParseException {
		
		SelectionInfo selectionInfo = getSelectionInfo();
		short curSelectedType = selectionInfo.getCurSelectedType();
		// Both selection types, 12 and 10, are treated as holding a DataLabel for the cast below.
		if (curSelectedType != 12 && curSelectedType != 10)
			throwInvalidSelection();
		
		return (DataLabel) selectionInfo.getSelection();
	}
	
	
	// Selected data point; the selection type must be 11.
	private DataPoint getSelectedDataPoint() throws XmlParseException {
		
		SelectionInfo selectionInfo = getSelectionInfo();
		// The cast below relies on a type 11 selection holding a DataPoint.
		if (selectionInfo.getCurSelectedType() != 11)
			throwInvalidSelection();
		
		return (DataPoint)  selectionInfo.getSelection();
	}
	
	
	/**
	 * Reaches the scale through getChartAxis, so it fails with an invalid-selection error unless
	 * an axis is selected.
	 */
	private AxisScale getSelectedAxisScale() throws XmlParseException {
		
		return getChartAxis().getScale();
	}
	
	
	// Selected series; the selection type must be 9.
	private ChartSeries getSelectedSeries() throws XmlParseException {
		
		SelectionInfo selectionInfo = getSelectionInfo();
		// The cast below relies on a type 9 selection holding a ChartSeries.
		if (selectionInfo.getCurSelectedType() != 9)
			throwInvalidSelection();
		
		return (ChartSeries)  selectionInfo.getSelection();
	}

	
	/**
	 * None of the lookup helpers from here on take the lock. Every caller in this class already
	 * holds the model lock when it calls them.
	 */
	private Axis getAxis(short axisType, int axisGroupIndex) throws XmlParseException {
		
		return model.getAxisAPI(axisType, axisGroupIndex);
	}
	
	
	private ChartTitle getAxisTitle(short axisType, int axisGroupIndex) throws XmlParseException {
		
		return getAxis(axisType, axisGroupIndex).getTitle();
	}

	
	private DataLabel getSeriesDataLabel(int seriesIndex) throws XmlParseException {
		
		return getSeries(seriesIndex).getDataLabel();
	}
	
	
	private DataLabel getDataPointLabel(int seriesIndex, int pointIndex) throws XmlParseException {
		
		return getDataPoint(seriesIndex, pointIndex).getDataLabel();
	}

	
	private DataPoint getDataPoint(int seriesIndex, int pointIndex) throws XmlParseException {
		
		return model.getDataPointAPI(seriesIndex, pointIndex);
	}
	
	
	private Legend getLegend() {
		
		return model.getLegendAPI();
	}
	
	
	private PlotArea getPlotArea() {
		
		return model.getPlotAPI();
	}
	
	
	private AxisScale getAxisScale(short type, int axisGroup) throws XmlParseException {
		
		return getAxis(type, axisGroup).getScale();
	}


	/**
	 * Goes through getChartView, so a view exists even when no host was supplied.
	 */
	private SelectionInfo getSelectionInfo() {
		
		return getChartView().getSelectionInfo();
	}
	
	
	private ChartSeries getSeries(int seriesIndex) throws XmlParseException {
		
		return model.getSeriesAPI(seriesIndex);
	}
	
	
	private ChartTitle getChartTitle() {
		
		return model.getTitleAPI();
	}
	

	private TrendLine getTrendLine(int seriesIndex, int trendIndex) throws XmlParseException {
		
		return model.getTrendLineAPI(seriesIndex, trendIndex);
	}
	
	
	/**
	 * All argument rejections in this class go through this single method.
	 */
	private static void throwBadArgument() throws ErrorCode{
		
		ErrorThrower.throwBadArgument();
	}

	
	/**
	 * All selection-kind mismatches in this class go through this single method.
	 */
	private static void throwInvalidSelection() throws XmlParseException {
		
		ErrorThrower.throwInvalidSelection();
	}
}
