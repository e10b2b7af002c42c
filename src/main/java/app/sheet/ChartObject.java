package app.sheet;

import chart2.ModelSource;
import chart2.ChartImpl;
import chart2.ChartWrapper;
import chart2.PaletteHolder;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.Label;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectList;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.drawing.Font;
import app.drawing.Palette;
import app.drawing.Rectangle2;
import app.collation.GroupMember;
import app.shape.CreationInfo;
import app.shapes.DrawingGroup;
import app.shape.DrawingUtil;
import app.shapes.Shape;
import app.shapes.UndoContext;
import app.shape.ViewAdapterHost;

/**
 * 
 * An instance of this class contains all the information needed by a chart.
 * 
 * The data source is one of:
 * 	<UL>
 * 		<LI> PivotChartData: the information for a Pivot Graph.</LI>
 * 		<LI> RangeChartData: the information for a Range Graph.</LI>
 * 	</UL>
 * 
 **/
public class ChartObject extends FormulaParseState implements ModelSource {

//////////////////////////////////////////////////////
//
//	Properties
//
//////////////////////////////////////////////////////
	boolean sizeWithWindow, plotVisibleValuesOnly;
	/**
	 * Only getType() == 0 counts as range data; any other type is treated as a pivot graph. Both
	 * public constructors set this field through initChart, but the copy constructor leaves it
	 * null until sharedCopy runs.
	 */
	ChartData dataSource;		// Instance of either RangeChartData (Range graph) or PivotChartData (PivotTable graph)
	ChartWrapper chartModel;
	ChartImpl chart;
	/**
	 * New ids are pre-incremented, so the first id handed out is 1. onAddShape raises this value
	 * when a shape arrives with a higher id, so later ids never reuse an occupied slot.
	 */
	int lastShapeId;	 	// Highest shape id handed out so far

	/**
	 * Indexed by shape id. Slot 0 is never filled by initNewShape, and a deleted shape leaves a
	 * null slot because the list is never shrunk.
	 */
	public ObjectList m_shapes;

//////////////////////////////////////////////////////
//
//	ChartObject
//
//////////////////////////////////////////////////////
	/** The constructor for a new chart instance **/
	public ChartObject(DrawingContext sheet, CreationInfo info) {
		// Only this constructor assigns a default name; the stub constructor below does not.
		super(sheet, sheet.getDrawingImpl(), info, (short) 5, false);
		chart = new ChartImpl(this);
		lastShapeId = 0;
		m_shapes = new ObjectList(Shape.class);
		initChart();
		initDefaultName();
	}
	public ChartObject(DrawingContext sheet, ViewAdapterHost.Stub chartObject) {
		super(sheet, chartObject, (short) 5);
		chart = new ChartImpl(this);
		lastShapeId = 0;
		m_shapes = new ObjectList(Shape.class);
		initChart();
	}

	/** Called by sharedNewInstance. **/
	protected ChartObject(ChartObject source, CopyContext copyInfo) {
		super(source, copyInfo);
		chart = new ChartImpl(this);
		lastShapeId = 0;
		m_shapes = new ObjectList(Shape.class);
	}

