package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.ObjectList;
import app.collation.SortOptions;
import app.collation.TextBuffer;
import app.collation.Visitor;
import app.collation.XmlParseException;

import static app.collation.ErrorThrower.throwBadArgument;
import static app.collation.ErrorThrower.throwGeneralException;

//A Java class to represent data series in chart
public class ChartSeries extends AbstractFilterRecord
{
	private int index;				//series index, determines data series and format to use
	private CellValue seriesName;
	private ObjectList dataPoints;		//collection of data points
	private PlotGroup plotGroup;				//reference to plot group

	public BackDrop m_backDrop;			//chart variation line/fill format
	public DataLabel m_dataLabel;		//data labels
	public Marker m_marker;				//scatter and line series markers
	DataValidation dataCache;			//cached plot values of series
	public LegendItem m_legendItem;		//series legend

	public boolean m_bBubble3D = false; //whether to use 3D bubble effect
	private ObjectList trendLines;		//collection of TrendLine objects
	public boolean m_bBarAsLine;		//column/bar series drawn as line
	public boolean m_bSmoothedLine;		//whether to use smoothed lines
	private ObjectList errorBars;		//error bars, one per direction (4)
	public boolean m_bVisible = true;

	public int m_iNumSides;				//number of sides of bar/column, default 4
	public int m_iTopRatio;				//pyramid/conical bar/column, top and bottom, default 100

	ChartSeries(ChartImpl chart, int i)
	{
		dataCache = new DataValidation(this);
		index = i;
		m_marker = new Marker(this);
		m_backDrop = new BackDrop(chart);
		m_dataLabel = new DataLabel(this);

		dataPoints = new ObjectList(DataPoint.class);
		trendLines = new ObjectList(TrendLine.class);

		errorBars = new ObjectList(ErrorBar.class);
		// Slots 0..3 hold error bars typed 1..4; getErrorBarsImplFromType subtracts one, so type 3
		// maps to slot 2. The list is never resized afterwards, so loops elsewhere assume exactly
		// four slots.
		errorBars.setSize(4, true);
		for (int j = 0; j < 4; j++)
			errorBars.setObject(j, new ErrorBar(this, (short)(j+1)));

		m_legendItem = new LegendItem(this);
	}

	//Copy constructor using CopyContext
	protected ChartSeries(ChartSeries ser, CopyContext si)
	{
		super(ser, si);
		// A fresh cache bound to this copy, so the source and the copy never share one.
		dataCache = new DataValidation(this);
	}

	/*CopyTarget interface functions**/

	//Returns a new instance copied from original data
	@Override
	protected ContextInstance sharedNewInstance(CopyContext si)
	{
		return new ChartSeries(this, si);
	}

	//Copies data one by one from source using si context
	@Override
	protected void sharedCopy(CopyTarget target, CopyContext si)
	{
		ChartSeries src = (ChartSeries)target;
		dataPoints = (ObjectList)ChartUtils.clone(src.dataPoints, si);
		trendLines = (ObjectList)ChartUtils.clone(src.trendLines, si);
		errorBars = (ObjectList)ChartUtils.clone(src.errorBars, si);
		m_dataLabel = (DataLabel)ChartUtils.clone(src.m_dataLabel, si);
		m_backDrop = (BackDrop)ChartUtils.clone(src.m_backDrop, si);
		m_marker = (Marker)ChartUtils.clone(src.m_marker, si);
		m_legendItem = (LegendItem)ChartUtils.clone(src.m_legendItem, si);
		m_iTopRatio = src.m_iTopRatio;
		m_iNumSides = src.m_iNumSides;
		index = src.index;
		m_bBarAsLine = src.m_bBarAsLine;
		m_bSmoothedLine = src.m_bSmoothedLine;
		super.sharedCopy(target, si);
		// The plot group is looked up through getDstCopy rather than cloned, unlike the owned
		// children above. It is resolved after super.sharedCopy has run.
		plotGroup = (PlotGroup)ChartUtils.getDstCopy(src.plotGroup, si);

		// Cached values describe the source series, so the copy's cache is cleared rather than
		// carried over.
		updateDataCache(false);
	}

	//Compares series by index or by display order
	@Override
	public int compare(CopyTarget target, SortOptions opt)
	{
		ChartSeries ser = (ChartSeries)target;
		int iSer1, iSer2;
		if ((opt != null) && ((SeriesSortOptions)opt).isSortSeriesByIndex())
		{
			iSer1 = index;
			iSer2 = ser.index;
		}
		else
		{
			iSer1 = getDisplayOrder();
			iSer2 = ser.getDisplayOrder();
		}
		// Equal keys yield 1, so this never returns 0. Callers relying on ties must not expect
		// equality.
		return (iSer1 >= iSer2)? 1 : -1;
	}

