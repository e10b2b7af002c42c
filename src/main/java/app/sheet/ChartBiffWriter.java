/*
 * Serializes a chart model into a sequence of binary chart records on a RecordStream, in the fixed
 * order that writeChartBody drives: page setup, fonts, drawing, series with their error bars and
 * trend lines, axis sets with their plot groups, titles, data labels and cached literal cell
 * values. Each record is opened with startRecord or startRecordWithLength, filled through the
 * stream's put methods and closed by endRecord, and nested groups are bracketed by empty 4147 and
 * 4148 records. The running field index numbers series, error bars and trend lines in one sequence
 * shared across several writer methods. The class also answers the Escher client callbacks,
 * writing anchors itself and handing client data and text boxes to the stream.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.DateTimeHelper;
import app.collation.ObjectList;
import app.drawing.Font;
import app.drawing.FontBasis;
import app.drawing.Point2;
import app.drawing.Rectangle2;
import app.drawing.TextStyle;

import chart2.AxesGroup;
import chart2.Axis;
import chart2.AxisTitle;
import chart2.BackDrop;
import chart2.BarOfPie;
import chart2.BaseCategoryScale;
import chart2.CategoryScale;
import chart2.ChartLocation;
import chart2.ChartSeries;
import chart2.ChartText;
import chart2.ChartTitle;
import escher.ClientAnchor;
import chart2.DataLabel;
import chart2.DataLabelStyle;
import chart2.DataPoint;
import chart2.ErrorBar;
import chart2.FillFormat;
import chart2.Legend;
import chart2.LegendItem;
import chart2.LineStyle;
import chart2.Marker;
import chart2.PlotGroup;
import app.model.PrintInfo;
import chart2.StockFormat;
import chart2.ThreeDFormat;
import chart2.TimeScale;
import chart2.TrendLine;
import chart2.UpDownBars;
import chart2.ValueAxis;
import chart2.ValueScale;

import escher.EscherClient;
import escher.EscherObject;
import escher.EscherRenderer;
import escher.GelFrameWriter;
import app.shapes.Shape;

import output.ByteOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes one chart's records; the chart, plot, owner and enabled fields read throughout are
 * inherited rather than declared here.
 */
class ChartBiffWriter extends ChartContext implements EscherClient
{
	/**
	 * Destination for every record; it also supplies palette lookup, formula and string
	 * preparation, and the writeGelFrames flag that writeChartBody switches off while the body is
	 * written.
	 */
	RecordStream stream;

	/**
	 * Created on first use by getGelWriter, with this writer as its client, and reused for every
	 * later gel frame.
	 */
	GelFrameWriter gelWriter;

	/**
	 * Running number shared by series, error bars and trend lines; writeAllSeries advances it once
	 * per series, and writeErrorBars and writeTrendLines continue from the value it leaves.
	 */
	int index;

	/**
	 * Starts the running index at zero and calls prepareForFile on the chart once, at
	 * construction, before any writer method can run.
	 */
	ChartBiffWriter(ChartObject parentObj, RecordStream out, boolean isOutObj)
	{
		super(parentObj, isOutObj);
		stream = out;
		index = 0;
		chart.prepareForFile();
	}

	// 16.16 fixed point value
	int toFixedPoint(double value)
	{
		// The whole part goes into the upper 16 bits and the fraction, scaled by 65536, into the
		// lower 16; 12.5 gives 12 << 16 | 32768, which is 0x000C8000. The casts bind tighter than
		// the shift, and the shift tighter than the OR.
		return (int) value << 16 | (int) ((value - (int) value) * 65536);
	}

	public void writeClientAnchor(ByteOutput out, Object sheetObj, EscherObject shapeobj, EscherRenderer renderObj) throws Exception
	{
		// The cast requires shapeobj to be a ClientAnchor; any other EscherObject throws
		// ClassCastException here.
		ClientAnchor img = (ClientAnchor) shapeobj;
		// Only the dont-size setting is carried, as bit 0x0002; every other flag bit stays zero.
		int flags = 0;
		if (img.m_bDontSize)
			flags |= 2;

		out.putShort((short) flags);
		out.putInt(img.left);
		out.putInt(img.top);
		out.putInt(img.right);
		out.putInt(img.bottom);
	}

	public void writeClientData(ByteOutput out, Object sheetObj, Shape shapeobj) throws Exception
	{
		// Client data and client text boxes are not built here; both calls are handed straight to
		// the stream.
		stream.writeClientData(out, sheetObj, shapeobj);
	}

	public void writeClientTextbox(ByteOutput out, Object o, Shape shapeobj) throws Exception
	{
		stream.writeClientTextbox(out, o, shapeobj);
	}

	GelFrameWriter getGelWriter()
	{
		// Lazy creation means a chart with no gel frames never builds a GelFrameWriter.
		if (gelWriter == null)
			gelWriter = new GelFrameWriter(this);
		return gelWriter;
	}

	final void startRecord(int recid) throws IOException
	{
		stream.start(recid);
	}

	final void startRecordWithLength(int recid, int len) throws Exception
	{
		stream.start(recid, len);
	}

	int getColorIndex(int iRGB, int def)
	{
		// The def argument is passed through to the stream's palette lookup; callers in this class
		// use 65 and 64 for area colours and 77 for line, text and tick colours.
		return stream.getPaletteIndex(iRGB, def);
	}

	short mapPlacement(short placement)
	{
		// Placements 5 and 6 collapse to 3 and placements 8 and 9 to 4; every other code,
		// including 7, is returned unchanged.
		switch (placement)
		{
			case 5:
			case 6:
				return 3;
			case 8:
			case 9:
				return 4;
		}
		return placement;
	}

	int mapLineStyle(int val)
	{
		return LineStyle.penToExcelStyle(val);
	}

	int mapLineWeight(int val)
	{
		return LineStyle.penToExcelWeight(val);
	}

	short mapMarkerStyle(short value)
	{
		switch (value)
		{
			// Marker style 10 is written as 3 and 11 as 7. Other values are kept.
			case 10:
				value = 3;
				break;
			case 11:
				value = 7;
				break;
		}
		return value;
	}

	int mapOrientationType(TextStyle format)
	{
		// Only orientation type 4 is reinterpreted, by its angle: strictly between 45 and 90 gives
		// 2, strictly between -90 and -45 gives 3, anything else gives 0. So 60 gives 2, -60 gives
		// 3, and exactly 45 or 90 gives 0. Other types pass through as they are.
		int orientationType = format.getOrientationType();
		if (orientationType == 4)
		{
			int orientationValue = format.getOrientationValue();
			if (orientationValue < 90 && orientationValue > 45)
				return 2;
			if (orientationValue > -90 && orientationValue < -45)
				return 3;

			return 0;
		}
		return orientationType;
	}

	int mapOrientationValue(TextStyle format)
	{
		// Angle 91 becomes 255, and a negative angle is moved above 90 by adding its magnitude, so
		// -30 gives 120; angles from 0 up are returned unchanged.
		int orientationValue = format.getOrientationValue();
		if (orientationValue == 91)
			return 255;
		if (orientationValue < 0)
			return 90 + Math.abs(orientationValue);
		return orientationValue;
	}