	/** Creates the new instance for a copy. **/
	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo) {
		return new ChartObject(this, copyInfo);
	}
	/** Copies the chart data from another chart. **/
	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo) {
		super.sharedCopy(sourceTarget, copyInfo);
		ChartObject scA = (ChartObject)sourceTarget;
		SheetCopyContext newCopy = SheetCopyContext.getCopyInfo(copyInfo, scA.m_dg);
		// The data source is cloned through the copy context so its cell references are mapped for
		// the destination rather than shared with the source chart.
		dataSource = (ChartData)CellRefs.clone(scA.dataSource, newCopy);
		chart.copy(scA.chart, newCopy); 
		plotVisibleValuesOnly = scA.plotVisibleValuesOnly;
		sizeWithWindow = scA.sizeWithWindow;
	}
	/**
	 * Holds the source chart's lock while copying. The context maps from the source sheet to this
	 * chart's sheet.
	 */
	public void copy(ChartObject sourceObject) throws XmlParseException {
		sourceObject.getLock();
		try {
			DrawingContext sourceSheet = sourceObject.getSheet();
			SheetCopyContext sheetCopyInfo = new SheetCopyContext(m_sheet, sourceSheet);
			DrawingUtil.initCopyInfo(sheetCopyInfo, sourceObject.m_dg, m_dg);
			copy(sourceObject, sheetCopyInfo);
		} finally {
			sourceObject.releaseLock();
		}
	}

	/** Adds a series to the current chart **/
	public void addSeries() throws Label {
		getRangeDataChecked().addSeries();
	}

	public String getAxisTitle(short axisType, int axID) throws FormulaException {
		return dataSource.getAxisTitle(axisType, axID);
	}

	public String getCategoryFormula() throws Label {
		return getRangeDataChecked().getCategoryFormula();
	}

	public ChartImpl getChart() {
		return chart;
	}
	public ChartWrapper getChartModel() {
		// Created on first use and cached, so later calls return the same wrapper.
		if (chartModel == null)
			chartModel = new ChartWrapper(chart, null);
		return chartModel;
	}
	/** Get the current chart's type. **/
	public short getChartType() {
		return getChartModel().getChartType();
	}
	/** Gets the linked range as a string, or null if the chart is not a range graph. **/
	public String getLinkRange() {
		RangeChartData source = getRangeData();
		return source != null ?  source.getLinkRange(false) : null;
	}
	/** 
	 *	Obtains the name of the series. 
	 **/
	public String getSeriesName(int iSeries) throws SheetException, FormulaException {
		return getRangeDataChecked().getSeriesName(iSeries);
	}

	public String getTitle() {
		return dataSource.getTitle();
	}
	public String getSeriesXValueFormula(int iSeries) throws FormulaException, Label {
		return getRangeDataChecked().getSeriesXValueFormula(iSeries);
	}
	public String getSeriesYValueFormula(int iSeries) throws SheetException, FormulaException {
		return getRangeDataChecked().getSeriesYValueFormula(iSeries);
	}
	public String getSeriesSizeValueFormula(int iSeries) throws FormulaException, Label {
		return getRangeDataChecked().getSeriesSizeValueFormula(iSeries);
	}
	/** 
	 * If the series is in rows then the result is true, false otherwise.
	 * Note the chart may not be a range graph, therefore false will be returned.
	 **/
	public boolean isSeriesInRows() {
		RangeChartData source = getRangeData();
		return source != null ? source.isSeriesInRows() : false;
	}
	/**
	 * Remove the series from the chart.
	 * @param iSeries is the index of the series.
	 */
	public void removeSeries(int iSeries) throws FormulaException, Label {
		getRangeDataChecked().removeSeries(iSeries);
	}
	public void setAxisTitle(short axisType, int axID, String title) throws FormulaException, Label {
		dataSource.setAxisTitle(axisType, axID, title);
	}
	public void setCategoryFormula(String svalFormula) throws FormulaException, Label {
		getRangeDataChecked().setCategoryFormula(svalFormula);
	}
	/** Set the current chart's type. **/
	public void setChartType(short svalChartType) throws XmlParseException {
		getChartModel().setChartType(svalChartType);
	}
	/**
	 * boolean seriesInRows is whether the series values are to be taken from rows or columns of the spreadsheet range.
	 **/
	public void setLinkRange(String iSource, boolean seriesInRows) throws SheetException, FormulaException {
		getRangeDataChecked().setLinkRange(iSource, seriesInRows);
	}
	/**
	 * Assigns the name of the iSeries series. 
	 **/
	public void setSeriesName(int iSeries, String seriesTitle) throws SheetException, FormulaException {
		getRangeDataChecked().setSeriesName(iSeries, seriesTitle);
	}
	public void setTitle(String sNewTitle) throws FormulaException {
		dataSource.setTitle(sNewTitle);
	}

	public void setSeriesXValueFormula(int iSeries, String sFormula) throws FormulaException, Label {
		getRangeDataChecked().setSeriesXValueFormula(iSeries, sFormula);
	}
	public void setSeriesYValueFormula(int iSeries, String sFormula) throws SheetException, FormulaException {
		getRangeDataChecked().setSeriesYValueFormula(iSeries, sFormula);
	}
	public void setSeriesSizeValueFormula(int iSeries, String sFormula) throws FormulaException, Label {
		getRangeDataChecked().setSeriesSizeValueFormula(iSeries, sFormula);
	}

	@Override
	public FormulaRef getFormula(int iFormula) {
		return dataSource.getFormula(iFormula);
	}
	@Override
	public FormulaContainer getFormulaContainer(int iFormula) {
		return dataSource.getFormulaContainer(iFormula);
	}
	@Override
	public int getFormulaCount() {
		return dataSource.getFormulaCount();
	}
	@Override
	public GroupMember getModel() {
		return chart;
	}