	/*Chart interface functions*/

	//Adds trend line to series, returns index of new trend line
	//Checks if the type can have trend lines, returns -1 if cannot
	public int addTrendLine() throws XmlParseException
	{
		// Returns -1 when the plot group does not use trend lines. Throws once 255 already exist,
		// so this path never exceeds 255.
		if (!getPlotGroupImpl().usesTrendLines())
			return -1;
		if (getTrendLineCount() >= 255)
			throwGeneralException();
		return addTrendLineNoCheck();
	}

	//Adds new trend line to end of series
	public int addTrendLineNoCheck()
	{
		TrendLine trendLine = createTrendLineImpl();
		trendLines.add(trendLine);
		trendLines.shrink();

		// Scales are updated after the list changes, since trend line values take part in the axis
		// limits.
		updateScales();
		checkType();
		refreshLayout(true);
		return getTrendLineCount() - 1;
	}

	//Returns whether given type is valid for combination chart
	public boolean checkType(short rtype)
	{
		return getChart().isCombination()
				&& ChartUtils.checkValidCombinationType(rtype);
	}

	//Creates data point at index, sets position to index
	public DataPoint createDataPointImpl(int index)
	{
		DataPoint pt = new DataPoint(this, index);
		pt.initialize();
		return pt;
	}

	//Creates default trend line
	public TrendLine createTrendLineImpl()
	{
		TrendLine retval = new TrendLine(this);
		retval.reset();
		return retval;
	}

	//Returns total of series' absolute value
	public double getAbsoluteYValueTotal(boolean bError)
	{
		return dataCache.getAbsoluteTotal(bError);
	}

	//Returns series' axis index
	public int getAxesIndex()
	{
		return getAxes().getIndex();
	}

	//Returns default line width
	public int getAutoLineWidth()
	{
		return 15;
	}

	//Returns automatic palette index of series
	public int getAutoPaletteIndex()
	{
		return ChartUtils.getSeriesAutoPaletteIndex(
				getIndex(), usesLineDisplay());
	}

	//Returns series' background variation
	public BackDrop getBackDrop()
	{
		return m_backDrop;
	}

	//Returns whether series is drawn as cylinder
	//	(non-default number of sides on 3D column/bar)
	public boolean isCylinder()
	{
		return !isDefaultNumSides()
				&& getPlotGroupImpl().isColumnOrBar()
				&& getPlotGroupImpl().do3Dimensional();
	}

	//Returns series' data label variation
	public DataLabel getDataLabel()
	{
		return m_dataLabel;
	}

	//Returns series' dataPoints collection
	public ObjectList getDataPointArray()
	{
		return dataPoints;
	}

	//Returns data point in position, grows collection
	//	if ordinal is not below DataPointCount
	public DataPoint getDataPoint(int ordinal)
	{
		return getDataPointImpl(ordinal);
	}

	//Returns data point in position, grows collection
	//	if ordinal is not below DataPointCount
	public DataPoint getDataPointImpl(int ordinal)
	{
		// Reading past the end grows the collection and creates default points for every missing
		// ordinal. Calling this with a large ordinal allocates that many points.
		if (ordinal >= getDataPointCount())
			setDataPointCount(ordinal+1);
		return (DataPoint)dataPoints.getObject(ordinal);
	}

	//Checks whether series has data point in given ordinal
	public boolean hasDataPoint(int iOrdinal)
	{
		return iOrdinal >= 0 && iOrdinal < getDataPointCount();
	}

	//Returns number of data points in array
	public int getDataPointCount()
	{
		return dataPoints.getSize();
	}

	//Returns default palette index, depends on whether series uses line display
	public int getDefaultFillColorPaletteIndex()
	{
		// Line-display series use fill palette 1 and the automatic pen color. Other series use the
		// automatic fill and pen palette 0.
		return usesLineDisplay() ? 1 : getAutoPaletteIndex();
	}

	//Returns default palette index, depends on whether series uses line display
	public int getDefaultPenColorPaletteIndex()
	{
		return usesLineDisplay() ? getAutoPaletteIndex() : 0;
	}

	//Returns series' error bar variations
	public ObjectList getErrorBarsArray()
	{
		return errorBars;
	}

	//Returns ErrorBar in direction type
	public ErrorBar getErrorBarsFromType(short rtype)
			throws XmlParseException
	{
		if (!ChartUtils.checkErrorBarType(rtype)) throwBadArgument();
		return getErrorBarsImplFromType(rtype);
	}

	//Returns ErrorBar in direction type
	public ErrorBar getErrorBarsImpl(int direction)
	{
		return (ErrorBar)errorBars.getObject(direction);
	}

	//Returns ErrorBar in direction type
	public ErrorBar getErrorBarsImplFromType(short rtype)
	{
		return getErrorBarsImpl(rtype - 1);
	}