	short mapTimeUnit(short value)
	{
		switch (value)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return 0;
			case 5:
			case 6:
				return 1;
			case 7:
				return 2;
		}
		return value;
	}

	double mapDate(double value, short baseUnit)
	{
		// Unit 1 turns a date serial into months since January 1900 and unit 2 into years since
		// 1900; a date with m_nYear 2000 and m_nMonth 3 gives 100 * 12 + 2 = 1202 for unit 1 and
		// 100 for unit 2. Any other unit returns the serial unchanged.
		switch (baseUnit)
		{
			case 1:
				DateTimeHelper date = new DateTimeHelper();
				date.numberToDate(value, 0);
				value = (date.m_nYear - 1900) * 12 + (date.m_nMonth - 1);
				break;

			case 2:
				date = new DateTimeHelper();
				date.numberToDate(value, 0);
				value = date.m_nYear - 1900;
				break;
		}
		return value;
	}

	void writeChartBody() throws Exception
	{
		// The gel-frame flag is cleared for the whole body and restored from this saved copy as
		// the very last step.
		boolean writeGels = stream.writeGelFrames;
		stream.writeGelFrames = false;

		// The BOF is written only when the writer is not enabled; that same path ends with the
		// empty record 10 instead of the sheet records.
		if (!enabled)
			writeBOF();

		PrintInfo pi = chart.m_printInfo;

		// Print settings come first: the two centring flags as 0 or 1, the four margins, the page
		// setup and the print size.
		startRecord(131);
		stream.putShort((short) RecordStream.b2i(pi.m_bHCenter));
		endRecord();

		startRecord(132);
		stream.putShort((short) RecordStream.b2i(pi.m_bVCenter));
		endRecord();

		writeDoubleRecord(38, pi.m_dLeftMargin);
		writeDoubleRecord(39, pi.m_dRightMargin);
		writeDoubleRecord(40, pi.m_dTopMargin);
		writeDoubleRecord(41, pi.m_dBottomMargin);
		writeSetup(pi);

		startRecord(51);
		stream.putShort(pi.m_sPrintSize);
		endRecord();

		// Font bases, the pivot source and the drawing all precede the chart rectangle record
		// written next.
		writeFontBases();
		writePivotSource();
		writeDrawing();

		startRecord(4098);
		// The chart size is held in twips and divided by 20 before fixed-point packing, so a width
		// of 7200 twips gives 360.0, packed as 360 << 16. The origin is always written as zero.
		Rectangle2 bounds = chart.m_twipsCoordinates;
		int left = toFixedPoint(0);
		int top = toFixedPoint(0);
		int width = toFixedPoint(bounds.width / 20.0);
		int height = toFixedPoint(bounds.height / 20.0);
		stream.putInt(left);
		stream.putInt(top);
		stream.putInt(width);
		stream.putInt(height);
		endRecord();

		writeEmptyRecord(4147);

		// Both plot growth factors are written as 16.16 fixed-point values through toFixedPoint.
		startRecord(4196);
		stream.putInt(toFixedPoint(plot.m_dPlotGrowthX));
		stream.putInt(toFixedPoint(plot.m_dPlotGrowthY));
		endRecord();

		// Only write out the backdrop if it is not the default one
		if (!chart.m_label.isDefaultBackDropFormat(true))
			writeFrame(chart.m_label, false, true);

		// The order matters. writeErrorBars and writeTrendLines take this.index from where writeAllSeries
		// left it, so reordering these calls changes the indices written for error bars and trend
		// lines.
		writeAllSeries();
		writeErrorBars();
		writeTrendLines();

		startRecord(4164);
		// Bit 0x0001 is set for more than one axis set or any non-zero chart type; a layout that
		// is not automatic sets 0x0018, two bits at once.
		int axesSet = plot.getAxesCount();
		short settings = 0;
		if (axesSet > 1 || chart.getChartType() != 0)
			settings |= 0x00000001;

		if (owner.plotVisibleValuesOnly)
			settings |= 0x00000002;

		if (!owner.sizeWithWindow)
			settings |= 0x00000004;

		if (!chart.isAutoLayout())
			settings |= 0x00000018;

		stream.putShort(settings);
		stream.putShort(plot.m_sEmptyValuesType);
		endRecord();

		writeDefaultText(0x00000002, chart.m_label, null, false);
		writeDefaultText(0x00000003, plot.m_label, null, false);

		// At most two axis sets are written: the count is capped at 2, and an empty secondary set
		// drops it to 1. With no axis sets the count is 0 and the loop below writes nothing.
		int numAxes = 2;

		startRecord(4166);
		numAxes = Math.min(numAxes, axesSet);

		// If the secondary axis set is empty write only the primary one
		if (numAxes == 2)
		{
			AxesGroup ast = plot.getAxesImpl(1);
			if (ast.isPlotGroupsEmpty())
			{
				numAxes = 1;
			}
		}

		stream.putShort((short) numAxes);
		endRecord();

		ChartLocation pp = plot.m_label.m_location;
		Rectangle2 plotBounds;
		// The bounds from axis location 0 are used in the rectangle record of every axis set the
		// loop writes.
		plotBounds = plot.getAxisLocation(0);

		for (int axesSetIndex = 0; axesSetIndex < numAxes; ++axesSetIndex)
		{
			boolean isFirst = (axesSetIndex == 0);

			startRecord(4161);
			stream.putShort((short) axesSetIndex);
			stream.putInt(plotBounds.x);
			stream.putInt(plotBounds.y);
			stream.putInt(plotBounds.width);
			stream.putInt(plotBounds.height);
			endRecord();

			writeEmptyRecord(4147);

			AxesGroup as = plot.getAxesImpl(axesSetIndex);
			// Only the first axis set uses the plot label's location; every other set takes the
			// palette bounds.
			writePos(isFirst ? pp : getPaletteBounds(), 2, 2);
			writeAxis(as.getXAxisImpl(), isFirst);
			writeAxis(as.getYAxisImpl(), isFirst);

			if (plot.do3Dimensional())
				writeAxis(as.getZAxisImpl(), isFirst);

			// The plot frame belongs to the first axis set and is written only when the plot's
			// backdrop is not the default.
			if (isFirst && !plot.m_label.isDefaultBackDropFormat(true))
			{
				writeEmptyRecord(4149);
				writeFrame(plot.m_label, true, true);
			}

			int ns = as.getPlotGroupCount();
			for (int n = 0; n < ns; ++n)
			{
				PlotGroup psi = as.getPlotGroupImpl(n);
				writeChartFormat(psi);
			}

			writeEmptyRecord(4148);
		}

		// Stored data-table records go after all axis sets and before the title.
		writeDataTableRecords();

		ChartTitle title = chart.m_title;
		// A visible title takes its text and, for range data, the title formula; a hidden title is
		// still written, with no text or formula and with automatic position and fill. Link type 1
		// identifies it as the title in the link record.
		if (title.isVisible())
		{
			FormulaRef formula = null;
			if (owner.isRangeData())
				formula = owner.getRangeData().title.formula;
			writeLinkedText(title, null, formula, title.getText(), chart.isAutoLayout(), false, false, 1, 0,
				0);
		}
		else
		{
			writeLinkedText(title, null, null, null, true, false, true, 1, 0, 0);
		}

		writeDataLabels();

		writeEmptyRecord(4148);

		writeDimensions();

		// The three literal passes use the link indices of writeAllSeries: kind 2 is category
		// values, 1 series values and 3 W values, each preceded by a 4197 record naming that kind.
		int maxPoints = chart.getMaxDataPointCount();
		int iMaxLegendItems = owner.dataSource.getSeriesCount();

		writeSIIndex(2);
		writeLiteralValues((short) 2, iMaxLegendItems, maxPoints);
		writeSIIndex(1);
		writeLiteralValues((short) 1, iMaxLegendItems, maxPoints);
		writeSIIndex(3);
		writeLiteralValues((short) 3, iMaxLegendItems, maxPoints);

		// The enabled path writes the sheet's records and the chart object obtained with the
		// stream options; the other path closes with the empty record 10.
		if (enabled)
		{
			stream.writeSheetRecords(owner.m_sheet, true);
			stream.writeChartObject(owner.m_sheet.getChartObject(stream.options));
		}
		else
		{
			writeEmptyRecord(10);
		}

		stream.writeGelFrames = writeGels;
	}

	void endRecord() throws IOException
	{
		// Finishes the record opened by startRecord or startRecordWithLength by calling
		// stream.write with true.
		stream.write(true);
	}

	void writeAI(int type, int dataType, boolean customFormat, int formatIndex, FormulaRef formula) throws Exception
	{
		writeAIWithRegion(type, dataType, customFormat, formatIndex, formula, null);
	}

	void writeAIWithRegion(int type, int dataType, boolean customFormat, int formatIndex, FormulaRef formula,
			RegionRequest crm) throws Exception
	{
		writeAIWithLength(type, dataType, customFormat, formatIndex, formula, false, crm, 0);
	}

	void writeAIWithLength(int type, int dataType, boolean customFormat, int formatIndex, FormulaRef formula, boolean isStyled,
			RegionRequest crm, int len) throws Exception
	{
		// An array region writes 1 as the data type and a zero formula size with no formula body.
		// Otherwise prepareFormula must run before the size field, because its return value is
		// that size; writeFormula then emits the prepared bytes. Bit 0x0001 marks a custom number
		// format and 0x0002 the styled flag.
		startRecordWithLength(4177, len);
		boolean isArray = (crm != null && crm.isEitherArray());
		stream.put((byte) type);
		stream.put((byte) (isArray ? 1 : dataType));

		short options = 0;
		if (customFormat)
			options |= 1;
		if (isStyled)
			options |= 2;

		stream.putShort(options);
		stream.putShort((short) formatIndex);

		if (isArray)
		{
			stream.putShort((short) 0);
		}
		else
		{
			int formulaSize = stream.prepareFormula(formula, 0, 0, 0);
			stream.putShort((short) formulaSize);
			stream.writeFormula();
		}
		endRecord();
	}

	void writeAreaFormat(FillFormat fill) throws Exception
	{
		// Each colour is written twice: first as RGB bytes through putRGB, then as a palette
		// index, with 65 as the foreground default and 64 as the background default.
		startRecord(4106);
		String fileName = null;

		int fgColor = fill.getForeColor();
		int bgColor = fill.getBackColor();
		short style = fill.getType();
		short options = 0;
		if (fill.isAuto())
			options |= 0x0001;
		if (fill.isInvertNegative())
			options |= 0x0002;

		putRGB(fgColor);
		putRGB(bgColor);

		stream.putShort(style);
		stream.putShort(options);
		stream.putShort((short) getColorIndex(fgColor, 65));
		stream.putShort((short) getColorIndex(bgColor, 64));
		if (fileName != null)
			stream.writeString(fileName);

		endRecord();
	}

	void writeLiteralValues(short kind, int maxLegendItems, int maxDataPoints) throws Exception
	{
		// Without range data nothing is written. The first loop only decides whether any series
		// has an array region for this kind, and cells are written only if one does.
		RangeData data = owner.getRangeData();
		if (data == null)
			return;

		boolean isArrayData = false;
		for (int i = 0; i < maxLegendItems; ++i)
		{
			RangeData.SeriesData seriesData = data.getSeriesData(i);
			if (seriesData.getCalcData(kind).region.isEitherArray())
			{
				isArrayData = true;
				break;
			}
		}
		// remains false if regions not used
		if (isArrayData)
		{
			// Cells go point by point, with the point as the category index and the series as the
			// series index. Only the first row of each array is read, points past its length are
			// skipped, and values that are neither numbers nor text are skipped; 3 series of 5
			// points yield at most 15 records.
			for (int i = 0; i < maxDataPoints; ++i)
			{
				for (int j = 0; j < maxLegendItems; ++j)
				{
					RangeData.SeriesData seriesData = data.getSeriesData(j);
					RangeData.CalcData pd = seriesData.getCalcData(kind);
					RegionRequest crm = pd.region;
					if (crm.isEitherArray())
					{
						CellMatrix arr = crm.getROArray();
						if (i < arr.m_rows[0].length)
						{
							CellValue v = arr.m_rows[0][i];
							if (v.isNumber())
							{
								writeNumber(v.getNumber(), i, j);
							}
							else if (v.isText())
							{
								BiffString text = new BiffString();
								v.getText(text, stream.workbook.getGroup());
								writeLabel(text.toString(), i, j);
							}
						}
					}
				}
			}
		}
	}

	void writeAttachedLabel(short labelType) throws Exception
	{
		// Type 0 writes nothing. Type 10 maps to 2 | 4 = 6; otherwise the first set bit in the
		// order 0x08, 0x04, 0x02, 0x10 picks 2, 1, 16 or 32, so type 12 gives 2 because 0x08 is
		// tested first. A type with none of these bits, such as 1, writes a record with options 0.
		if (labelType != 0)
		{
			startRecord(4108);
			short options = 0;
			if (labelType == 10)
			{
				options |= 2 | 4;
			}
			else if ((labelType & 0x08) != 0)
			{
				options |= 2;
			}
			else if ((labelType & 0x04) != 0)
			{
				options |= 1;
			}
			else if ((labelType & 0x02) != 0)
			{
				options |= 16;
			}
			else if ((labelType & 0x10) != 0)
			{
				options |= 32;
			}
			stream.putShort(options);
			endRecord();
		}
	}

	void writeAxis(Axis axis, boolean isPrimary) throws Exception
	{
		// Charts that use no axes get no axis records at all, for any axis passed in.
		if (!chart.usesAxes())
			return;

		startRecord(4125);
		short axisType = axis.getType();
		boolean isValueAxis = (axisType == 1);
		boolean isCategoryAxis = (axisType == 0);

		// Only a category axis in a non-primary set counts as secondary; it gets inverted
		// cross-at-max bits, a hidden axis line and no title.
		boolean isSecondary = (isCategoryAxis && !isPrimary);

		stream.putShort(axisType);
		stream.putZeros(16);
		if (isValueAxis)
		{
			ValueAxis valueAxis = (ValueAxis) axis;
			int iLengthPercent = valueAxis.m_iLengthRatio;
			boolean bShowAdjacent = valueAxis.m_bShowAdjacent;
			// A length ratio other than 1 or a hidden adjacent display is not written; the stream
			// is marked with setLostData instead.
			if (iLengthPercent != 1 || !bShowAdjacent)
				stream.setLostData();
		}
		endRecord();

		writeEmptyRecord(4147);

		// A category scale passes null to writeAxcExt, which then writes fixed values, while a
		// time scale writes its own; value scales write only their range, and series scales only
		// the category range record. Scale types not listed write no range record.
		switch (axis.m_scale.getType())
		{
			case 0:
				CategoryScale categoryImpl = axis.getCategoryScaleImpl();
				writeCatSerRange(categoryImpl, isSecondary);
				writeAxcExt(null);
				writeCatLab(categoryImpl);
				break;

			case 1:
				ValueScale valueImpl = axis.getValueScaleImpl();
				writeValueRange(valueImpl, isSecondary);
				break;

			case 3:
				BaseCategoryScale seriesImpl = axis.getSeriesScaleImpl();
				writeCatSerRange(seriesImpl, isSecondary);
				break;

			case 2:
				TimeScale timeImpl = axis.getTimeScaleImpl();
				writeCatSerRange(timeImpl, isSecondary);
				writeAxcExt(timeImpl);
				writeCatLab(timeImpl);
				break;
		}

		// The number-format record is needed only when the label format is not linked to the
		// source data.
		if (!axis.m_labels.m_bValueFormatLinked)
		{
			startRecord(4174);
			int newIndex = axis.m_labels.m_valueFormat.getLegacyNewIndex();
			stream.putShort((short) newIndex);
			endRecord();
		}

		writeTick(axis);

		writeFontX(axis.m_labels);

		// The axis line record is skipped only when the axis is shown and its format is the
		// default; a hidden or secondary axis always gets one, with visible and axisVisible both
		// false.
		boolean bDisplay = (axis.isVisible() && !isSecondary);
		// Only output the line fmt if its not the default
		if (!bDisplay || !axis.isDefaultLineFormat())
			writeLineWithKindAndFlags(4129, 0, axis.m_line, bDisplay, bDisplay);

		// Major and minor grid lines use sub ids 1 and 2 and are written only when their format is
		// not the default.
		if (!axis.m_majorGrid.isDefaultFormat())
			writeLineWithKind(4129, 1, axis.m_majorGrid.m_line);
		if (!axis.m_minorGrid.isDefaultFormat())
			writeLineWithKind(4129, 2, axis.m_minorGrid.m_line);

		// In 3D the category axis carries the walls and the value axis the floor, each as sub id 3
		// followed by line, area and gel-frame records.
		if (plot.do3Dimensional())
		{
			if (isCategoryAxis)
			{
				writeLineWithKind(4129, 3, plot.m_walls.m_line);
				writeAreaFormat(plot.m_walls.m_fill);
				writeGelFrame(plot.m_walls.m_fill);
			}
			else if (isValueAxis)
			{
				writeLineWithKind(4129, 3, plot.m_floor.m_line);
				writeAreaFormat(plot.m_floor.m_fill);
				writeGelFrame(plot.m_floor.m_fill);
			}
		}

		writeEmptyRecord(4148);

		// Secondary category axes get no title. The title's link type is 3 for a category axis and
		// 2 for any other axis type.
		if (!isSecondary)
		{
			AxisTitle aTitle = axis.m_title;
			if (aTitle.isVisible())
			{
				FormulaRef formula = null;
				if (owner.isRangeData())
					formula = owner.getRangeData().getAxisTexts().get(axisType, axis.getIndex()).formula;

				writeLinkedText(aTitle, null, formula, aTitle.getText(), true, false, false,
						axisType != 0 ? 2 : 3, 0, 0);
			}
		}
	}

	void writeValueRange(ValueScale axis, boolean crossAtMax) throws Exception
	{
		// Each auto flag sets its option bit and also replaces the stored value with 0, so an
		// automatic minimum of 5 is written as 0.
		startRecord(4127);

		short options = 0;
		if (axis.m_bAutoMin)
			options |= 0x0001;
		if (axis.m_bAutoMax)
			options |= 0x0002;
		if (axis.m_bAutoMajor)
			options |= 0x0004;
		if (axis.m_bAutoMinor)
			options |= 0x0008;
		if (axis.m_bAutoIntersection)
			options |= 0x0010;
		if (axis.m_bLogarithmic)
			options |= 0x0020;
		if (axis.m_bReverseOrder)
			options |= 0x0040;
		// The cross-at-maximum bit is inverted when crossAtMax is true. writeAxis passes isSecondary
		// here, so the bit is flipped for secondary category axes.
		if (crossAtMax ? !axis.m_bCrossMax : axis.m_bCrossMax)
			options |= 0x0080;

		stream.putDouble(axis.m_bAutoMin ? 0 : axis.m_dMinimum);
		stream.putDouble(axis.m_bAutoMax ? 0 : axis.m_dMaximum);
		stream.putDouble(axis.m_bAutoMajor ? 0 : axis.m_dMajorUnit);
		stream.putDouble(axis.m_bAutoMinor ? 0 : axis.m_dMinorUnit);
		stream.putDouble(axis.m_bAutoIntersection ? 0 : axis.m_dIntersection);
		stream.putShort(options);
		endRecord();

		// The display-unit record is added only when the display unit is non-zero.
		if (axis.displayUnit != 0)
		{
			startRecord(2135);
			stream.putShort((short) 0);
			stream.putShort(axis.displayUnit);
			stream.putDouble(axis.displayUnitValue);
			stream.putByte(axis.isShowLabels);
			endRecord();
		}
	}

	void writeCatSerRange(BaseCategoryScale scale, boolean crossAtMax) throws Exception
	{
		startRecord(4128);

		// The intersection is truncated to a short, so 2.7 is written as 2; frequencies are cast
		// the same way.
		stream.putShort((short) scale.m_dIntersection);
		stream.putShort((short) scale.m_iLabelFrequency);
		stream.putShort((short) scale.m_iTickFrequency);
		short options = 0;
		if (scale.doCrossBetween())
			options |= 0x0001;
		if (crossAtMax ? !scale.m_bCrossMax : scale.m_bCrossMax)
			options |= 0x0002;
		if (scale.m_bReverseOrder)
			options |= 0x0004;
		stream.putShort(options);
		endRecord();
	}

	void writeCatLab(CategoryScale axis) throws Exception
	{
		// The label record is written only when the label frequency is not automatic.
		if (!axis.m_bAutoLabelFrequency)
		{
			startRecord(2134);
			stream.putShort((short) 0);
			stream.putShort((short) 100);
			stream.putShort((short) 2);
			short flags = 0;
			if (axis.m_bAutoLabelFrequency)
				flags |= 0x0001;

			stream.putShort(flags);
			endRecord();
		}
	}

	void writeAxcExt(TimeScale axis) throws Exception
	{
		startRecord(4194);
		// A null scale writes fixed values for a plain category axis, ending with the automatic
		// settings 0x006f.
		if (axis != null)
		{
			// mapTimeUnit maps unit codes 0 to 4 to 0, 5 and 6 to 1, and 7 to 2. Other codes pass
			// through unchanged.
			short baseUnit = mapTimeUnit(axis.m_sBaseUnit);
			short majorUnit = mapTimeUnit(axis.m_sMajorUnit);
			short minorUnit = mapTimeUnit(axis.m_sMinorUnit);

			// get the min and max based on the unit
			double minimum = mapDate(axis.m_dMinimum, baseUnit);
			// Minimum and maximum are converted into base units by mapDate and then truncated to
			// short, so a months value of 1202 is kept but fractions are dropped.
			double maximum = mapDate(axis.m_dMaximum, baseUnit);

			stream.putShort((short) minimum);
			stream.putShort((short) maximum);
			stream.putShort((short) axis.m_iMajorUnitInterval);
			stream.putShort(majorUnit);
			stream.putShort((short) axis.m_iMinorUnitInterval);
			stream.putShort(minorUnit);
			stream.putShort(baseUnit);
			stream.putShort((short) axis.m_dIntersection);
			short autoSettings = 0;
			if (axis.m_bAutoMin)
				autoSettings |= 0x0001;
			if (axis.m_bAutoMax)
				autoSettings |= 0x0002;
			if (axis.m_bAutoMajor)
				autoSettings |= 0x0004;
			if (axis.m_bAutoMinor)
				autoSettings |= 0x0008;
			// Bit 0x0010 is set for every time scale, whatever its settings.
			autoSettings |= 0x0010;
			if (axis.m_bAutoBase)
				autoSettings |= 0x0020;
			if (axis.m_bAutoIntersection)
				autoSettings |= 0x0040;
			stream.putShort(autoSettings);
		}
		else
		{
			stream.putShort((short) 0);
			stream.putShort((short) 0);
			stream.putShort((short) 1);
			stream.putShort((short) 0);
			stream.putShort((short) 1);
			stream.putShort((short) 0);
			stream.putShort((short) 0);
			stream.putShort((short) 0);
			stream.putShort((short) 0x006f);
		}
		endRecord();
	}

	void writeTick(Axis axis) throws Exception
	{
		// Four bytes lead the record: major tick style, minor tick style, label position and a
		// fixed 1.
		startRecord(4126);

		stream.put((byte) axis.m_majorTick.getStyle());
		stream.put((byte) axis.m_minorTick.getStyle());
		stream.put((byte) axis.m_majorTick.getLabelPosition());
		stream.put((byte) 1);

		int rgb = axis.m_labels.getFontColorIndex();
		putRGB(rgb);
		stream.putZeros(16);

		// iBits starts at 2; colour index 0 adds 0x0001 and automatic orientation 0x0020. For
		// orientation type 2 and reading order 1 the result is 2 | 8 | 0x4000 = 0x400A.
		short iBits = 2;
		if (rgb == 0)
			iBits |= 1;

		if (axis.m_labels.m_textStyle.isOrientationAuto())
			iBits |= 1 << 5;
		// mapOrientationType packs the orientation into bits 2 to 4 (mask 0x001c). The reading order goes into
		// bits 14 and 15.
		iBits |= mapOrientationType(axis.m_labels.m_textStyle) << 2 & 0x001c;
		iBits |= axis.m_labels.m_textStyle.getReadingOrder() << 14 & 0xc000;

		stream.putShort(iBits);
		stream.putShort((short) getColorIndex(rgb, 77));
		stream.putShort((short) mapOrientationValue(axis.m_labels.m_textStyle));
		endRecord();
	}

	void writeBOF() throws Exception
	{
		// Write out the BOF of the chart substream
		startRecord(2057);
		stream.putInt(0x00200600);
		stream.putShort((short) 0x1FAA);
		stream.putShort((short) 0x07CD);
		stream.putShort((short) 0xC9);
		stream.putShort((short) 0x01);
		stream.putInt(0x0406);
		endRecord();
	}

	void writeChartFormat(PlotGroup group) throws Exception
	{
		// The group's position among the primary plot groups goes after 16 zero bytes and the
		// vary-colours bit.
		startRecord(4116);
		stream.putZeros(16);

		int groupIndex = plotGroupIndex(group);

		short options = 0;
		if (group.m_bVaryColors)
			options |= 0x0001;

		stream.putShort(options);
		stream.putShort((short) groupIndex);
		endRecord();

		writeEmptyRecord(4147);
		writeChartType(group);

		// The 3D and legend records are written only after the group whose groupIndex is 0.
		if (groupIndex == 0)
		{
			writeChart3D();
			writeLegend();
		}

		StockFormat stock = group.m_stock;
		// Open-close bars produce two drop-bar groups, up first and then down; drop, high-low and
		// series lines use sub ids 0, 1 and 2 and appear only when visible.
		if (stock.m_bOpenCloseBarsVisible)
		{
			writeDropBar(group, true);
			writeDropBar(group, false);
		}

		if (stock.m_dropLines.isVisible())
			writeLineWithKind(4124, 0, stock.m_dropLines.m_line);
		if (stock.m_highLowLines.isVisible())
			writeLineWithKind(4124, 1, stock.m_highLowLines.m_line);

		if (group.m_seriesLines.isVisible())
			writeLineWithKind(4124, 2, group.m_seriesLines.m_line);

		writeEmptyRecord(4148);
	}

	void writeChartType(PlotGroup group) throws Exception
	{
		// Each listed type writes its record and returns; a type not listed, such as 5, writes
		// nothing.
		short type = group.getType();
		short distance;
		short options;

		switch (type)
		{
			case 0:
			case 4:
				startRecord(4119);
				// The gap ratio is written negated, so a stored 150 appears as -150. Type 4 adds
				// 0x0001, and a percent group sets both the stacked and percent bits.
				stream.putShort((short) -group.m_iXGapRatio);
				stream.putShort((short) group.m_iBarGapRatio);
				options = 0;
				if (type == 4)
					options |= 0x0001;
				if (group.m_bStacked || group.m_bPercent)
					options |= 0x0002;
				if (group.m_bPercent)
					options |= 0x0004;
				stream.putShort(options);
				endRecord();
				return;

			case 1:
				startRecord(4120);
				options = 0;
				if (group.m_bStacked || group.m_bPercent)
					options |= 0x0001;
				if (group.m_bPercent)
					options |= 0x0002;
				stream.putShort(options);
				endRecord();
				return;

			case 2:
			case 3:
				startRecord(4122);
				options = 0;
				if (group.m_bStacked || group.m_bPercent)
					options |= 0x0001;
				if (group.m_bPercent)
					options |= 0x0002;
				stream.putShort(options);
				// Type 3 shares type 2's record and also marks the stream with setLostData.
				if (type == 3)
					stream.setLostData();
				endRecord();
				return;

			case 6:
			case 7:
				startRecord(4121);
				stream.putShort((short) group.m_iStartAngle);

				// Only type 7 writes the doughnut percentage; type 6 writes 0 in that field.
				distance = 0;
				if (type != 6)
					distance = (short) group.m_iDoughnutPercent;
				stream.putShort(distance);

				options = 0;

				// The only option is 0x0002, set when the plot's data-label lines are visible.
				if (plot.m_dataLabelLines.isVisible())
					options |= 0x0002;
				stream.putShort(options);
				endRecord();
				return;

			case 8:
			case 9:
				startRecord(4123);
				options = 0;
				stream.putShort((short) group.m_iBubbleSize);
				// The bubble size is followed by a fixed 2; type 9 sets option 0x0001.
				stream.putShort((short) 2);
				if (type == 9)
					options |= 0x0001;
				stream.putShort(options);
				endRecord();
				return;

			case 10:
				startRecord(4193);
				BarOfPie boppop = group.m_boppop;
				// The first byte is 2 for bar of pie and 1 otherwise; auto split is written as 1
				// or 0.
				stream.put((byte) (boppop.m_bBarOfPie ? 2 : 1));
				stream.put((byte) (boppop.m_bAutoSplit ? 1 : 0));
				stream.putShort((short) boppop.m_sSplitType);
				stream.putShort((short) boppop.m_iSplitPosition);
				stream.putShort((short) boppop.m_iSplitPercent);
				stream.putShort((short) boppop.m_iSizePercent);
				stream.putShort((short) boppop.m_iGapRatio);
				stream.putDouble(boppop.m_dSplitValue);

				stream.putShort((short) 0);
				endRecord();

				if (boppop.m_sSplitType == 3)
				{
					// Custom split: one bit per data point, last byte first
					startRecord(4199);
					ChartSeries series = group.getSeriesImpl(0);
					short nPoints = (short) series.getDataPointCount();
					stream.putShort(nPoints);
					// Points are packed one bit each, so 10 points need 9 / 8 + 1 = 2 bytes. k
					// starts at the last point: byte 1 holds points 9 down to 2 in bits 0 to 7,
					// and byte 0 holds point 1 in bit 0 and point 0 in bit 1. The array is then
					// written from byte 0.
					int BytesUsed = (nPoints - 1) / 8 + 1;
					byte[] reversed = new byte[BytesUsed];
					int k = nPoints - 1;
					for (int i = BytesUsed - 1; i >= 0; --i)
					{
						for (int j = 0; j < 8; ++j)
						{
							if (boppop.isSplitCustom(k))
								reversed[i] |= (int) Math.pow(2, j);
							--k;
							if (k < 0)
								break;
						}
					}

					for (int i = 0; i < BytesUsed; ++i)
						stream.put(reversed[i]);
					endRecord();
				}
				return;

			case 11:
				// Types 11 and 12 carry only the radar-axis-labels bit, and type 13 only the
				// surface-fill bit.
				startRecord(4158);
				options = 0;

				if (group.m_bRadarAxisLabels)
					options |= 0x0001;
				stream.putShort(options);
				endRecord();
				return;

			case 12:
				startRecord(4160);
				options = 0;

				if (group.m_bRadarAxisLabels)
					options |= 0x0001;
				stream.putShort(options);
				endRecord();
				return;

			case 13:
				startRecord(4159);
				options = 0;

				if (group.m_bSurfaceFill)
					options |= 0x0001;
				stream.putShort(options);
				endRecord();
				return;
		}
	}

	void writeDataFormat(int index, int seriesIndex, int dataIndex) throws Exception
	{
		// Callers pass 65535 for a whole-series format and a point index for a per-point format,
		// with the running index as seriesIndex and the data index last.
		startRecord(4102);
		stream.putShort((short) index);
		stream.putShort((short) seriesIndex);
		stream.putShort((short) dataIndex);
		stream.putShort((short) 0);
		endRecord();
	}

	void writeDataLabels() throws Exception
	{
		DataLabel dataLabel;

		// Per-point labels come first, for points with a label or style, carrying the point index
		// as the last link field. A series-wide label follows when its style type is non-zero,
		// with 65535 in place of a point index.
		int seriesCount = plot.getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex)
		{
			ChartSeries series = plot.getSeriesImpl(seriesIndex);
			dataLabel = series.m_dataLabel;
			int pointCount = series.getDataPointCount();
			for (int index = 0; index < pointCount; ++index)
			{
				DataPoint dataPoint = series.getDataPointImpl(index);

				DataLabel pointLabel = dataPoint.m_dataLabel;
				if (pointLabel.hasLabel() || pointLabel.hasStyle())
				{
					ChartText label = pointLabel.getLabelImpl();

					DataLabelStyle style = pointLabel.getStyleImpl();
					writeLinkedText(label, style, null, style.getText(), label.m_location.isAutoLocation(), style
							.isAutoText(), false, 4, seriesIndex, index);
				}
			}

			if (dataLabel.getStyleImpl().m_sType != 0)
			{
				ChartText label = dataLabel.getLabelImpl();
				DataLabelStyle style = dataLabel.getStyleImpl();
				// init(true) is applied to the series label's location, changing the model while
				// writing; the label is then written with automatic position and text and no
				// override name.
				label.m_location.init(true);
				writeLinkedText(label, style, null, null, true, true, false, 4, seriesIndex, 65535);
			}
		}
	}

	void writeDefaultText(int kind, ChartText text, FormulaRef formula, boolean bCellFormat) throws Exception
	{
		// A kind record is followed by a full text group; writeChartBody uses kind 2 for the chart
		// label and 3 for the plot label.
		startRecord(4132);
		stream.putShort((short) kind);
		endRecord();
		writeText(text, formula, bCellFormat);
	}

	void writeDimensions() throws Exception
	{
		// The series count is cast to short before it becomes the last column.
		short seriesCount = (short) owner.dataSource.getSeriesCount();
		int maxDataPoints = chart.getMaxDataPointCount();

		startRecord(0x0200);
		stream.putInt(0); // minimum row
		stream.putInt(maxDataPoints); // maximum row
		stream.putShort((short) 0); // first column
		stream.putShort(seriesCount); // last column
		stream.putShort((short) 0);
		endRecord();
	}

	void writeDropBar(PlotGroup group, boolean isUp) throws Exception
	{
		// isUp picks the up or the down bars; both records take the group's gap ratio, followed by
		// a nested line, area and gel frame.
		startRecord(4157);
		StockFormat stock = group.m_stock;
		UpDownBars bars = isUp ? stock.m_upBars : stock.m_downBars;
		stream.putShort((short) group.m_iXGapRatio);
		endRecord();
		writeEmptyRecord(4147);
		writeLineFormat(bars.m_line);
		writeAreaFormat(bars.m_fill);
		writeGelFrame(bars.m_fill);
		writeEmptyRecord(4148);
	}

	void writeEmptyRecord(int id) throws Exception
	{
		writeEmptyRecordWithLength(id, 0);
	}

	void writeEmptyRecordWithLength(int id, int len) throws Exception
	{
		startRecordWithLength(id, len);
		// With a non-zero len, a zero int is added to the record body.
		if (len > 0)
			stream.putInt(0);
		endRecord();
	}

	void writeErrorBars() throws Exception
	{
		// Each plottable error bar is written as a series of its own; its value link is
		// formula-linked, type 2, when calcformula is set and type 1 otherwise.
		int seriesCount = plot.getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex)
		{
			ChartSeries series = plot.getSeriesImpl(seriesIndex);
			ObjectList errDatas = series.getPlottableErrorBars();
			int size = errDatas.getSize();
			for (int errIndex = 0; errIndex < size; ++errIndex)
			{
				ErrorBar errorBar = (ErrorBar) errDatas.getObject(errIndex);

				writeSeries(1, 1, 1, 1, 1, 0);
				writeEmptyRecord(4147);
				FormulaRef f = errorBar.calcformula;
				int dataType = (f != null) ? 2 : 1;
				writeAI(0, 1, false, 0, null);
				writeFormulaAI(1, dataType, false, 0, f, false);
				writeAI(2, 1, false, 0, null);
				writeAI(3, 1, false, 0, null);
				// The post-increment gives each error bar its own number following the last
				// series.
				writeDataFormat(65535, this.index++, 0);
				writeEmptyRecord(4147);
				if (!errorBar.isDefaultFormat())
					writeLineFormat(errorBar.m_line);
				writeEmptyRecord(4148);
				startRecord(4170);
				// The owning series position is written plus one, so series 0 appears as 1.
				stream.putShort((short) (seriesIndex + 1));
				endRecord();
				startRecord(4187);
				// The record holds the type, source, tee-top flag, a fixed 1, the value as a
				// double and a fixed short 1.
				stream.put((byte) errorBar.m_sType);
				stream.put((byte) errorBar.m_sSource);
				stream.put((byte) (errorBar.m_bTeeTop ? 1 : 0));
				stream.put((byte) 1);
				stream.putDouble(errorBar.m_dValue);
				stream.putShort((short) 1);
				endRecord();
				writeEmptyRecord(4148);
			}
		}
	}

	void writeFormulaAI(int aid, int dataType, boolean customFormat, int formatIndex, FormulaRef formula, boolean colorXF)
			throws Exception
	{
		// Unlike writeAIWithLength, no array region is checked; the formula is always prepared and
		// written, and colorXF sets bit 0x0002.
		startRecordWithLength(4177, 0);
		stream.put((byte) aid);
		stream.put((byte) dataType);
		short options = 0;
		if (customFormat)
			options |= 1;
		if (colorXF)
			options |= 2;
		stream.putShort(options);
		stream.putShort((short) formatIndex);

		int formulaSize = stream.prepareFormula(formula, 0, 0, 0);

		stream.putShort((short) formulaSize);
		stream.writeFormula();
		endRecord();
	}

	void writeDrawing() throws Exception
	{
		// A chart with its own drawing writes that; otherwise only the enabled path writes
		// anything, and it writes the sheet's drawing.
		if (chart.m_drawing != null)
		{
			stream.writeDrawing(chart.m_drawing, null, chart);
		}
		else
		{
			if (enabled)
			{
				DrawingContext sheet = owner.m_sheet;

				// The owner's shape is removed before the sheet drawing is written and added back
				// afterwards at index 0, so it is missing from what is written and ends up at
				// position 0 whatever its position before.
				sheet.getDrawingImpl().removeShape(owner);
				stream.writeDrawing(sheet.getDrawingImpl(), null, sheet);
				sheet.getDrawingImpl().addShape(owner, 0);
			}
		}
	}

	void writeFontBases() throws Exception
	{
		// Only fonts with a font basis produce a record, giving width, height, font height, scale
		// and the font's legacy index.
		ObjectList fonts = chart.getFonts();
		int size = fonts.getSize();
		for (int i = 0; i < size; ++i)
		{
			Font font = (Font) fonts.getObject(i);
			if (font.isFontBasis())
			{
				FontBasis base = font.getFontBasis();
				startRecord(0x1060);
				stream.putShort(base.m_sWidth);
				stream.putShort(base.m_sHeight);
				stream.putShort(base.m_sFontHeight);
				stream.putShort(base.m_sScale);
				stream.putShort((short) font.getLegacyNewIndex());
				endRecord();
			}
		}
	}

	private void writePivotSource() throws IOException
	{
		// Nothing is written without a pivot source name. Otherwise the name's length is cast to
		// one byte, followed by a byte 1 and each character as a 16-bit value, and a second record
		// of fixed zero fields follows.
		String name = chart.getPivotSourceRangeName4Biff();
		if (name != null)
		{
			this.startRecord(0x0858);
			this.stream.putInt(0);
			this.stream.putByte((byte) name.length());
			this.stream.putByte((byte) 1);
			BiffString bs = new BiffString(name);
			for (int i = 0; i < bs.length(); i++)
			{
				this.stream.putShort((short) bs.getChar(i));
			}
			this.endRecord();

			this.startRecord(0x0859);
			this.stream.putShort(0);
			this.stream.putInt(0);
			this.stream.putInt(0);
			this.endRecord();
		}
	}

	void writeFontXWithLength(ChartText text, int len) throws Exception
	{
		// The font record is written only when the text has its own font or a font colour index
		// other than the default.
		if (text.isFont() || !text.isDefaultFontColorIndex())
		{
			startRecordWithLength(4134, len);
			Font font = text.getFont();
			stream.putShort((short) font.getLegacyNewIndex());
			endRecord();
		}
	}

	void writeFontX(ChartText text) throws Exception
	{
		writeFontXWithLength(text, 0);
	}

	void writeFrameWithLength(BackDrop element, boolean isAuto, boolean autoPosition, int len) throws Exception
	{
		startRecordWithLength(4146, len);
		// The first field is 4 when the backdrop line has a shadow and 0 otherwise; line, area and
		// gel frame follow in a nested group.
		stream.putShort((short) (element.m_line.isShadow() ? 4 : 0));
		short options = 0;
		if (isAuto)
			options |= 0x0001;
		if (autoPosition)
			options |= 0x0002;
		stream.putShort(options);
		endRecord();
		writeEmptyRecord(4147);
		writeLineFormat(element.m_line);
		writeAreaFormat(element.m_fill);
		writeGelFrame(element.m_fill);
		writeEmptyRecord(4148);
	}

	void writeFrame(BackDrop element, boolean isAuto, boolean autoPosition) throws Exception
	{
		writeFrameWithLength(element, isAuto, autoPosition, 0);
	}

	void writeGelFrame(FillFormat fill) throws Exception
	{
		// Each pass fills the current record up to the stream's capacity, so a frame too big for
		// one record continues in further 0x1066 records until the buffer is empty.
		if (fill.isGelFrame() == true)
		{
			ByteBuffer buffer = getGelWriter().writeGelFrame(fill.getPropertyContainer(), chart);
			// Split the gel frame data over as many records as needed
			while (buffer.hasRemaining())
			{
				startRecord(0x1066);
				stream.writeByteBuffer(buffer, Math.min(buffer.remaining(), stream.capacity() - stream.position()));
				endRecord();
			}
		}
	}

	void writeLabel(String string, int xCategoryIndex, int seriesIndex) throws Exception
	{
		// Writes a text cell at the given category and series position, the text counterpart of
		// writeNumber.
		startRecord(516);
		stream.putShort((short) xCategoryIndex);
		stream.putShort((short) seriesIndex);
		stream.putShort((short) 0);
		stream.writeString(string);
		endRecord();
	}

	void writeLegend() throws Exception
	{
		Legend legend = chart.m_legend;

		// A hidden legend writes nothing, not even its frame or text.
		if (legend.isVisible())
		{
			startRecord(4117);

			boolean isAuto = chart.isAutoLayout();
			// With automatic layout the placement goes through mapPlacement; otherwise 7 is
			// written.
			short placement = isAuto ? mapPlacement(legend.getPlacement()) : 7;

			ChartLocation pp = legend.m_location;
			stream.putInt(pp.x);
			stream.putInt(pp.y);
			stream.putInt(pp.width);
			stream.putInt(pp.height);
			stream.put((byte) placement);
			stream.put((byte) 1); // Always write out 0x01

			// Options start at 2; automatic layout adds 1, 4 and 8 for 0x000F, and a vertical
			// legend adds 0x80 / 8, which is 0x0010.
			short options = 2;
			if (isAuto)
				options |= 1;
			if (isAuto)
				options |= 4;
			if (isAuto)
				options |= 8;
			if (legend.isVertical())
				options |= 0x80 / 8;
			stream.putShort(options);
			endRecord();
			writeEmptyRecord(4147);
			boolean isSizeAuto = pp.isAutoSize();
			// A fixed-size legend takes its size from its twips rectangle divided by 20, so 1440
			// twips give 72; the position is always the location's x and y, and the last writePos
			// argument is 2 for auto size and 1 otherwise.
			Rectangle2 bounds = getPaletteBounds();
			if (!isSizeAuto)
			{
				Rectangle2 size = legend.m_twipsCoordinates;
				bounds.setSize(size.width / 20, size.height / 20);
			}
			bounds.setLocation(pp.x, pp.y);
			writePos(bounds, 5, isSizeAuto ? 2 : 1);
			writeText(legend, null, false);
			// Only put on the frame if its not the default fill color
			boolean putFillFrame = true;
			// A default backdrop still gets a frame when the legend is not auto-sized.
			if (legend.isDefaultBackDropFormat(false) && isSizeAuto)
				putFillFrame = false;
			if (putFillFrame)
				writeFrame(legend, isSizeAuto, true);
			writeEmptyRecord(4148);
		}
	}

	void writeLegendEntry(LegendItem item) throws Exception
	{
		// Default legend items produce no record. This record ends with stream.write() rather than
		// endRecord, and a label adds a nested text group.
		if (!item.isDefaultFormat())
		{
			startRecord(4163);
			stream.putShort((short) item.getIndexForFile());
			boolean hasLabel = item.hasLabel();
			short options = 0;
			if (!item.isVisible())
				options |= 0x0001;

			if (hasLabel)
				options |= 0x0002;
			stream.putShort(options);
			stream.write();
			if (hasLabel)
			{
				writeEmptyRecord(4147);
				writeText(item.getLabelImpl(), null, false);
				writeEmptyRecord(4148);
			}
		}
	}

	void writeLineWithKind(int mainId, int subId, LineStyle fmt) throws Exception
	{
		writeLineWithKindAndFlags(mainId, subId, fmt, true, false);
	}

	void writeLineWithKindAndFlags(int mainId, int subId, LineStyle fmt, boolean visible, boolean axisVisible) throws Exception
	{
		// A one-field record carrying the sub id comes before the line format, telling which line
		// the format describes.
		startRecord(mainId);
		stream.putShort((short) subId);
		endRecord();
		writeLineFormatWithFlags(fmt, visible, axisVisible);
	}

	void writeLineFormat(LineStyle fmt) throws Exception
	{
		writeLineFormatWithFlags(fmt, true, false);
	}

	private void writeLineFormatWithFlags(LineStyle fmt, boolean visible, boolean axisVisible) throws Exception
	{
		startRecord(0x1007);
		// The colour is turned into a palette index before putRGB, and getColorIndex is applied
		// again for the final index field.
		int rgb = fmt.getColor().getIndex();
		rgb = getColorIndex(rgb, 77);
		putRGB(rgb);

		// A hidden line is written with style 5 and options 8, whatever its own style and auto
		// flag.
		if (!visible)
			stream.putShort((short) 5);
		else
			stream.putShort((short) mapLineStyle(fmt.getStyle()));
		stream.putShort((short) mapLineWeight(fmt.getWeight()));

		short options = 0;
		if (visible)
		{
			if (fmt.isAuto())
				options |= 0x0001;
			if (axisVisible)
				options |= 0x0004;
		}
		else
		{
			options = (short) 8;
		}

		// A colour index equal to the default 77 sets bit 0x0008. Any other index keeps only the
		// low three bits, which also clears the 8 set for hidden lines.
		if (rgb == 77)
			options = (short) (options | 0x0008);
		else
			options = (short) (options & 0x0007);

		stream.putShort(options);
		stream.putShort((short) getColorIndex(rgb, 77));
		endRecord();
	}

	void writeDoubleRecord(int id, double value) throws Exception
	{
		startRecord(id);
		stream.putDouble(value);
		endRecord();
	}

	void writeMarkerFormat(Marker marker) throws Exception
	{
		startRecord(4105);

		short options = 0;

		int fg = marker.m_iForeground;
		// Foreground -1 is written as 0 with bit 0x0020 and background -1 as 1 with bit 0x0010;
		// the substituted values feed both putRGB and the index fields.
		if (fg == -1)
		{
			fg = 0;
			options |= 0x0020;
		}
		int bg = marker.m_iBackground;
		if (bg == -1)
		{
			bg = 1;
			options |= 0x0010;
		}

		if (marker.m_bAuto)
			options |= 0x0001;

		putRGB(fg);
		putRGB(bg);

		stream.putShort(mapMarkerStyle(marker.m_sStyle));
		stream.putShort(options);
		stream.putShort((short) fg);
		stream.putShort((short) bg);
		stream.putInt(marker.m_iSize);

		endRecord();
	}

	void writeNumber(double number, int xCategoryIndex, int seriesIndex) throws Exception
	{
		startRecord(515);
		stream.putShort((short) xCategoryIndex);
		stream.putShort((short) seriesIndex);
		stream.putShort((short) 0);
		stream.putDouble(number);
		endRecord();
	}

	void writePieFormat(int separation) throws Exception
	{
		startRecord(4107);
		stream.putShort((short) separation);
		endRecord();
	}

	void writePosWithLength(Rectangle2 pos, int sizeWithCells, int usePlotGroupRef, int len) throws Exception
	{
		startRecordWithLength(4175, len);
		stream.putShort((short) sizeWithCells);
		stream.putShort((short) usePlotGroupRef);
		stream.putInt(pos.x);
		stream.putInt(pos.y);
		stream.putInt(pos.width);
		stream.putInt(pos.height);
		endRecord();
	}

	void writePos(Rectangle2 pos, int usePlotGroupRef, int sizeWithCells) throws Exception
	{
		writePosWithLength(pos, usePlotGroupRef, sizeWithCells, 0);
	}

	// Writes the palette colour as red, green and blue bytes followed by a zero byte
	void putRGB(int colorIndex) throws Exception
	{
		// An RGB value of 0x336699 is written as the bytes 0x33, 0x66, 0x99, 0x00.
		int rgb = ColorPalette.getRGB(colorIndex);
		stream.put((byte) ((rgb >> 16) & 0xff));
		stream.put((byte) ((rgb >> 8) & 0xff));
		stream.put((byte) (rgb & 0xff));
		stream.put((byte) 0x00);
	}

	void writeSeries(int categoryType, int valueType, int countCategory, int countValue,
			int wType, int countW) throws Exception
	{
		startRecord(4099);

		stream.putShort((short) categoryType);
		stream.putShort((short) valueType);
		stream.putShort((short) countCategory);
		stream.putShort((short) countValue);
		stream.putShort((short) wType);
		stream.putShort((short) countW);

		endRecord();
	}

	void writeAllSeries() throws Exception
	{
		// The loop covers the larger of the plot's and the range data's series counts, and the
		// code allows getSeriesImpl to return null; a null series keeps seriesIndex as its data
		// index, gets no format, per-point or legend records, and writeSerToCrt writes group 0.
		int seriesCount = plot.getSeriesCount();
		if (owner.isRangeData())
		{
			seriesCount = Math.max(seriesCount, owner.getRangeData().getSeriesCount());
		}
		for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex)
		{
			ChartSeries series = plot.getSeriesImpl(seriesIndex);
			int dataIndex = series == null ? seriesIndex : series.getIndex();
			final short INDEX_CATEGORY = 2;
			short categoryType = 1;
			short valueType = 1;
			short wType = 1;
			int countCategory = 0;
			int countValue = 0;
			int countW = 0;
			String overrideName = null;
			FormulaRef nameFormula = null;
			FormulaRef valueFormula = null;
			FormulaRef categoryFormula = null;
			FormulaRef wFormula = null;
			RegionRequest categoryRegion = null, valRegion = null, wRegion = null;
			// With range data, types, counts, formulas and regions come from calc data 0 name, 1
			// values, 2 categories and 3 W. Without it all types are 1 and all three counts are
			// the data source's point count.
			if (owner.isRangeData())
			{
				RangeData data = owner.getRangeData();
				RangeData.SeriesData seriesData = data.getSeriesData(dataIndex);

				if (seriesData != null)
				{
					RangeData.CalcData nameData = seriesData.getCalcData(0);
					RangeData.CalcData categoryData = seriesData.getCalcData(2);
					RangeData.CalcData valueData = seriesData.getCalcData(1);
					RangeData.CalcData wData = seriesData.getCalcData(3);

					categoryType = categoryData.dataType;
					valueType = valueData.dataType;
					wType = wData.dataType;

					countCategory = categoryData.getValueCount();
					countValue = valueData.getValueCount();
					countW = wData.getValueCount();

					// An automatic name gives no override, so no series text record follows the
					// name link.
					overrideName = seriesData.isAutoName(dataIndex) ? null : seriesData.getName();
					nameFormula = nameData.formula;
					valueFormula = valueData.formula;
					categoryFormula = categoryData.formula;
					wFormula = wData.formula;

					valRegion = valueData.region;
					categoryRegion = categoryData.region;
					wRegion = wData.region;
				}
			}
			else
			{
				categoryType = 1;
				valueType = 1;
				wType = 1;
				countCategory = owner.dataSource.getDataPointCount(dataIndex);
				countValue = owner.dataSource.getDataPointCount(dataIndex);
				countW = owner.dataSource.getDataPointCount(dataIndex);
			}

			// Even for categories the value count should
			// match the category count otherwise it gets ignored.
			if (countCategory == 0)
				countCategory = countValue;

			writeSeries(categoryType, valueType, countCategory, countValue, wType, countW);

			// The four link records follow in index order; a missing formula gives data type 1,
			// except categories, which get 0.
			writeEmptyRecord(4147);
			// Idx 0 Series Name
			this.writeAI(0, nameFormula != null ? 2 : 1, false, 0, nameFormula);
			if (overrideName != null)
				writeSeriesText(overrideName);
			// Idx 1 Series Values
			this.writeAIWithRegion(1, valueFormula != null ? 2 : 1, false, 0, valueFormula, valRegion);
			// Idx 2 Category Values
			this.writeAIWithRegion(INDEX_CATEGORY, categoryFormula != null ? 2 : 0, false, 0, categoryFormula,
					categoryRegion);
			// Idx 3 W Values
			this.writeAIWithRegion(3, wFormula != null ? 2 : 1, false, 0, wFormula, wRegion);

			// A series-wide format uses point index 65535; its nested records appear only for a
			// non-null, non-default series, in the order 3D bar shape, line, area, pie explosion,
			// series format, gel frame, marker and attached label.
			writeDataFormat(65535, this.index, dataIndex);
			writeEmptyRecord(4147);
			if (series != null && !series.isDefaultFormat())
			{
				BackDrop backdrop = series.m_backDrop;
				write3DBarShape(series.m_iNumSides, series.m_iTopRatio);
				writeLineFormat(backdrop.m_line);
				writeAreaFormat(backdrop.m_fill);
				writePieFormat(plot.m_iExplosion);
				writeSerFmt(series);
				writeGelFrame(backdrop.m_fill);
				writeMarkerFormat(series.m_marker);
				writeAttachedLabel(series.m_dataLabel.getStyleImpl().m_sType);
			}

			writeEmptyRecord(4148);

			if (series != null)
			{
				int pointCount = series.getDataPointCount();
				for (int i = 0; i < pointCount; ++i)
				{
					DataPoint dp = series.getDataPointImpl(i);
					// A point gets its own format group only when its backdrop, marker, explosion
					// or label type is unique; an explosion of -1 falls back to the plot's.
					if (dp.hasUniqueBackDrop() || dp.hasUniqueMarker() || dp.hasUniqueExplosion()
							|| dp.hasUniqueDataLabelType())
					{
						writeDataFormat(i, this.index, dataIndex);
						writeEmptyRecord(4147);
						BackDrop backdrop = dp.getBackDropImpl();
						writeLineFormat(backdrop.m_line);
						writeAreaFormat(backdrop.m_fill);
						int separation = dp.getExplosion();
						if (separation == -1)
							separation = plot.getExplosion();
						writePieFormat(separation);
						writeGelFrame(backdrop.m_fill);
						writeMarkerFormat(dp.getMarker());
						writeAttachedLabel(dp.m_dataLabel.getStyleImpl().m_sType);
						writeEmptyRecord(4148);
					}
				}
			}
			// The series index only advances after the series and all its per-point records are
			// written, so every record for one series shares one index. The error bars and trend
			// lines written later continue numbering from the final value, which is why
			// writeAllSeries must run before writeErrorBars and writeTrendLines.
			++this.index;
			writeSerToCrt(series);
			if (series != null)
			{
				// Legend type 0 writes one entry per series, type 1 one per data point, and any
				// other type none.
				switch (chart.m_legend.getType())
				{
					case 0:
						writeLegendEntry(series.m_legendItem);
						break;
					case 1:
						int pointCount = series.getDataPointCount();
						for (int i = 0; i < pointCount; ++i)
						{
							writeLegendEntry(series.getDataPointImpl(i).m_legendItem);
						}
						break;
					default:
						break;
				}
			}

			writeEmptyRecord(4148);
		}
	}

	void writeSerFmt(ChartSeries series) throws Exception
	{
		startRecord(4189);
		short options = 0;
		// The only option bit is 0x0001, set for a smoothed line.
		if (series.isSmoothedLine())
			options |= 0x0001;
		stream.putShort(options);
		endRecord();
	}

	void writeSIIndex(int kind) throws Exception
	{
		startRecord(4197);
		stream.putShort((short) kind);
		endRecord();
	}

	void writeSeriesTextWithLength(String s, int len) throws Exception
	{
		// A null string writes nothing, which is how writeAllSeries skips the text for automatic
		// names.
		if (s != null)
		{
			startRecordWithLength(4109, len);
			stream.putShort((short) 0);
			// The value returned by prepareString, given a limit of 255, is written as one byte
			// before writeString emits the prepared text.
			stream.put((byte) stream.prepareString(s, 255));
			stream.writeString();
			endRecord();
		}
	}

	void writeSeriesText(String s) throws Exception
	{
		writeSeriesTextWithLength(s, 0);
	}

	void writeSerToCrt(ChartSeries series) throws Exception
	{
		startRecord(4165);
		// Group 0 is written for a null series, or when neither axis set has a primary plot group.
		int groupIndex = 0;
		if (series != null)
		{
			// Series on the secondary axes take the style of the primary plot group
			if (series.getAxesIndex() > 1)
			{
				AxesGroup ast = plot.getAxesImpl(0);
				PlotGroup psi = ast.getPrimaryPlotGroup();
				if (psi == null)
					psi = plot.getAxesImpl(1).getPrimaryPlotGroup();
				if (psi != null)
					groupIndex = plotGroupIndex(psi);
			}
			else
			{
				groupIndex = plotGroupIndex(series.getPlotGroupImpl());
			}
		}
		stream.putShort((short) groupIndex);
		endRecord();
	}

	void writeSetup(PrintInfo printInfo) throws Exception
	{
		// Bit 0x0002 is set when m_bLandscape is false, and 0x0080 when automatic page numbering
		// is off.
		short toptions = 0;
		if (printInfo.m_bLeftToRight)
			toptions |= 0x0001;
		if (!printInfo.m_bLandscape)
			toptions |= 0x0002;
		if (printInfo.m_bNew)
			toptions |= 0x0004;
		if (printInfo.m_bNoColor)
			toptions |= 0x0008;
		if (!printInfo.m_bAutoPageNumbering)
			toptions |= 0x0080;

		startRecord(161);
		stream.putShort(printInfo.m_sPaperSize);
		stream.putShort(printInfo.m_sScale);
		stream.putShort((short) printInfo.m_iPageStart);
		stream.putShort((short) printInfo.m_iFitWidth);
		stream.putShort((short) printInfo.m_iFitHeight);
		stream.putShort(toptions);
		stream.putShort(printInfo.m_sRes);
		stream.putShort(printInfo.m_sVRes);
		stream.putDouble(printInfo.m_dHeaderMargin);
		stream.putDouble(printInfo.m_dFooterMargin);
		stream.putShort((short) printInfo.m_iNumCopies);
		endRecord();
	}

	void writeText(ChartText text, FormulaRef formula, boolean hasLinkedData) throws Exception
	{
		// Alignment bytes are fixed at 2 and 2 and the rectangle is zero; options always include
		// 0x0030, plus 0x0001 for colour index 0. The nested group holds palette bounds, the font
		// when needed and a type 0 link whose styled bit comes from hasLinkedData.
		startRecord(4133);
		stream.put((byte) 0x02);
		stream.put((byte) 0x02);
		stream.putShort((short) 0x0001);
		int rgb = text.getFontColorIndex();
		putRGB(rgb);

		stream.putInt(0);
		stream.putInt(0);
		stream.putInt(0);
		stream.putInt(0);

		short options = 0;
		if (rgb == 0)
			options |= 1;

		options |= 0x0010;
		options |= 0x0020;

		stream.putShort(options);
		stream.putShort((short) getColorIndex(rgb, 77)); // foreground color index
		stream.putShort((short) 0);
		stream.putShort((short) 0);
		endRecord();

		writeEmptyRecord(4147);
		writePos(getPaletteBounds(), 2, 2);
		writeFontX(text);

		writeAIWithLength(0, 1, false, 0, formula, hasLinkedData, null, 0);
		writeEmptyRecord(4148);
	}

	void writeLinkedText(ChartText text, DataLabelStyle style, FormulaRef formula, String overrideName, boolean autoPos, boolean autoText,
			boolean autoFill, int linkType, int objIndex2, int objIndex3) throws Exception
	{
		// Label style type 1 passes 10 as len to this record and every record nested
		// under it.
		boolean doShadow = (style != null) && (style.m_sType == 1);
		startRecordWithLength(4133, doShadow ? 10 : 0);
		stream.put((byte) TextStyle.unfixHorzAlignment(text.m_textStyle.getHorizontalAlignment()));
		stream.put((byte) TextStyle.unfixVertAlignment(text.m_textStyle.getVerticalAlignment()));

		stream.putShort((short) 0x0001);
		int rgb = text.getFontColorIndex();
		putRGB(rgb);

		ChartLocation pp = text.m_location;

		stream.putInt(pp.x);
		stream.putInt(pp.y);
		stream.putInt(pp.width);
		stream.putInt(pp.height);

		// Options start at 0x80; colour index 0 adds 1, autoText 0x0010 and autoFill 0x0040. Style
		// type 10 adds 0x58b0, otherwise the first matching bit of 0x08, 0x04, 0x02, 0x10 adds
		// 4096, 4, 16384 or 0x2000.
		short options = 0x80;
		if (rgb == 0)
			options |= 1;

		if (autoText)
			options |= 0x0010;

		if (autoFill)
			options |= 0x0040;
		if (style != null)
		{
			short type = style.m_sType;
			if (type == 10)
			{
				options |= 0x58b0;
			}
			else if ((type & 0x08) != 0)
			{
				options |= 4096;
			}
			else if ((type & 0x04) != 0)
			{
				options |= 4;
			}
			else if ((type & 0x02) != 0)
			{
				options |= 16384;
			}
			else if ((type & 0x10) != 0)
			{
				options |= 0x2000;
			}
		}

		// The orientation from mapOrientationType goes into bits 8 to 10 (mask 0x0700).
		options |= mapOrientationType(text.m_textStyle) << 8 & 0x0700;

		stream.putShort(options);

		stream.putShort((short) getColorIndex(rgb, 77)); // fg color
		int autoSettings = 0;

		short iPlacement;
		// Text that is not auto-positioned gets placement 10; otherwise the style's position, or 0
		// without a style, keeps only its low four bits, so 18 is written as 2.
		if (!autoPos)
		{
			iPlacement = (short) 10;
		}
		else
		{
			if (style != null)
			{
				iPlacement = (short) style.m_sPosition;
			}
			else
			{
				iPlacement = 0;
			}
		}

		autoSettings |= (int) (iPlacement & 0x000F);
		stream.putShort((short) autoSettings);
		stream.putShort((short) mapOrientationValue(text.m_textStyle));
		endRecord();

		writeEmptyRecordWithLength(4147, doShadow ? 10 : 0);
		Rectangle2 bounds = getPaletteBounds();
		// Pixel bounds are computed from the location, then their origin is replaced by the
		// location's offset, or by 0, 0 when no offset is used.
		chart.modelCoordinatesToPixels(pp, bounds);
		if (pp.isUseOffset())
		{
			Point2 point = pp.getOffset();
			bounds.setLocation(point.x, point.y);
		}
		else
		{
			bounds.setLocation(0, 0);
		}

		writePosWithLength(bounds, 2, 2, doShadow ? 10 : 0);
		writeFontXWithLength(text, doShadow ? 10 : 0);

		int biffFormatNumber = text.m_valueFormat.getLegacyNewIndex();
		// The text's number-format index is written, with the custom-format bit set when its value
		// format is not linked.
		writeAIWithLength(0, formula != null ? 2 : 1, !text.m_bValueFormatLinked, biffFormatNumber, formula, false, null, doShadow ? 10 : 0);

		// Override text is written only when the text is not automatic, and then only if it is
		// non-null.
		if (!autoText)
			writeSeriesTextWithLength(overrideName, doShadow ? 10 : 0);

		// Only put on the frame if its not the default fill color
		if (!text.isDefaultBackDropFormat(true))
			writeFrameWithLength(text, true, true, doShadow ? 10 : 0);

		startRecordWithLength(4135, doShadow ? 10 : 0);
		// The link type tells what the text is attached to, 1 for the title, 2 or 3 for axis
		// titles and 4 for data labels, followed by the series and point indices.
		stream.putShort((short) linkType);
		stream.putShort((short) objIndex2);
		stream.putShort((short) objIndex3);
		endRecord();

		if (style != null)
		{
			// The label-options record is skipped for style types 2, 4, 8 and 16, and for type 10
			// without a separator. The separator is written unless the type is 1, where a zero
			// short is written in its place.
			short type = style.m_sType;
			if (type != 2)
			{
				if (type != 4)
				{
					if (type != 8)
					{
						if (type != 16)
						{
							if (type != 10 || style.m_separator != null)
							{
								startRecord(0x086B);

								stream.putShort((short) 0); // Flags
								stream.putInt(0);
								stream.putInt(0);
								stream.putShort((short) type); // Show Flags
								if (style.m_separator != null && type != 1)
									stream.writeString(style.m_separator);
								else
									stream.putShort((short) 0); // No Separator
								endRecord();
							}
						}
					}
				}
			}
		}

		writeEmptyRecordWithLength(4148, doShadow ? 10 : 0);
	}

	void writeChart3D() throws Exception
	{
		// Only 3D plots get this record; options start at 0x0010 and add perspective, clustering,
		// auto scaling and 2D-walls bits.
		if (plot.do3Dimensional())
		{
			startRecord(4154);
			ThreeDFormat threed = plot.m_threed;
			stream.putShort((short) threed.m_iRotation);
			stream.putShort((short) threed.m_iElevation);
			stream.putShort((short) threed.m_iDistance);
			stream.putShort((short) threed.m_iHeightRatio);
			stream.putShort((short) threed.m_iDepthRatio);
			stream.putShort((short) threed.m_iZGapRatio);

			short options = 0x0010;

			if (threed.doUsePerspective())
				options |= 0x0001;
			if (threed.doClustered())
				options |= 0x0002;
			if (threed.m_bAutoScaling)
				options |= 0x0004;
			if (threed.m_b2DWallsGridLines)
				options |= 0x0020;
			stream.putShort(options);
			endRecord();
		}
	}

	void write3DBarShape(int nSides, int iTopPercent) throws Exception
	{
		if (plot.do3Dimensional())
		{
			startRecord(4191);
			// Writes 1 for any side count other than 4 and any top ratio other than 100, and 0
			// otherwise; non-3D plots write nothing.
			stream.put((byte) (nSides != 4 ? 1 : 0));
			stream.put((byte) (iTopPercent != 100 ? 1 : 0));
			endRecord();
		}
	}

	/*
	 * Writes the trend lines of all series.
	 */
	void writeTrendLines() throws Exception
	{

		// Trend lines follow the error-bar pattern, each written as its own series numbered from
		// the running index, with a name text when the trend line's text is not automatic.
		int seriesCount = plot.getSeriesCount();
		// for each trendline on the series
		for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex)
		{
			ChartSeries series = plot.getSeriesImpl(seriesIndex);
			int trendLineCount = series.getTrendLineCount();
			for (int trendIndex = 0; trendIndex < trendLineCount; ++trendIndex)
			{
				TrendLine trend = series.getTrendLineImpl(trendIndex);
				writeSeries(1, 1, 1, 1, 1, 0);
				writeEmptyRecord(4147);
				boolean hasTitle = !trend.isAutoText();
				writeAI(0, 1, false, 0, null);
				if (hasTitle)
					writeSeriesText(trend.getName());
				writeAI(1, 1, false, 0, null);
				writeAI(2, 1, false, 0, null);
				writeAI(3, 1, false, 0, null);

				writeDataFormat(65535, this.index++, 0);
				writeEmptyRecord(4147);
				if (!trend.isDefaultFormat())
					writeLineFormat(trend.m_line);
				writeEmptyRecord(4148);
				startRecord(4170);
				stream.putShort((short) (seriesIndex + 1));
				endRecord();
				startRecord(4171);
				short trendLineType = trend.m_sType;
				short order = 2;
				// Type -1 is written as type 0 with order 1, type 0 uses m_iOrder as its order
				// byte, type 4 uses m_iPeriod, and any other type keeps order 2.
				switch (trendLineType)
				{
					case -1:
						trendLineType = 0;
						order = 1;
						break;
					case 0:
						order = (short) trend.m_iOrder;
						break;
					case 4:
						order = (short) trend.m_iPeriod;
						break;
				}

				stream.put((byte) trendLineType);
				stream.put((byte) order);
				// An automatic intercept writes two fixed ints where the double would go, so the
				// record has the same length either way.
				if (trend.isAutoIntercept())
				{
					stream.putInt(-1);
					stream.putInt(-65280);
				}
				else
				{
					stream.putDouble(trend.m_dIntercept);
				}

				stream.put((byte) (trend.m_bDisplayEquation ? 1 : 0));
				stream.put((byte) (trend.m_bDisplayRSquared ? 1 : 0));
				stream.putDouble(trend.m_dForecastForward);
				stream.putDouble(trend.m_dForecastBackward);
				endRecord();
				// A legend entry is written only for legend type 0, matching the per-series
				// entries of writeAllSeries.
				if (chart.m_legend.getType() == 0)
					writeLegendEntry(trend.m_legendItem);

				writeEmptyRecord(4148);
			}
		}
	}

	/*
	 * Index of the plot group among the plot groups of the primary axes.
	 */
	private int plotGroupIndex(PlotGroup group)
	{
		// Deletes groups whose axes index exceeds 1 from the list returned by getPlotGroups(true),
		// walking from the end so deletions do not shift entries still to be checked, then returns
		// the group's position through find.
		ObjectList groups = this.plot.getPlotGroups(true);
		int n = groups.getSize();
		while (n-- > 0)
		{
			if (((PlotGroup) groups.getObject(n)).getAxesIndex() > 1)
			{
				groups.delete(n, 1);
			}
		}
		return groups.find(group);
	}

	void writeDataTableRecords() throws Exception
	{
		// Each stored byte array is put as raw bytes and flushed with stream.write(), without
		// startRecord, so the records go out exactly as stored.
		ArrayList dTableBiffs = chart.getDTableBiffs();

		// Write out the previously read data table records
		for (int biffIndex = 0; biffIndex < dTableBiffs.size(); ++biffIndex)
		{
			byte[] biffRecord = (byte[]) dTableBiffs.get(biffIndex);
			stream.put(biffRecord);
			stream.write();
		}
	}
}