////////////////////////////////////////////////////////////
//
//	Accessors
//
////////////////////////////////////////////////////////////
	/** 
	 * Returns the current chart's pivot data.
	 *	If the graph is a range graph, a null value is returned. */
	public PivotChartData getPivotData() {
		return isPivotGraph() ? (PivotChartData)dataSource : null;
	}
	/** 
	 * Returns the current chart's range data.  
	 * If the graph is a pivot graph, then a null value is returned. */
	public RangeChartData getRangeData() {
		return isRangeData() ? (RangeChartData)dataSource : null;
	}
	/**
	 * Returns the current chart's range data.  
	 * If the graph is a pivot graph, then a SheetException is thrown. */
	public RangeChartData getRangeDataChecked() throws SheetException {
		// Pivot graphs are rejected with an exception here, where getRangeData would return null.
		if (!isRangeData())
			throw new SheetException(SheetException.eInvalidObject);
		return getRangeData();
	}
	/** returns the TwipsCoordinates of the current Chart. **/
	public Rectangle2 getTwipsCoordinates() {
		return chart.getTwipsCoordinates();
	}
	/** Returns true if it is a range data graph. Otherwise false is returned. **/
	public boolean isRangeData() {
		return dataSource.getType() == 0;
	}
	public boolean isSizeWith() {
		return sizeWithWindow;
	}
	public boolean isXValueScale() {
		return chart.isXValueScale();
	}
	public boolean usesSizeValues() {
		return chart.usesSizeValues();
	}

//////////////////////////////////////////////////////
//
//	Chart Methods
//
//////////////////////////////////////////////////////
	/** Passes the selection to the data source. **/
	public void parseSelection(SheetSelection source) {
		dataSource.parseSelection(source);
	}
	@Override
	public void recalc() {
		dataSource.recalc();
	}
	@Override
	void updateData() {
		dataSource.updateData();
	}
	/**
	 * An XmlParseException from the data source is ignored, so defaults may be partly applied.
	 */
	public void setDefaults() {
		try {
			dataSource.setDefaults();
		}
		catch ( XmlParseException ff ) {
		}
	}
	@Override
	public String getDefaultName(int oCopySerial) {
		int resID = 1073741827;
		SpreadsheetResources sr = SpreadsheetResources.getResources(getGroup());
		// The copy serial is the single argument formatted into the resource string.
		return sr.formatString(resID, Integer.toString(oCopySerial));
	}