	//Returns smallest font height reduction of data labels
	public int getDataLabelFontHeightMinReduce()
	{
		int retval = 0;
		int dataPointCount = getDataPointCount();
		if (dataPointCount > 0)
		{
			// With no points the result is 0. Otherwise it is the smallest reduction among points
			// that have a label, falling back to the series label when no point has one.
			retval = Integer.MAX_VALUE;
			for (int i = 0; i < dataPointCount; ++i)
			{
				DataPoint pt = getDataPointImpl(i);
				DataLabel dl = pt.m_dataLabel;
				if (dl.hasLabel())
					retval = Math.min(retval, 
							dl.getLabelImpl().getFontHeightMinReduce());
			}
			if (retval == Integer.MAX_VALUE)
				retval = m_dataLabel.getLabelImpl().getFontHeightMinReduce();
		}
		return retval;
	}

	//Collects format changes from chart into a new format object
	public BookViewInfo getFormat() throws XmlParseException
	{
		BookViewInfo rangeFormat = new BookViewInfo(getChart());
		collectLabelStyles(rangeFormat);

		int fillPalette = getDefaultFillColorPaletteIndex();
		m_backDrop.applyFormat(rangeFormat, fillPalette,
				9, getDefaultPenColorPaletteIndex(),
				getAutoLineWidth());

		m_marker.applyFormat(rangeFormat, getIndex());
		return rangeFormat;
	}

	//Returns the series' ordinal
	public int getIndex()
	{
		return index;
	}

	//Returns the series' legend title
	public String getName()
	{
		return valueToBuffer(getChart().getName()).toString();
	}

	//Returns number of sides of bar/column series
	public int getNumSides()
	{
		return m_iNumSides;
	}

	//Returns display order of series in plot
	public int getDisplayOrder()
	{
		return getPlot().getSeriesArray().find(this);
	}

	//Returns series' plot group
	public PlotGroup getPlotGroup()
	{
		return getPlotGroupImpl();
	}

	//Returns series' plot group
	public PlotGroup getPlotGroupImpl()
	{
		return plotGroup;
	}

	//Returns corresponding index in view
	public int getPlottablePlotGroupIndex()
	{
		// Starts from the position in the plot group and subtracts each hidden series before it.
		// For example, position 4 with two hidden earlier series gives 2.
		int iEnd = getPlotGroupIndex();
		int retval = iEnd;
		for (int i = 0; i < iEnd; ++i)
		{
			if (!getPlotGroupImpl().getSeriesImpl(i).m_bVisible)
				retval--;
		}
		return retval;
	}

	//Returns series' position in plot group
	public int getPlotGroupIndex()
	{
		return getPlotGroupImpl().getSeriesArray().find(this);
	}

	//Returns chart series' type
	public short getType()
	{
		return getPlotGroupImpl().getType();
	}

	//Returns trend line data points from series
	public ObjectList getTrendLineDataPoints()
	{
		return collectDataPoints(true, true);
	}

	//Returns plottable data points, filtered by secondary value flag
	public ObjectList getPlottableDataPoints(boolean bSecond)
	{
		return collectDataPoints(bSecond, false);
	}

	//Returns series' plottable or trend line points,
	//	without secondary values if flag set, else only secondary values
	private ObjectList collectDataPoints(boolean bSecond, boolean bUseTrend)
	{
		ObjectList retval = getChart().createObjectList();
		int dpCount = getDataPointCount();
		retval.preAllocate(dpCount);

		for (int i = 0; i < dpCount; ++i)
		{
			DataPoint pt = getDataPointImpl(i);
			if (bUseTrend ? pt.useForTrendLine() : pt.isPlottable())
			{
				boolean bPtSecond = pt.doSecondaryValue();
				// bSecond true keeps only points without a secondary value; false keeps only
				// secondary ones. Trend-line collection always passes true.
				if (bSecond ? !bPtSecond : bPtSecond)
					retval.add(pt);
			}
		}

		// Points stay in ordinal order unless the chart uses scale types and the X axis is a time
		// or value scale. In that case they are sorted.
		if (getChart().usesScaleType())
		{
			XAxis xAxis = getXAxis();
			if (xAxis.isTimeScale() || xAxis.isValueScale())
				retval.sort();
		}
		return retval;
	}

	//Returns series' error bars in view
	public ObjectList getPlottableErrorBars()
	{
		ObjectList retval = getChart().createErrorBarList();
		// Starts empty, so only visible bars among the four slots are added, in slot order.
		retval.setSize(0, false);
		for (int i = 0; i < 4; ++i)
		{
			ErrorBar errorBar = getErrorBarsImpl(i);
			if (errorBar.isVisible())
				retval.add(errorBar);
		}
		return retval;
	}

	//Returns series' plot values
	public PlotValues getPlotValues()
	{
		return getPlotValues(true);
	}

	//Returns series' plot values from data cache
	public PlotValues getPlotValues(boolean bSecondY)
	{
		return dataCache.getValues(bSecondY);
	}

	//Returns top/bottom ratio of pyramid/conical bar/column
	public int getTopRatio()
	{
		return m_iTopRatio;
	}

	//Returns series' trend lines
	public ObjectList getTrendLineArray()
	{
		return trendLines;
	}

	//Returns series' trend lines
	public TrendLine getTrendLine(int index)
	{
		return getTrendLineImpl(index);
	}

	//Returns series' trend lines
	public TrendLine getTrendLineImpl(int index)
	{
		if (index >= getTrendLineCount())
			setTrendLineCount(index + 1);
		return (TrendLine)trendLines.getObject(index);
	}

	//Returns number of trend lines used
	public int getTrendLineCount()
	{
		return trendLines.getSize();
	}

	//Returns index of series' Y axis
	public int getYAxisIndex()
	{
		return getAxesIndex();
	}

	//Returns whether bar/column series (or combination) should use plot line
	public boolean isBarAsLine()
	{
		return m_bBarAsLine;
	}

	//Returns whether smoothed lines are used on line series
	public boolean isSmoothedLine()
	{
		return m_bSmoothedLine;
	}

	//Checks whether general series properties are default
	public boolean isDefaultFormat()
	{
		return isDefaultBackDrop()
				&& isDefaultMarker()
				&& isDefaultDataLabel()
				&& !m_bBarAsLine
				&& !m_bSmoothedLine
				&& ((!getPlotGroupImpl().do3Dimensional())
					|| (isDefaultNumSides() && isDefaultTopRatio()))
				&& (getChart().usesAxes() || isDefaultExplosion());
	}

	//Checks whether background variation is default
	public final boolean isDefaultBackDrop()
	{
		return m_backDrop.isDefaultBackDropFormat(false);
	}

	//Checks whether data label variation is default
	public final boolean isDefaultDataLabel()
	{
		return m_dataLabel.getStyleImpl().m_sType == 0;
	}

	//Checks whether marker variation is default
	public final boolean isDefaultMarker()
	{
		return m_marker.isDefaultFormat(index);
	}

	//Checks whether number of sides is default (4)
	public final boolean isDefaultNumSides()
	{
		return m_iNumSides == 4;
	}

	public boolean isDefaultExplosion()
	{
		return getPlot().m_iExplosion == 0;
	}

	//Checks whether top/bottom ratio is default (100)
	public final boolean isDefaultTopRatio()
	{
		return m_iTopRatio == 100;
	}

	//Returns whether negative data points are drawn inverted
	public boolean isInvertNegative()
	{
		return m_backDrop.m_fill.isInvertNegative();
	}

	//Returns true if series has trend lines
	public boolean isTrendLines()
	{
		return trendLines.getSize() > 0;
	}

	//Writes legend name into buffer
	public TextBuffer getLegendBuffer(TextBuffer buf)
	{
		return valueToBuffer(buf);
	}

	//Converts to a formatted buffer representation
	public TextBuffer valueToBuffer(TextBuffer buf)
	{
		return getChart().formatValue(seriesName, null, buf);
	}

	//Removes given trend from series
	public void removeTrendLineNoCheck(int ordinal)
	{
		trendLines.delete(ordinal, 1);
		trendLines.shrink();

		getChart().refreshChartLegend();

		updateScales();
		checkType();
		refreshLayout(true);
	}

	//Sets smoothed lines
	public void setSmoothedLine(boolean bVal)
	{
		if (m_bSmoothedLine != bVal)
		{
			m_bSmoothedLine = bVal;
			addSeriesToPlotGroup(false);
		}
	}

	//Sets number of data points in internal collection
	public void setDataPointCount(int count)
	{
		// Growing creates a point for each new ordinal from the old count up to count-1, each
		// positioned at its own ordinal. Shrinking drops the tail.
		int iCount = getDataPointCount();
		if (iCount != count)
		{
			dataPoints.setSize(count, true);
			for (int i = iCount; i < count; ++i)
				dataPoints.setObject(i, createDataPointImpl(i));
		}
	}

	//Sets display order of series in plot
	public void setDisplayOrder(int displayOrder) throws XmlParseException
	{
		PlotArea plot = getPlot();
		// Valid range is 0 to series count minus 1.
		if ((displayOrder < 0) || (displayOrder >= plot.getSeriesCount()))
			throwBadArgument();

		// The series is removed, a slot is inserted at the target, and the series is placed there.
		// The plot group's array is then re-sorted, since compare ranks by display order unless
		// the options request index order.
		if (getDisplayOrder() != displayOrder)
		{
			ObjectList seriesArray = plot.getSeriesArray();
			seriesArray.remove(this);
			seriesArray.insert(displayOrder, 1);
			seriesArray.setObject(displayOrder, this);
			seriesArray.shrink();

			PlotGroup pg = getPlotGroupImpl();
			pg.getSeriesArray().sort();
			pg.refreshSeriesOrder(false);
			checkType();
			refreshLayout(true);
		}
	}