//////////////////////////////////////////////////////
//
//	Chart client interface.
//
//////////////////////////////////////////////////////
	/** Specific for chart objects. **/
	public PaletteHolder getDataSource() { return dataSource.getDataSource(); }
	public Font getDefaultFont() {
		return m_sheet.m_book.getDefaultFont();
	}
	public ValueFormat getDefaultValueFormat() {
		return m_sheet.m_book.getDefaultValueFormat();
	}
	public DrawingGroup getDrawingGroupImpl() {
		return m_sheet.m_book.getDrawingGroupImpl();
	}
	@Override
	public EngineContext getGroup() {
		return m_sheet.m_book.getGroup();
	}
	public Palette getPalette() {
		return m_sheet.m_book.getPalette();
	}
	public PivotChartData getPivotGraphSource() {
		return getPivotData();
	}
	public UndoClient getUndoClient(UndoContext oChartObject) {
		return m_sheet.m_book.getUndoClient(oChartObject);
	}

	public int getValueFormatCount() {
		return m_sheet.m_book.getValueFormatCount();
	}
	public String[] getValueFormats(int iLang, LocaleFormatSpec lcSpec) {
		return m_sheet.m_book.getValueFormats(iLang, lcSpec);
	}
	public void initNewShape(Shape oNewShape) {
		ShapeClientData cd = new ShapeClientData(oNewShape);
		// Pre-increment: with lastShapeId at 3, the new shape gets id 4.
		cd.shapeId = ++lastShapeId;
		oNewShape.m_cd = cd;
	}
	public boolean isChartSheet() {
		return m_sheet.isChartSheet();
	}
	public boolean isDrawingClient() {
		return true;
	}
	public boolean isPlotVisibleValuesOnly() {
		return plotVisibleValuesOnly;
	}
	public boolean isPivotGraph() {
		return !isRangeData();
	}
	public boolean isResizable() {
		// Charts on ordinary sheets are always resizable; only chart sheets follow the
		// sizeWithWindow flag.
		return isChartSheet() ? isSizeWithWindow() : true;
	}
	public boolean isSizeWithWindow() {
		return sizeWithWindow;
	}
	public Font makeFont(Font svalFont) {
		return m_sheet.m_book.newFont(svalFont);
	}
	public ValueFormat makeValueFormat(ValueFormat svalValueFormat) {
		return m_sheet.m_book.newValueFormat(svalValueFormat);
	}
	public void modified() {
		m_dg.setModified();
	}
	public void onAddShape(Shape oShape) {
		ShapeClientData cd = oShape.m_cd;
		// The list must be at least id + 1 long for index id to be valid; for example, id 7 needs
		// size 8.
		m_shapes.growSize(cd.shapeId + 1);
		m_shapes.setObject(cd.shapeId, oShape);
		// Keeps lastShapeId at the highest id seen. Adding a shape with id 10 makes the next new
		// id 11.
		if (cd.shapeId > lastShapeId)
			lastShapeId = cd.shapeId;
	}
	public void onDeleteShape(Shape oShape) {
		ShapeClientData cd = oShape.m_cd;
		// The slot is cleared but lastShapeId is not lowered, so the deleted id is not handed out
		// again.
		m_shapes.setObject(cd.shapeId, null);
	}
	public void onGroupShape(Shape sval) {
	}
	public void onPlacingShape(Shape sval) {
	}
	public void onPlacedShape(Shape sval) {
	}
	public void onUngroupShape(Shape sval) {
	}
	public void setDataSource(PaletteHolder oSource) {
		// Compares by reference and invalidates only on a real change. The argument must be a
		// ChartData, or the cast throws ClassCastException.
		if (dataSource != oSource) {
			dataSource = (ChartData)oSource;
			chart.invalidateData();	// Cause the chart to obtain new data.
		}
	}

	public void setPlotVisibleValuesOnly(boolean svalFlag) {
		if (plotVisibleValuesOnly != svalFlag) {
			plotVisibleValuesOnly = svalFlag;
			// Whether hidden values are plotted changes the series values, so the data is
			// refreshed at once.
			dataSource.updateData();
		}
	}
	public void setSizeWithWindow(boolean svalFlag) {
		// Ignored on ordinary sheets; the flag changes only on chart sheets.
		if (isChartSheet()) {
			if (sizeWithWindow != svalFlag) {	// Do nothing if no change needed.
				sizeWithWindow = svalFlag;
				if (!sizeWithWindow) {
					// When the chart stops following the window, it falls back to default twips
					// dimensions.
					chart.setTwipsDimensionsDefault();
				}
				// The chart sheet is laid out again and the book is notified before returning.
				m_sheet.initChartSheet();
				m_sheet.m_book.notifyModified(
					8, 128,
					m_sheet.getSheetNumber(), 1073741824, 32768, m_sheet.getSheetNumber(), -2, -2);
			}
		}
	}
	@Override
	public void setFontsAsUsed() {
		chart.setFontsAsUsed();
	}
////////////////////////////////////////////////////////
//
//	Private Methods
//
////////////////////////////////////////////////////////
	/** creates a datasource. **/
	private ChartData createDataSource(short iSourceType) {
		// Type 1 gives pivot data. Any other value, including 0, gives range data.
		switch (iSourceType) {
		case 1:
			return new PivotChartData(this);
		}
		return new RangeChartData(this);
	}
	private void initChart() {
		// Type 0, a range data source, is the starting source for every new chart.
		dataSource = createDataSource((short) 0);
		chart.init(true);
		plotVisibleValuesOnly = true;
		sizeWithWindow = false;
	}

	private int style;
	public void setStyle(int style) {
		this.style = style;
	}
	public int getStyle() {
		return this.style;
	}
}