	//Applies format to series
	public void setFormat(BookViewInfo format) throws XmlParseException
	{
		// Values are converted to indexes before any part of the format is applied.
		format.values2Indexes();

		applyFillFormat(format);
		applyMarkerFormat(format);
		applyDataLabelFormat(format);

		refreshPlot();
		refreshLayout(true);
	}

	//Sets series' ordinal
	public void setIndex(int val)
	{
		index = val;
	}

	//Sets whether negative data points are inverted
	public void setInvertNegative(boolean bVal)
	{
		m_backDrop.m_fill.setInvertNegative(bVal);
		addSeriesToPlotGroup(false);
	}

	//Sets number of sides of bar/column
	public void setNumSides(int iSides)
	{
		if (m_iNumSides != iSides)
		{
			m_iNumSides = iSides;
			addSeriesToPlotGroup(true);
		}
	}

	//Sets number of trend lines used
	public void setTrendLineCount(int count)
	{
		// Same growth rule as setDataPointCount: new slots get default trend lines, and shrinking
		// drops the tail.
		int iCount = getTrendLineCount();
		if (iCount != count)
		{
			trendLines.setSize(count, true);
			for (int i = iCount; i < count; ++i)
				trendLines.setObject(i, createTrendLineImpl());
		}
	}

	//Changes series to given chart type if valid
	public void setType(short rtype)
	{
		if (changeType(rtype, true))
		{
			checkType();
			getAxes().refreshScale();
			refreshLayout(true);
		}
	}

	//Sets top/bottom ratio of pyramid/conical bar/column
	public void setTopRatio(int iRatio)
	{
		if (m_iTopRatio != iRatio)
		{
			m_iTopRatio = iRatio;
			addSeriesToPlotGroup(true);
		}
	}

	//Sets index of series' Y axis
	public void setYAxisIndex(int index) throws XmlParseException
	{
		if (!ChartUtils.checkSeriesYAxisIndex(index))
			throwBadArgument();

		// Nothing happens unless the index changes and the chart uses multiple axes.
		if ((getYAxisIndex() != index) && getChart().usesMultipleAxes())
		{
			// Y axes grow to cover the index first. For example, index 2 with one Y axis sets the
			// count to 3.
			if (index >= getPlot().getYAxisCount())
				getPlot().setAxesCountExtended(index + 1, false);

			setAxesIndex(index, true);
			checkType();

			getPlot().refreshAxes();
			refreshLayout(true);
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	//Returns whether series uses line display, (line, radarline, scatterlines)
	public boolean usesLineDisplay()
	{
		return getPlotGroupImpl().usesLineDisplay();
	}

	//Returns trend lines limits used in scale checks
	public double getTrendLineLimit(boolean bMin, boolean bAxis2)
	{
		double retval = ChartUtils.initLimit(bMin);

		int iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
		{
			TrendLine trendLine = getTrendLineImpl(i);
			// Each trend line is sampled with argument 20. A trend line with no plot values is
			// skipped.
			PlotValues values = trendLine.getPlotValues(20);
			if (values != null)
			{
				int iValueCount = values.getValueCount();
				for (int j = 0; j < iValueCount; ++j)
				{
					PlotValue plotValue = values.getValue(j);

					// bAxis2 selects Y values; otherwise X values are used.
					double value = bAxis2 ? plotValue.getYValue() :
							plotValue.getXValue();
					retval = bMin ? Math.min(value, retval)
							: Math.max(value, retval);
				}
			}
		}

		return retval;
	}

	public double getErrorBarsLimit(boolean bMin, boolean bAxis2)
	{
		double retval = ChartUtils.initLimit(bMin);

		ObjectList errorBars = getPlottableErrorBars();
		int iCount = errorBars.getSize();
		for (int i = 0; i < iCount; ++i)
		{
			ErrorBar errorBar = (ErrorBar)errorBars.getObject(i);

			// Only the bar whose m_sType equals the code chosen by bMin and bAxis2 contributes. If
			// no bar matches, the value from initLimit is returned unchanged.
			byte type;
			if (bMin)
				type = (byte)(bAxis2 ? 4 : 2);
			else
				type = (byte)(bAxis2 ? 3 : 1);

			if (type == errorBar.m_sType)
			{
				PlotValues values = errorBar.getPlotValues();
				int iValueCount = values.getValueCount();
				for (int j = 0; j < iValueCount; ++j)
				{
					PlotValue plotValue = values.getValue(j);
					double value = plotValue.getExtraValue();
					retval = bMin ? Math.min(value, retval)
							: Math.max(value, retval);
				}
			}
		}

		return retval;
	}

	void addLegendItem(Legend legend)
	{
		legend.addItem(m_legendItem);
	}

	void addTrendLineLegendItems(Legend legend)
	{
		int iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
		{
			TrendLine trendLine = getTrendLineImpl(i);
			legend.addItem(trendLine.m_legendItem);
		}
	}

	void addDataPointLegendItems(Legend legend)
	{
		int iCount = getPointCountForPlot();
		for (int i = 0; i < iCount; ++i)
		{
			DataPoint pt = getDataPointImpl(i);
			legend.addItem(pt.m_legendItem);
		}
	}

	//Invokes callback for visitors on series
	void acceptVisitor(Visitor v)
	{
		m_dataLabel.accept(v);
		m_legendItem.accept(v);

		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
		{
			DataPoint pt = getDataPointImpl(i);
			pt.accept(v);
		}

		iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
		{
			TrendLine trendLine = getTrendLineImpl(i);
			trendLine.accept(v);
		}
	}

	//Forces children to invalidate
	void invalidateChildren()
	{
		m_dataLabel.invalidate();
		m_legendItem.invalidate();

		//Recursive calls on children
		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
		{
			DataPoint pt = getDataPointImpl(i);
			pt.invalidate();
		}

		iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
		{
			TrendLine trendLine = getTrendLineImpl(i);
			trendLine.invalidate();
		}
	}

	//Invalidates error bars in X direction if flag set,
	//	else in Y direction
	void updateErrorBars(boolean bAxis2)
	{
		for (int i = 0; i < 4; ++i)
		{
			ErrorBar errorBar = getErrorBarsImpl(i);
			if (bAxis2)
			{
				if (errorBar.isXDirection())
					errorBar.invalidate();
			}
			else if (errorBar.isYDirection())
				errorBar.invalidate();
		}
	}

	void clearTrendLines()
	{
		if (isTrendLines())
		{
			trendLines.clear();
			getChart().refreshChartLegend();
		}
	}

	int getPointCountForPlot()
	{
		// Returns the source point count for bop-pop groups, which carry one extra point.
		int retval = getDataPointCount();
		if (getPlotGroupImpl().isBopPop())
			retval--;
		return retval;
	}

	final AxesGroup getAxes()
	{
		return getPlotGroupImpl().getAxes();
	}

	final ChartImpl getChart()
	{
		// The chart is reached only through the backdrop, so m_backDrop must be set before any
		// chart-dependent call.
		return m_backDrop.chart;
	}

	final PaletteHolder getDataSource()
	{
		return getChart().getDataSource();
	}

	
	DataPoint getFirstDataPoint()
	{
		return getDataPointImpl(0);
	}

	DataPoint getLastDataPoint()
	{
		return getDataPointImpl(getDataPointCount()-1);
	}

	final Legend getLegend()
	{
		 return getChart().m_legend;
	}

	final PlotArea getPlot()
	{
		 return getChart().m_plot;
	}

	XAxis getXAxis()
	{
		return getAxes().getXAxisImpl();
	}

	YAxis getYAxis()
	{
		return getAxes().getYAxisImpl();
	}

	boolean hasPlotGroup()
	{
		return (plotGroup != null);
	}

	//Resets series properties to defaults
	void resetToDefaults()
	{
		// The defaults set here, 100 and 4, are the values isDefaultTopRatio and isDefaultNumSides
		// test for.
		updateDataCache(false);
		m_iTopRatio = 100;
		m_iNumSides = 4;
		m_bBarAsLine = false;
		m_bSmoothedLine = false;

		trendLines.setSize(0, true);

		for (int i = 0; i < 4; ++i)
			getErrorBarsImpl(i).reset();

		m_marker.resetFormat(index);
		m_backDrop.init(false);
		m_dataLabel.init();
		m_legendItem.reset();
	}

	void refreshLegendItems()
	{
		m_legendItem.reset();

		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
		{
			DataPoint pt = getDataPointImpl(i);
			pt.m_legendItem.reset();
		}

		iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
		{
			TrendLine trendLine = getTrendLineImpl(i);
			trendLine.m_legendItem.reset();
		}
	}

/*package functions*/

	void addSeriesToPlotGroup(boolean bData)
	{
		addTrendLineNoCheck(48, bData);
	}

	void refreshLayout(boolean bApplyTrends)
	{
		addTrendLineNoCheck(1536, bApplyTrends);
	}

	/**
	 * bRecurse ORs 0x800 into the mask before it is passed with this series' index. For example,
	 * addSeriesToPlotGroup(true) sends 48 | 0x800 = 2096.
	 */
	void addTrendLineNoCheck(int iMask, boolean bRecurse)
	{
		if (bRecurse)
			iMask |= 0x800;
		getChart().updateSeriesFlags(iMask, index);
	}

	void updateDataCache(boolean bVal)
	{
		if (bVal)
			dataCache.rebuild();
		else
			dataCache.clear();
	}

	void collectLabelStyles(BookViewInfo rangeFormat)
	{
		try
		{
			int dataPointCount = getDataPointCount();
			int iStyle = 0;
			// Walks points from last to first. The series-level style is appended whenever there
			// are no points or at least one point lacks its own style. For example, 3 points with
			// 2 styled give 2 point styles plus the series style.
			for (int i = dataPointCount; i-- > 0; )
			{
				DataLabel dl = getDataPointImpl(i).m_dataLabel;
				if (dl.hasStyle())
				{
					rangeFormat.labelStyles.add(dl.getStyleImpl());
					++iStyle;
				}
			}
			if ((dataPointCount == 0) || (iStyle != dataPointCount))
				rangeFormat.labelStyles.add(m_dataLabel.getStyleImpl());
		}
		catch (ErrorCode ec) {}
	}

	//Removes series from its plot group
	boolean removeFromPlotGroup()
	{
		return getPlotGroupImpl().removeSeries(this);
	}

	void applyFillFormat(BookViewInfo rangeFormat)
	{
		if (rangeFormat.fill().isDefined()
			|| rangeFormat.line().isDefined())
		{
			// The series-level format is applied first, then per-point overrides are cleared so
			// every point shows the new series format.
			m_backDrop.applyFillFormat(rangeFormat);

			int pointCount = getDataPointCount();
			for (int i = pointCount; i-- > 0; )
			{
				DataPoint pt = getDataPointImpl(i);
				pt.clearBackDrop();
			}
		}
	}

	void applyMarkerFormat(BookViewInfo rangeFormat)
	{
		if (rangeFormat.marker().isDefined())
		{
			m_marker.applyFormat(rangeFormat);

			int pointCount = getDataPointCount();
			for (int i = pointCount; i-- > 0; )
			{
				DataPoint pt = getDataPointImpl(i);
				pt.clearMarker();
			}
		}
	}

	void applyDataLabelFormat(BookViewInfo rangeFormat)
	{
		if (rangeFormat.dataLabel().isDefined())
		{
			m_dataLabel.applyFormat(rangeFormat);

			int pointCount = getDataPointCount();
			for (int i = pointCount; i-- > 0; )
			{
				DataPoint pt = getDataPointImpl(i);
				pt.m_dataLabel.clearStyle();
			}
		}
	}

	void applyFontFormat(BookViewInfo rangeFormat)
	{
		if (rangeFormat.font().isDefined())
		{
			m_legendItem.applyFont(rangeFormat, true);

			int iCount = getDataPointCount();
			for (int i = 0; i < iCount; ++i)
				getDataPointImpl(i).m_legendItem.applyFont(rangeFormat, true);

			iCount = getTrendLineCount();
			for (int i = 0; i < iCount; ++i)
				getTrendLineImpl(i).m_legendItem.applyFont(rangeFormat, true);
		}
	}

	void setPlotGroup(PlotGroup val)
	{
		plotGroup = val;
	}

	void updateFormatting()
	{
		m_dataLabel.updateFormatting();
		m_legendItem.updateFormatting();

		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
			getDataPointImpl(i).updateFormatting();

		iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
			getTrendLineImpl(i).updateFormatting();
	}

	void finishFormatting()
	{
		m_dataLabel.finishFormatting();
		m_legendItem.finishFormatting();

		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
			getDataPointImpl(i).finishFormatting();

		iCount = getTrendLineCount();
		for (int i = 0; i < iCount; ++i)
			getTrendLineImpl(i).finishFormatting();
	}

	boolean setAxesIndex(int iAxesSet, boolean refreshType)
	{
		if (getAxesIndex() != iAxesSet)
		{
			addToAxes(iAxesSet, getType(), refreshType);
			return true;
		}
		return false;
	}

	//Moves series to given chart type if valid and different
	boolean changeType(short rtype, boolean refreshType)
	{
		// Only combination charts accept a type change, and only to a valid type different from
		// the current one.
		if (checkType(rtype) && (getType() != rtype))
		{
			addToAxes(getAxesIndex(), rtype, refreshType);
			return true;
		}
		return false;
	}

	//Moves series to axes pair with given type
	void addToAxes(int iAxesSet, short rtype, boolean refreshType)
	{
		// Removal comes before adding, so the series is never held by two plot groups at once.
		removeFromPlotGroup();
		getPlot().getAxesImpl(iAxesSet).addSeriesToPlotGroup(this, rtype);
		if (refreshType) 
			getPlot().refreshAxesLayout();
	}

	void applyTypeChange(short rtypeOld, short rtypeNew, boolean bRefreshData)
	{
		m_dataLabel.applyTypeChange(rtypeOld, rtypeNew, bRefreshData);
		int iCount = getDataPointCount();
		for (int i = 0; i < iCount; ++i)
			getDataPointImpl(i).applyTypeChange(
				rtypeOld, rtypeNew, bRefreshData);
	}

	//Refresh axis scale values
	void updateScales()
	{
		// Without a plot group there are no axes to update, so this is a no-op.
		if (plotGroup != null)
		{
			getYAxis().m_scale.updateData();
			getXAxis().m_scale.updateData();
		}
	}

	void loadFromDataSource()
	{
		// The cache is cleared before reloading, so stale values are never read during the reload.
		updateDataCache(false);

		PaletteHolder pContainer = getDataSource();
		PlotGroup pg = getPlotGroupImpl();
		seriesName = pContainer.getSeriesNameValue(index);

		m_bVisible = pContainer.isDataSeriesVisible(index);
		int seriesCount = pContainer.getDataPointCount(index);
		// A bop-pop plot group needs one data point beyond the source count. getPointCountForPlot
		// subtracts it again, so legends and plots see only the source points.
		boolean bNeedBopPop = pg.isBopPop();
		setDataPointCount(bNeedBopPop ? seriesCount + 1 : seriesCount);

		boolean bAxis1 = pg.isDirectionVisible(false);
		boolean bAxis2 = pg.isDirectionVisible(true);
		// Only the source points get axis flags. The extra bop-pop point at index seriesCount is
		// skipped.
		for (int i = seriesCount; i-- > 0; )
			getDataPointImpl(i).updateAxesFlags(bAxis1, bAxis2);

		if (bNeedBopPop)
		{
			// Counts the visible series ahead of this one in the plot. The group's bop-pop state
			// is reset only when no visible series precedes it.
			int yValueAxis1 = checkSeriesYAxisIndex();
			if (yValueAxis1 == 0)
				pg.m_boppop.reset();
		}
		for (int i = getTrendLineCount(); i-- > 0; )
			getTrendLineImpl(i).loadFromDataSource();

		for (int i = 0; i < 4; ++i)
			getErrorBarsImpl(i).loadFromDataSource();
	}

	private int checkSeriesYAxisIndex()
	{
		// For example, plot position 3 with one hidden series among 0..2 gives 2.
		int index = getPlot().getSeriesArray().find(this);
		int retval = index;
		PaletteHolder pc = getDataSource();
		for (int i = 0; i < index; ++i)
		{
			if (!pc.isDataSeriesVisible(i))
				retval--;
		}
		return retval;
	}

	ObjectList getPlottableSeriesArray()
	{
		// The list holds the visible series that precede this one in the plot group, in order.
		int iCount = getPlottablePlotGroupIndex();
		ObjectList series = getChart().createPlottableSeriesList();
		series.setSize(iCount, false);

		for (int i = 0; i < iCount; ++i)
		{
			PlotGroup pg = getPlotGroupImpl();
			ChartSeries s = pg.getPlottableSeriesImpl(i);
			series.setObject(i, s);
		}
		return series;
	}

	void checkType()
	{
		getPlot().refreshSeries();
	}

	void refreshPlot()
	{
		getPlot().refreshPlotLayout();
	}

	void resetDataPoints()
	{
		for (int i = getDataPointCount(); i-- > 0; )
			getDataPointImpl(i).resetDataPoint();
	}

	public int getExplosion()
	{
		return getPlot().m_iExplosion;
	}

	public boolean isPyramid()
	{
		return !isDefaultTopRatio()
		&& getPlotGroupImpl().isColumnOrBar()
		&& getPlotGroupImpl().do3Dimensional();

	}

	public TrendLine addTrendline()
	{
		// Appends one default trend line through the growth path in getTrendLineImpl. No type
		// check or refresh is performed.
		return getTrendLineImpl(getTrendLineCount());
	}

	public void setExplosion(int val)
	{
		getPlot().m_iExplosion = val;
	}

	public DataPoint createDataPoint(int index)
	{
		return getDataPointImpl(index);
		
	}
	
	//Returns ErrorBar in direction rtype
	public ErrorBar getErrorBar(int type)
	{
		return getErrorBarsImplFromType((short) type);
	}

	public DataLabel createDataLabel(int index)
	{		
		// Grows the point collection when index is at or past the count, as getDataPointImpl does.
		DataLabel retval = getDataPointImpl(index).m_dataLabel;
		retval.createLabelImpl();
		return retval;
	}
	
}
