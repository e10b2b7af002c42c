/*
 * Turns a chart part of an OOXML package into the in-memory chart model. Parse fetches and parses
 * the part, then readChart hands each child of the chart-space root to a dedicated reader: style,
 * pivot source, alternate content, the chart body, print settings, text and shape formatting, and
 * user shapes. The plot-area pass creates an axes group and a plot group for each chart-type
 * element and reads each series into the data source. It also records axes by numeric id, so later
 * axis elements find the axis objects made while reading a group's axId list. Series are gathered
 * in a shared vector by their order value and numbered for display once the plot area is done. The
 * instance holds per-chart state (axis maps, series list, running chart type), so one reader
 * serves one chart, and Parse must run before any other reader method.
 */
package app.sheet;

import chart2.TrendLine;
import chart2.Axis;
import chart2.TimeScale;
import chart2.ChartImpl;
import chart2.ChartTitle;
import chart2.ChartText;
import chart2.ValueScale;
import chart2.BackDrop;
import chart2.ChartSeries;
import chart2.DataPoint;
import chart2.PlotArea;
import app.model.PrintInfo;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.ErrorCode;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

import format.LineFillFormat;

import app.drawing.Pen;

import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.packaging.XmlUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an OOXML chart part into a chart.
 */
public class ChartPartReader
{
	/**
	 * Data source of the chart being read, set at the start of readChart; series formulas, literal
	 * values and titles are written into it by series index.
	 */
	ChartDataSource chartData;
	/**
	 * Chart model captured in readChart alongside chartData.
	 */
	chart2.ChartWrapper	chartModel;
	/**
	 * Series in display order. readSeries stores a series at its c:order slot, growing the vector
	 * as needed, or appends it when no usable order is given; slots never filled stay null.
	 */
	private final Vector series = new Vector();
	/**
	 * Running chart type across every plot group: -1 until the first group, then that group's
	 * type, or 5 once groups of differing types appear; written to the chart at the end of
	 * readPlotArea.
	 */
	private short chartType = -1;
	/**
	 * Distinct axes groups met while reading group axId lists, in first-seen order; used to place
	 * axes when the plot has no pie-like groups.
	 */
	private ArrayList axisList;
	/**
	 * Maps an axis id, as decimal text, to the axis object bound to it. readChartTypeGroup fills
	 * it and readAxis looks ids up in it, so chart-type elements must come before the axis
	 * elements that use their ids.
	 */
	private final HashMap axisById = new HashMap();
	/**
	 * Chart object passed to Parse; supplies the palette for colour lookups and the chart that
	 * user-shape pictures are added to.
	 */
	private ChartObject chartContext;
	/**
	 * Workbook owning the chart's drawing, handed to every RichTextParser that readTextProperties
	 * creates.
	 */
	private Workbook workbook;
	/**
	 * Serialization context, used to read relationship parts and to convert reference formulas and
	 * colours.
	 */
	private SerialContext serialContext;

	public ChartPartReader()
	{
		axisList = new ArrayList();
	}

	/**
	 * Entry point. It stores the context and chart, resolves the workbook through the chart's
	 * drawing client, parses the part at path and reads its root. Any exception is printed and
	 * swallowed, so a failed read leaves the chart partly filled instead of reaching the caller.
	 */
	public void Parse( SerialContext serialContext, ChartObject chart,
		PackageArchive packageArchive, String path )
	{
		try {

			this.serialContext = serialContext;

			this.chartContext = chart;

			// The workbook must be known before any rich text is read, because readTextProperties
			// passes it to the text parser.
			workbook = (Workbook)DrawingContext.fromDrawingClient( chartContext.m_dg.getClient() ).getBook();

			// Parse the XML document.
			Document document = XmlUtil.parseXML( packageArchive.GetPart( path ) );
			// A part that does not parse to a document leaves the chart as the caller built it.
			if ( document == null )
				return;

			// Read the root element.
			readChart( document.getDocumentElement(), chart, packageArchive, path );
		}
		catch ( Exception exception ) {
			exception.printStackTrace();
		}

	}

	/**
	 * Reads the chart-space root. The pivot source and alternate content are captured first, then
	 * c:chart, whose plot area builds the series and axes, then print settings, chart-wide text
	 * and fill, and finally the user-shape drawing part.
	 */
	private void readChart( Element element,
		ChartObject chart, PackageArchive packageArchive, String path ) throws XmlParseException
	{
		this.chartData = (ChartDataSource)chart.getDataSource();
		this.chartModel = chart.getChartModel();

		// The style is applied only when c:style carries a val attribute; otherwise the chart
		// keeps its current style.
		Element e = XmlUtil.getChildNodeByTagName( element, "c:style" );
		if ( e != null && XmlUtil.hasAttribute( e, "val" ) )
			chart.setStyle( XmlUtil.getAttributeAsInt( e, "val" ) );

		readPivotSource( chart, XmlUtil.getChildNodeByTagName( element, "c:pivotSource" ) );

		readAlternateContent( chart, XmlUtil.getChildNodeByTagName( element, "mc:AlternateContent" ) );

		readChartChildren( chart, XmlUtil.getChildNodeByTagName( element, "c:chart" ) );

		// Print settings, text properties and default format are all read from the chart-space
		// root itself, not from c:chart.
		readPrintSettings( chart.getChart().getPrintInfo(), element );

		readTextProperties( chart.getChart().m_label, element );

		readDefaultFormat( chart.getChart().m_label, element );

		readUserShapes( chart, element, packageArchive, path );
	}

	/**
	 * Keeps an mc:AlternateContent block as XML text on the chart. The element is serialised with
	 * an identity transformer, the XML declaration is cut off, and every spreadsheetml
	 * default-namespace declaration is removed from the text. A null element leaves the chart
	 * untouched, and transform errors are printed without setting the text.
	 */
	private void readAlternateContent( ChartObject chart, Element element )
	{
		if ( element != null ) {
			/**
			 * We want to convert a XML DOM Element to a String.
			 * To do this we use the following Transformer object.
			 */
			StringWriter stringWriter = new StringWriter();
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				// Pass the spreadsheetml namespace to the transformer.
				transformer.setParameter( "xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"" );
				transformer.transform( new DOMSource(element), new StreamResult(stringWriter) );
				/**
				 * Get the XML String from the StringWriter object.
				 * We strip off the xml header and the spreadsheetml namespace declarations.
				 */
				String s = stringWriter.toString();
				// Only the text after the first ?> is kept, which drops the XML declaration the
				// transformer writes.
				s = s.substring(s.indexOf("?>") + 2 );
				String removeString = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
				int i = s.indexOf(removeString);
				// Each pass removes one occurrence and searches again from the start, so every
				// declaration goes, including those on nested elements.
				while(i != -1){
					s = s.substring(0, i) + s.substring(i + removeString.length());
					i = s.indexOf(removeString);
				}
				chart.getChart().setAlternateContent(s);
			}
			catch ( Exception exception ) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Follows c:userShapes to its drawing part. The r:id is resolved through the chart part's
	 * relationships and the relation is stored on the chart; the drawing part's own relationships
	 * are then read so picture anchors can be mapped to their image relations. Errors while
	 * reading the drawing part are printed and swallowed.
	 */
	private void readUserShapes( ChartObject chartObject, Element element, PackageArchive packageArchive, String path ) throws ErrorCode
	{
		Element e = XmlUtil.getChildNodeByTagName( element, "c:userShapes" );
		if ( e == null )
			return;
		String id = XmlUtil.getAttribute( e, "r:id" );
		// rpath names the relationship part that belongs to this chart part.
		String rpath = PathUtils.GetCorrespondingRelations( path );
		Hashtable partRelations = serialContext.ReadRelationPart( packageArchive, rpath );
		PartRelation rel = (PartRelation)partRelations.get( id );
		chartObject.getChart().setUserShapeRel( rel );
		String shapePart = BaseReader.getAbsolutePath( rel.getTarget() );
		// Relationship part of the drawing part, which names its embedded images.
		String participatingImagePart = PathUtils.GetCorrespondingRelations( shapePart );
		if ( shapePart == null )
			return;

		try {
			Document document = XmlUtil.parseXML( packageArchive.GetPart( shapePart ) );
			if ( document == null )
				return;

			// Read any image anchors.
			partRelations = serialContext.ReadRelationPart( packageArchive, participatingImagePart );
			Element rootElement = document.getDocumentElement();
			// Relative-size anchors are read before absolute-size ones, so their pictures come
			// first in the chart's picture list; both kinds only contribute picture relations.
			readUserShapeAnchors( XmlUtil.getChildNodesByTagName( rootElement, "cdr:relSizeAnchor" ), partRelations );
			readUserShapeAnchors( XmlUtil.getChildNodesByTagName( rootElement, "cdr:absSizeAnchor" ), partRelations );

		}
		catch ( Exception exception ) {
			exception.printStackTrace();
		}
	}

	/**
	 * For each anchor element, walks cdr:pic, cdr:blipFill and a:blip, and when the blip has
	 * r:embed adds the matching relation to the chart's user-shape picture list. Anchors without a
	 * picture and non-element nodes are skipped, so the list grows in document order.
	 */
	private void readUserShapeAnchors( NodeList nodeList, Hashtable partRelations )
	{
		for ( int i = 0; i < nodeList.getLength(); i++ ) {
			Node node = nodeList.item(i);
			if ( node instanceof Element ) {
				Element e1 = XmlUtil.getChildNodeByTagName( (Element)node, "cdr:pic" );
				if ( e1 != null ) {
					e1 = XmlUtil.getChildNodeByTagName( e1, "cdr:blipFill" );
					if ( e1 != null ) {
						e1 = XmlUtil.getChildNodeByTagName( e1, "a:blip" );
						if ( e1 != null && XmlUtil.hasAttribute( e1, "r:embed" ) ) {
							String rId = XmlUtil.getAttribute( e1, "r:embed" );
							PartRelation pictureRel = (PartRelation)partRelations.get( rId );
							pictureRel.getTarget();
							chartContext.getChart().getUserShapesPic().add( pictureRel );
						}
					}
				}
			}
		}
	}

	/**
	 * Stores a c:dTable element as XML text on the chart with the XML declaration removed; nothing
	 * is set for a null element or when the transform throws.
	 */
	private void readDataTable( ChartImpl fcChart, Element element ) throws XmlParseException
	{
		if ( element == null )
			return;

		/**
		 * We want to convert a XML DOM Element to a String.
		 * To do this we use the following Transformer object.
		 */
		StringWriter sw = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(element), new StreamResult(sw));

			/**
			 * Get the XML String from the StringWriter object.
			 * We strip off the xml header.
			 */
			String s = sw.toString();
			s = s.substring(s.indexOf("?>") + 2 );
			fcChart.setDTableTextText(s);
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps c:pivotSource as XML text on the chart with the declaration removed; unlike
	 * readAlternateContent, namespace declarations stay in the text.
	 */
	private void readPivotSource( ChartObject chartObject, Element element ) throws XmlParseException
	{
		if ( element == null )
			return;

		/**
		 * We want to convert a XML DOM Element to a String.
		 * To do this we use the following Transformer object.
		 */
		StringWriter sw = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(element), new StreamResult(sw));

			/**
			 * Get the XML String from the StringWriter object.
			 * We strip off the xml header.
			 */
			String s = sw.toString();
			s = s.substring(s.indexOf("?>") + 2 );
			chartObject.getChart().setPivotSourceText(s);
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Same serialisation as readPivotSource, storing c:pivotFmts as the chart's pivot-format text.
	 */
	private void readPivotFormats( ChartObject chartObject, Element element ) throws XmlParseException
	{
		if ( element == null )
			return;

		/**
		 * We want to convert a XML DOM Element to a String.
		 * To do this we use the following Transformer object.
		 */
		StringWriter sw = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(element), new StreamResult(sw));
			/**
			 * Get the XML String from the StringWriter object.
			 * We strip off the xml header.
			 */
			String s = sw.toString();
			s = s.substring(s.indexOf("?>") + 2 );
			chartObject.getChart().setPivotFmtsText(s);
		}
		catch ( Exception exception ) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Reads the children of c:chart in a fixed order: title before plot area, plot area before
	 * legend, display options, view, walls and floor. The legend is shown only when a c:legend
	 * element exists and is hidden otherwise.
	 */
	private void readChartChildren( ChartObject chartObject, Element element ) throws XmlParseException
	{
		Element child = XmlUtil.getChildNodeByTagName( element, "c:pivotFmts" );
		if ( child != null )
			readPivotFormats( chartObject, child );

		// Any non-zero val deletes the automatic title from the data source.
		child = XmlUtil.getChildNodeByTagName( element, "c:autoTitleDeleted" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				chartData.deleteTitle();

		child = XmlUtil.getChildNodeByTagName( element, "c:title" );
		if ( child != null ) {
			ChartTitle title = chartObject.getChart().getTitle();
			// The resource string is the fallback text that readTitle uses only when the title has
			// no c:tx; the resulting buffer text is then pushed to the data source.
			readTitle( title, chartData.m_fcChart.getChart().getRscString( 1073741835 ), child );
			chartData.setTitle( title.getBuffer().toString() );
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:plotArea" );
		// The plot area builds the series, plot groups and axes that the data-source refresh and
		// the chart type depend on.
		readPlotArea( chartObject.getChart().getPlot(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:legend" );
		if ( child != null ) {
			chart2.Legend legend = chartObject.getChart().getLegend();
			legend.setVisible( true );
			readLegend( legend, child );
		}
		else
			chartObject.getChart().getLegend().setVisible( false );
		child = XmlUtil.getChildNodeByTagName( element, "c:plotVisOnly" );
		if ( child != null )
			chartObject.getChartModel().setPlotVisibleValuesOnly( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:dispBlanksAs" );
		if ( child != null )
			chartObject.getChartModel().setPlotEmptyValuesType( parseDispBlanks( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:view3D" );
		if ( child != null )
			readView3D( chartObject.getChart().getPlot().getThreed(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:backWall" );
		// Back wall and floor are read through readShapeProperties, which only looks at their
		// c:spPr child.
		if ( child != null )
			readShapeProperties( (chart2.WallFormat)chartObject.getChart().getPlot().getWalls(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:floor" );
		if ( child != null )
			readShapeProperties( (chart2.WallFormat)chartObject.getChart().getPlot().getFloor(), child );
	}

	/**
	 * Reads layout, overlay flag, text and fill/line of a title. When the title has no c:tx child,
	 * defaultTitle (if not null) is appended, so an automatic title gets its default text while an
	 * explicit one keeps what readTitleText put there.
	 */
	private void readTitle( ChartTitle title, String defaultTitle, Element element )
	{
		readLayout( title, element );

		Element childElement = XmlUtil.getChildNodeByTagName( element, "c:overlay" );
		if ( childElement != null && XmlUtil.hasAttribute( childElement, "val" ) )
			title.bOverLay = XmlUtil.getAttributeAsBoolean( childElement, "val" );

		readTitleText( title, element );

		readDefaultFormat( title, element );

		childElement = XmlUtil.getChildNodeByTagName( element, "c:tx" );
		if ( childElement == null )
			if ( defaultTitle != null )
				title.appendText( defaultTitle );
	}

	/**
	 * Maps dispBlanksAs text case-insensitively: gap is 0, zero is 1, span is 2; null or any other
	 * text gives 0.
	 */
	private short parseDispBlanks( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("gap") )
				return 0;

			if ( text.equalsIgnoreCase("zero") )
				return 1;

			if ( text.equalsIgnoreCase("span") )
				return 2;
		}
		return 0;
	}

	/**
	 * Scale kinds passed to readAxis, stored on the axis with setScaleType and used there to pick
	 * which scale detail to read.
	 */
	static int AXIS_CATEGORY = 0;
	static int AXIS_VALUE = 1;
	static int AXIS_DATE = 2;
	static int AXIS_SERIES = 3;

	/**
	 * Axis type values compared with Axis.getType(); a value-type axis met after another one is
	 * made secondary.
	 */
	static int AXIS_TYPE_CATEGORY = 0;
	static int AXIS_TYPE_VALUE = 1;
	static int AXIS_TYPE_SERIES = 2;

	/**
	 * read the print settings for a chart
	 * @param element the chart space element
	 */
	private void readPrintSettings( PrintInfo pageSettings,
		Element element ) throws ErrorCode
	{
		// A chart space without c:printSettings leaves the page settings as they were.
		element = XmlUtil.getChildNodeByTagName( element, "c:printSettings" );
		if ( element == null )
			return;

		// Margins are read before page setup; each reader only changes attributes that are
		// present.
		readPageMargins( pageSettings, element );
		readPageSetup( pageSettings, element );
	}

	/**
	 * read the page margin info for a chart
	 * @param element the printSettings element
	 */
	private void readPageMargins( PrintInfo pageSettings,
		Element element )
	{
		element = XmlUtil.getChildNodeByTagName( element, "c:pageMargins" );
		if ( element == null )
			return;

		// Margins are doubles taken as written; an absent attribute leaves that margin unchanged.
		if ( XmlUtil.hasAttribute( element, "b" ) )
			pageSettings.setBottomMargin( XmlUtil.getAttributeAsDouble( element, "b" ) );

		if ( XmlUtil.hasAttribute( element, "l" ) )
			pageSettings.setLeftMargin( XmlUtil.getAttributeAsDouble( element, "l" ) );

		if ( XmlUtil.hasAttribute( element, "r" ) )
			pageSettings.setRightMargin( XmlUtil.getAttributeAsDouble( element, "r" ) );

		if ( XmlUtil.hasAttribute( element, "t" ) )
			pageSettings.setTopMargin( XmlUtil.getAttributeAsDouble( element, "t" ) );

		if ( XmlUtil.hasAttribute( element, "header" ) )
			pageSettings.setHeaderMargin( XmlUtil.getAttributeAsDouble( element, "header" ) );

		if ( XmlUtil.hasAttribute( element, "footer" ) )
			pageSettings.setFooterMargin( XmlUtil.getAttributeAsDouble( element, "footer" ) );
	}

	/**
	 * read the page setup info for a chart
	 * @param element the printSettings element
	 */
	private void readPageSetup( PrintInfo pageSettings,
		Element element ) throws ErrorCode
	{
		element = XmlUtil.getChildNodeByTagName( element, "c:pageSetup" );
		if ( element == null )
			return;

		if ( XmlUtil.hasAttribute( element, "paperSize" ) )
			pageSettings.setPaperSize( (short)XmlUtil.getAttributeAsInt( element, "paperSize" ) );

		if ( XmlUtil.hasAttribute( element, "firstPageNumber" ) )
			pageSettings.setStartPageNumber( XmlUtil.getAttributeAsInt( element, "firstPageNumber" ) );

		// Any orientation other than portrait, compared case-insensitively, sets landscape, so
		// both landscape and default give true.
		if ( XmlUtil.hasAttribute( element, "orientation" ) )
			pageSettings.setLandscape(
				!XmlUtil.getAttribute( element, "orientation" ).equalsIgnoreCase( "portrait" ) );

		if ( XmlUtil.hasAttribute( element, "blackAndWhite" ) )
			pageSettings.setNoColor( XmlUtil.getAttributeAsBoolean( element, "blackAndWhite" ) );

		if ( XmlUtil.hasAttribute( element, "useFirstPageNumber" ) )
			pageSettings.setAutoPageNumbering( XmlUtil.getAttributeAsBoolean( element, "useFirstPageNumber" ) );

		if ( XmlUtil.hasAttribute( element, "horizontalDpi" ) )
			pageSettings.m_sRes = (short)XmlUtil.getAttributeAsInt( element, "horizontalDpi" );

		if ( XmlUtil.hasAttribute( element, "verticalDpi" ) )
			pageSettings.m_sVRes = (short)XmlUtil.getAttributeAsInt( element, "verticalDpi" );

		if ( XmlUtil.hasAttribute( element, "copies" ) )
			pageSettings.setNumCopies( XmlUtil.getAttributeAsInt( element, "copies" ) );
	}

	/**
	 * Reads layout, per-entry settings, position, overlay, text and fill of the legend. Each
	 * c:legendEntry is bound to the legend item at its c:idx value, or to its position in the
	 * entry list when c:idx is missing.
	 */
	private void readLegend( chart2.Legend legend,
		Element element )
	{
		readLayout( legend, element );

		NodeList nodeList = XmlUtil.getChildNodesByTagName( element, "c:legendEntry" );
		if ( nodeList != null )
			for ( int i = 0; i < nodeList.getLength(); i++ ) {
				Element childElement = (Element)nodeList.item(i);
				Element idxElement = XmlUtil.getChildNodeByTagName( childElement, "c:idx" );
				// For example, the third entry with c:idx val 5 updates item 5; without c:idx it
				// updates item 2.
				readLegendEntry( legend.getItemImpl( idxElement != null ? XmlUtil.getAttributeAsInt( idxElement, "val" ) : i ), childElement );
			}

		Element childElement = XmlUtil.getChildNodeByTagName( element, "c:legendPos" );
		if ( childElement != null && XmlUtil.hasAttribute( childElement, "val" ) )
			legend.setPlacement( parseLegendPosition( XmlUtil.getAttribute( childElement, "val" ) ) );

		childElement = XmlUtil.getChildNodeByTagName( element, "c:overlay" );
		if ( childElement != null && XmlUtil.hasAttribute( childElement, "val" ) )
			legend.bOverLay = XmlUtil.getAttributeAsBoolean( childElement, "val" );

		readTextProperties( legend, element );

		readDefaultFormat( legend, element );
	}

	/**
	 * Maps legendPos text case-insensitively: b gives 0, tr 1, t 2, r 3, l 4; null or unknown text
	 * gives 0, the same as b.
	 */
	private short parseLegendPosition( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("b") )
				return 0;

			if ( text.equalsIgnoreCase("l") )
				return 4;

			if ( text.equalsIgnoreCase("r") )
				return 3;

			if ( text.equalsIgnoreCase("t") )
				return 2;

			if ( text.equalsIgnoreCase("tr") )
				return 1;

			if ( text.equalsIgnoreCase("r") )
				return 3;
		}
		return 0;
	}

	/**
	 * Builds the plot from c:plotArea. Children are visited in document order: each chart-type
	 * element gets an axes group and a plot group of the matching type and is read by
	 * readChartTypeGroup, while axis elements are read by readAxis against the ids those groups
	 * registered. Afterwards series get display orders, the plot renumbers, the data source
	 * refreshes, axes are placed and the accumulated chart type is stored.
	 */
	private void readPlotArea( PlotArea plotArea, Element element ) throws XmlParseException
	{
		readLayout( plotArea.m_label, element );

		readDefaultFormat( plotArea.m_label, element );

		ArrayList pieCoords = new ArrayList( 2 );

		// is3d is never reset inside the loop, so once a 3-D chart element is seen every later
		// group in the same plot area is also marked 3-D.
		boolean is3d = false;
		short coneStyle = -1;

		NodeList children = element.getChildNodes();
		// Becomes true after the first value-type axis; readAxis uses it to move the next value
		// axis's group to secondary.
		boolean ySeen = false;

		for ( int i = 0; i < children.getLength(); i++ ) {
			Node item = children.item(i);
			if ( item instanceof Element ) {
				chart2.AxesGroup coords;
				chart2.PlotGroup group = null;
				// Set only for c:stockChart, which is built as a line group and then flagged as
				// stock.
				int newFlag = 0;

				Element e = (Element)item;
				String id = item.getNodeName();

				if ( "c:bar3DChart".equals( id ) ) {
					is3d = true;
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)0 );

				} else if ( "c:barChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)0 );

				} else if ( "c:area3DChart".equals( id ) ) {
					is3d = true;
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)2 );

				} else if ( "c:areaChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)2 );

				} else if ( "c:bubbleChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)9 );

				} else if ( "c:doughnutChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)7 );
					// Doughnut, of-pie and pie groups are remembered so the first two become the
					// plot's axes in place of those in axisList.
					pieCoords.add( coords );

				} else if ( "c:line3DChart".equals( id ) ) {
					is3d = true;
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)1 );

				} else if ( "c:lineChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)1 );

				} else if ( "c:ofPieChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)10 );
					pieCoords.add( coords );

				} else if ( "c:pie3DChart".equals( id ) ) {
					is3d = true;
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)6 );
					pieCoords.add( coords );

				} else if ( "c:pieChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)6 );
					pieCoords.add( coords );

				} else if ( "c:radarChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)11 );

				} else if ( "c:scatterChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)8 );

				} else if ( "c:stockChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)1 );
					newFlag = 1;

				} else if ( "c:surfaceChart".equals( id ) ) {
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)13 );

				} else if ( "c:surface3DChart".equals( id ) ) {
					is3d = true;
					coords = plotArea.createAxesImpl( 0 );
					group = resolvePlotGroup( coords, (short)13 );

				} else if ( "c:catAx".equals( id ) ) {
					int axisType;
					// The returned axis's type, not the element name, decides whether a value axis
					// has now been seen, so any axis element whose id was bound to a value-type
					// axis counts.
					axisType = readAxis( AXIS_CATEGORY, ySeen, e ).getType();
					if ( axisType == AXIS_TYPE_VALUE )
						ySeen = true;

				} else if ( "c:valAx".equals( id ) ) {
					int axisType;
					axisType = readAxis( AXIS_VALUE, ySeen, e ).getType();
					if ( axisType == AXIS_TYPE_VALUE )
						ySeen = true;

				} else if ( "c:dateAx".equals( id ) ) {
					int axisType;
					axisType = readAxis( AXIS_DATE, ySeen, e ).getType();
					if ( axisType == AXIS_TYPE_VALUE )
						ySeen = true;

				} else if ( "c:serAx".equals( id ) ) {
					int axisType;
					axisType = readAxis( AXIS_SERIES, ySeen, e ).getType();
					if ( axisType == AXIS_TYPE_VALUE )
						ySeen = true;

				} else if ( "c:dTable".equals( id ) ) {
					readDataTable( plotArea.m_chart, e );
				}

				// Only chart-type elements create a group; axis, data-table and other children
				// leave group null.
				if ( group != null ) {
					group.set3D( is3d );

					readChartTypeGroup( plotArea, group, e );

					if ( newFlag != 0 )
						group.setStock();
				}
			}
		}
		int index;
		// Null slots in the vector are skipped and display order follows vector position; for
		// example, order values 2 and 0 give the series in slot 0 display order 0 and the one in
		// slot 2 display order 2.
		for ( index = 0; index < this.series.size(); index++ ) {
			ChartSeries s;
			try {
				s = (ChartSeries)this.series.get( index );
				if ( s != null )
					s.setDisplayOrder( index );
			}
			catch ( XmlParseException exception ) {
			}
		}

		// Renumbering and the data refresh run after display orders are set, so both see the final
		// order.
		plotArea.reorderSeriesIndexes();

		chartData.refreshSeries();

		// Pie-like groups take precedence: the first goes to slot 0, a second to slot 1, and
		// further ones and axisList are not used. Otherwise each recorded axes group goes to slot
		// 0 or 1 by its primary flag.
		if ( pieCoords.size() > 0 ) {
			plotArea.setAxes( (chart2.AxesGroup)pieCoords.get( 0 ), 0 );
			if ( pieCoords.size() > 1 )
				plotArea.setAxes( (chart2.AxesGroup)pieCoords.get( 1 ), 1 );
		} else {
			for ( int i = 0; i < axisList.size(); i ++ ) {
				chart2.AxesGroup c = (chart2.AxesGroup)axisList.get( i );
				plotArea.setAxes( c, c.isPrimary() ? 0 : 1 );
			}
		}
		// chartType holds the combined type that resolvePlotGroup built up over every group in
		// this plot area.
		chartContext.getChart().setChartType( chartType );
	}

	/**
	 * Updates the running chartType and makes the plot group. The first group sets chartType to
	 * its type; a different type switches it to 5. While mixed, a type rejected by
	 * checkValidCombinationType is made as 0, and if the previous running type was 0 chartType
	 * returns to 0. Example: bar (0) then scatter (8) sets 5, builds the scatter as type 0, and
	 * restores chartType to 0.
	 */
	private chart2.PlotGroup resolvePlotGroup( chart2.AxesGroup c, short type )
	{
		short prevChartType = chartType;
		if ( type != prevChartType ) {
			if ( chartType == -1 )
				chartType = type;
			else
				chartType = 5;
		}

		if ( chartType == 5 && !checkValidCombinationType( type ) ) {
			type = 0;
			if ( type == prevChartType )
				chartType = type;
		}

		return c.makePlotGroup( type );
	}

	/**
	 * @return true if the given plot group type can be combined with other types in a mixed chart.
	 */
	public static boolean checkValidCombinationType( short type )
	{
		// Only types 0 to 3 pass; every other type is rejected.
		return type == 0 || type == 1
			|| type == 2 || type == 3;
	}

	/**
	 * Fills a plot group from a chart-type element. axId children bind to the x, y and z axes of
	 * one axes group; series are read and added; group-wide settings follow; and, if any axId was
	 * read, the axes group and plot group are linked both ways at the end. Gap width starts at 150
	 * and changes only with an explicit c:gapWidth.
	 */
	private void readChartTypeGroup( PlotArea plotArea,
		chart2.PlotGroup group, Element element ) throws XmlParseException
	{
		Element child;
		short chartType;
		chart2.AxesGroup c = null;
		int i, j;
		NodeList list;

		int axis = 0;
		ArrayList seriesInfos = new ArrayList();
		chartType = group.getType();

		group.setGapWidth( 150 );

		list = XmlUtil.getChildNodesByTagName( element, "c:axId" );
		if ( list != null ) {
			// The first axId picks the axes group: an id already bound reuses that axis's group,
			// so groups sharing an id share axes; otherwise a new group is created. The second id
			// binds to its y axis and every later id to z. Example: unseen ids 10 and 20 create a
			// group with 10 as x and 20 as y.
			for ( i = 0; i < list.getLength(); i++ ) {
				child = (Element)list.item(i);
				int id = XmlUtil.getAttributeAsInt( child, "val" );
				Axis axisImpl;
				if ( axis == 0 ) {
					if ( axisById.get( String.valueOf( id ) ) != null )
						c = ((Axis)axisById.get( String.valueOf( id ) )).getAxes();
					else
						c = plotArea.createAxesImpl( 0 );
					if ( !axisList.contains( c ) )
						axisList.add( c );
					axisImpl = c.getXAxisImpl();
				} else if ( axis == 1 ) {
					axisImpl = c.getYAxisImpl();
				} else {
					axisImpl = c.getZAxisImpl();
				}
				axisById.put( String.valueOf( id ), axisImpl );
				axis++;
			}
		}

		// Each series is read in full before being added, and its SeriesReadInfo is kept so the
		// group-level c:shape below can skip series that carried their own shape.
		list = XmlUtil.getChildNodesByTagName( element, "c:ser" );
		if ( list != null ) {
			for ( i = 0; i < list.getLength(); i++ ) {
				child = (Element)list.item(i);
				SeriesReadInfo series = readSeries( plotArea, child );
				seriesInfos.add( series );
				group.addSeries( series.getSeries() );
			}
		}

		// A group-level shape applies to every series without its own c:shape; with several
		// c:shape elements, the last one applies.
		list = XmlUtil.getChildNodesByTagName( element, "c:shape" );
		if ( list != null ) {
			for ( i = 0; i < list.getLength(); i++ ) {
				child = (Element)list.item(i);
				int shapeType = parseShapeType( XmlUtil.getAttribute( child, "val" ) );
				for ( j = 0; j < seriesInfos.size(); j++) {
					SeriesReadInfo info = (SeriesReadInfo)seriesInfos.get( j );
					if ( !info.isShapeRead() )
						applyShape( info.getSeries(), shapeType );
				}
			}
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:varyColors" );
		if ( child != null )
			group.setVaryColors( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:radarStyle" );
		if ( child != null )
			group.m_nRadarStyle = parseRadarStyle( XmlUtil.getAttribute( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:wireframe" );
		if ( child != null )
			group.m_bWireframe = XmlUtil.getAttributeAsBoolean( child, "val" );

		child = XmlUtil.getChildNodeByTagName( element, "c:dropLines" );
		if ( child != null )
			readLineFormat( group.getStockDropLines().getRWLine(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:gapDepth" );
		if ( child != null )
			group.setGapDepth( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:grouping" );
		if ( child != null ) {
			// For types other than 0 and 4 only percent-stacked and stacked are applied; types 0
			// and 4 also turn clustering on for standard. clustered maps to 0 and changes nothing
			// in either branch.
			if ( chartType != 4 && chartType != 0 )
				switch ( parseGrouping( XmlUtil.getAttribute( child, "val" ) ) )
				{
					case 1:
						group.setPercent( true );
						group.setStacked( true );
						break;
					case 2:
						group.setStacked( true );
						break;

				}
			else
				switch ( parseGrouping( XmlUtil.getAttribute( child, "val" ) ) )
				{
					case 1:
						group.setPercent( true );
						group.setStacked( true );
						break;
					case 2:
						group.setStacked( true );
						break;
					case 3:
						group.setClustered( true );
						break;
					case 4:
						group.setClustered( false );
						break;
				}
		}

		// Runs after grouping, so grouping used the type the group was created with. A bar
		// direction, and also null or unknown text because parseBarDir defaults to bar, sets type
		// 4; col leaves the type unchanged.
		child = XmlUtil.getChildNodeByTagName( element, "c:barDir" );
		if ( child != null )
			if ( parseBarDir( XmlUtil.getAttribute( child, "val" ) ) == BAR_DIR_BAR )
				group.setType( (short)4 );

		child = XmlUtil.getChildNodeByTagName( element, "c:gapWidth" );
		if ( child != null )
			group.setGapWidth( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:overlap" );
		// The overlap is stored negated: val 25 is passed as -25.
		if ( child != null )
			group.setOverlap( -XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:serLines" );
		if ( child != null )
			readLineFormat( group.getSeriesLines().getRWLine(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:bubbleScale" );
		if ( child != null )
			group.setBubbleScale( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:firstSliceAng" );
		if ( child != null )
			group.setFirstSliceAngle( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:holeSize" );
		if ( child != null )
			group.setHoleSize( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:hiLowLines" );
		if ( child != null )
			readLineFormat( group.getStockHighLowLines().getRWLine(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:upDownBars" );
		if ( child != null )
			readUpDownBars( group, child );

		child = XmlUtil.getChildNodeByTagName( element, "c:custSplit" );
		if ( child != null )
			readCustomSplit( group, child );

		child = XmlUtil.getChildNodeByTagName( element, "c:ofPieType" );
		if ( child != null )
			group.setBarOfPie( parseOfPieType( XmlUtil.getAttribute( child, "val" ) ) == OF_PIE_BAR );

		child = XmlUtil.getChildNodeByTagName( element, "c:secondPieSize" );
		if ( child != null )
			group.setSecondPieSize( XmlUtil.getAttributeAsInt( child, "val" ) );

		// Stays -1 when c:splitType is absent, in which case c:splitPos matches no case below and
		// is ignored.
		short splitType = -1;
		child = XmlUtil.getChildNodeByTagName( element, "c:splitType" );
		if ( child != null ) {
			splitType = parseSplitType( XmlUtil.getAttribute( child, "val" ) );
			// auto turns on automatic splitting instead of storing a split type; null or unknown
			// text also lands here, since parseSplitType maps it to 0.
			if ( splitType == SPLIT_AUTO )
				group.setAutoSplit( true );
			else
				group.setSplitType( splitType );
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:splitPos" );
		// splitPos is read as an int percent for percent, an int position for pos and a double for
		// val; auto and cust ignore it.
		if ( child != null )
			switch ( splitType )
			{
				case 2:
					group.setSplitPercent( XmlUtil.getAttributeAsInt( child, "val" ) );
					break;
				case 3:
					group.setSplitPosition( XmlUtil.getAttributeAsInt( child, "val" ) );
					break;
				case 4:
					group.setSplitValue( XmlUtil.getAttributeAsDouble( child, "val" ) );
			}

		// c stays null when the element has no c:axId, and then the group is not attached to any
		// axes.
		if ( c != null ) {
			group.setAxes( c );
			c.addPlotGroup( group );
		}
	}


	/**
	 * Split-type codes returned by parseSplitType and tested in readChartTypeGroup.
	 */
	static int SPLIT_AUTO = 0;
	static int SPLIT_CUST = 1;
	static int SPLIT_PERCENT = 2;
	static int SPLIT_POS = 3;
	static int SPLIT_VAL = 4;

	/**
	 * Maps auto, cust, percent, pos and val, case-insensitively, to 0 through 4; null or unknown
	 * text gives 0, the same as auto.
	 */
	private short parseSplitType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("auto") )
				return 0;

			if ( text.equalsIgnoreCase("cust") )
				return 1;

			if ( text.equalsIgnoreCase("percent") )
				return 2;

			if ( text.equalsIgnoreCase("pos") )
				return 3;

			if ( text.equalsIgnoreCase("val") )
				return 4;
		}
		return 0;
	}

	/**
	 * filled, marker and standard map to 0, 1 and 2; null or unknown text gives 0.
	 */
	private int parseRadarStyle( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("filled") )
				return 0;

			if ( text.equalsIgnoreCase("marker") )
				return 1;

			if ( text.equalsIgnoreCase("standard") )
				return 2;
		}
		return 0;
	}


	static int OF_PIE_BAR = 0;
	static int OF_PIE_PIE = 1;

	/**
	 * Null or unknown text counts as bar, so setBarOfPie receives true unless the text is pie.
	 */
	private int parseOfPieType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("bar") )
				return OF_PIE_BAR;

			if ( text.equalsIgnoreCase("pie") )
				return OF_PIE_PIE;
		}
		return OF_PIE_BAR;
	}

	/**
	 * Maps box, cone, coneToMax, cylinder, pyramid and pyramidToMax to 0 through 5; null or
	 * unknown text gives box.
	 */
	private int parseShapeType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("box") )
				return 0;

			if ( text.equalsIgnoreCase("cone") )
				return 1;

			if ( text.equalsIgnoreCase("coneToMax") )
				return 2;

			if ( text.equalsIgnoreCase("cylinder") )
				return 3;

			if ( text.equalsIgnoreCase("pyramid") )
				return 4;

			if ( text.equalsIgnoreCase("pyramidToMax") )
				return 5;
		}
		return 0;
	}

	/**
	 * Sets top ratio and side count for a shape code: box is ratio 100 with 4 sides; cone and
	 * coneToMax ratio 1 with 48 sides; cylinder 48 sides with the ratio untouched; pyramid and
	 * pyramidToMax ratio 1 with 4 sides. Other codes change nothing.
	 */
	private void applyShape( ChartSeries series, int shapeType )
	{
		switch ( shapeType )
		{
			case 0:
				series.setTopRatio( 100 );
				series.setNumSides( 4 );
				break;
			case 1:
			case 2:
				series.setTopRatio( 1 );
				series.setNumSides( 48 );
				break;
			case 3:
				series.setNumSides( 48 );
				break;
			case 4:
			case 5:
				series.setTopRatio( 1 );
				series.setNumSides( 4 );
				break;
		}
	}

	static int BAR_DIR_BAR = 0;
	static int BAR_DIR_COL = 1;

	/**
	 * col gives BAR_DIR_COL; bar, null and unknown text give BAR_DIR_BAR.
	 */
	private int parseBarDir( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("bar") )
				return BAR_DIR_BAR;

			if ( text.equalsIgnoreCase("col") )
				return BAR_DIR_COL;
		}
		return BAR_DIR_BAR;
	}

	/**
	 * Maps clustered, percentStacked, stacked and standard to 0 through 3; null or unknown text
	 * gives 0, the same as clustered.
	 */
	private int parseGrouping( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("clustered") )
				return 0;

			if ( text.equalsIgnoreCase("percentStacked") )
				return 1;

			if ( text.equalsIgnoreCase("stacked") )
				return 2;

			if ( text.equalsIgnoreCase("standard") )
				return 3;
		}
		return 0;
	}

	/**
	 * Reads the first c:secondPiePt child's index into the group's custom split.
	 */
	private void readCustomSplit( chart2.PlotGroup series,
		Element element )
	{
		int valIndex;

		element = XmlUtil.getChildNodeByTagName( element, "c:secondPiePt" );
		valIndex = XmlUtil.getAttributeAsInt( element, "val" );
		series.setCustomSplit( valIndex );
	}

	/**
	 * Marks up/down bars visible as soon as the element exists, then reads the c:spPr of c:upBars
	 * and c:downBars into the group's up and down bar objects.
	 */
	private void readUpDownBars( chart2.PlotGroup series,
		Element element )
	{
		Element child;

		series.setUpDownBarsVisible( true );
		child = XmlUtil.getChildNodeByTagName( element, "c:upBars" );
		readShapeProperties( (chart2.UpDownBars)series.getStockUpBars(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:downBars" );
		readShapeProperties( (chart2.UpDownBars)series.getStockDownBars(), child );
	}

	/**
	 * The line is made visible before any c:spPr is applied, so an element present without shape
	 * properties still shows a line.
	 */
	private void readLineFormat( chart2.ChartLine.RWLineImpl line,
		Element element )
	{
		line.setVisible( true );
		readShapeFormat( line, element );
	}

	/**
	 * Creates a series in the plot area and reads each child in document order. Children that
	 * write to chartData use series.getIndex() as it stands when they are met, so they depend on
	 * c:idx having been read earlier in the element. Returns the series with flags telling the
	 * group whether it had its own shape.
	 */
	private SeriesReadInfo readSeries( PlotArea plotArea, Element element ) throws XmlParseException
	{
		int index;
		NodeList list;
		ChartSeries series;

		series = plotArea.createSeries();
		SeriesReadInfo info = new SeriesReadInfo( series );
		boolean newSeries = true;

		list = element.getChildNodes();
		for ( index = 0; index < list.getLength(); index++ ) {
			Node item = list.item(index);
			if ( item instanceof Element ) {
				Element e = (Element)item;
				String id = item.getNodeName();

				if ( id.equalsIgnoreCase( "c:idx" ) )
					series.setIndex( XmlUtil.getAttributeAsInt( e, "val" ) );

				else if ( id.equalsIgnoreCase( "c:cat" ) )
					readCategories( series, e );

				else if ( id.equalsIgnoreCase( "c:xVal" ) )
					readCategories( series, e );

				else if ( id.equalsIgnoreCase( "c:order" ) ) {
					int orderVal = XmlUtil.getAttributeAsInt( e, "val" );
					// The order is accepted only if it is at least 0 and below the number of c:ser
					// elements in the whole document, not just this group. With 3 series in the
					// part, order 2 goes to slot 2, growing the vector to size 3, while order 3
					// falls back to appending.
					if ( orderVal >= 0 && orderVal < countSeriesElements( element ) ) {
						if ( orderVal >= this.series.size() ) {
							this.series.setSize( orderVal + 1 );
						}
						this.series.set( orderVal, series );
						// An accepted order means the series is already placed, so it is not
						// appended again at the end.
						newSeries = false;
					}
				} else if ( id.equalsIgnoreCase( "c:val" ) )
					readValues( series, e );

				else if ( id.equalsIgnoreCase( "c:yVal" ) )
					readValues( series, e );

				else if ( id.equalsIgnoreCase( "c:tx" ) )
					readSeriesText( series, e );

				else if ( id.equalsIgnoreCase( "c:dLbls" ) ) {
					readDataLabels( series, e );
					info.markLabelsRead();
				}
				else if ( id.equalsIgnoreCase( "c:errBars" ) )
					readErrorBars( series, e );

				else if ( id.equalsIgnoreCase( "c:trendline" ) )
					readTrendline( series.addTrendline(), e );

				else if ( id.equalsIgnoreCase( "c:invertIfNegative" ) )
					series.setInvertNegative( XmlUtil.getAttributeAsBoolean( e, "val" ) );

				else if ( id.equalsIgnoreCase( "c:bubbleSize" ) )
					readBubbleSize( series, e );

				else if ( id.equalsIgnoreCase( "c:bubble3D" ) )
					series.m_bBubble3D = XmlUtil.getAttributeAsBoolean( e, "val" );

				else if ( id.equalsIgnoreCase( "c:marker" ) )
					readMarker( series.m_marker, e, series.getIndex() );

				else if ( id.equalsIgnoreCase( "c:explosion" ) )
					series.setExplosion( XmlUtil.getAttributeAsInt( e, "val" ) );

				else if ( id.equalsIgnoreCase( "c:dPt" ) )
					readDataPoint( series, e );

				else if ( id.equalsIgnoreCase( "c:shape" ) ) {
					applyShape( series, parseShapeType( XmlUtil.getAttribute( e, "val" ) ) );
					// Marking the shape read stops a group-level c:shape from overriding this
					// series' own shape.
					info.markShapeRead();
				}
				else if ( id.equalsIgnoreCase( "c:spPr" ) )
					readShapeProperties( series.getBackDrop(), element );

				else if ( id.equalsIgnoreCase( "c:smooth" ) )
					series.setSmoothedLine( XmlUtil.getAttributeAsBoolean( e, "val" ) );
			}
		}

		// Without an accepted c:order the series goes to the end of the vector.
		if ( newSeries )
			this.series.add( series );

		return info;
	}

	/**
	 * Counts every c:ser in the owning document, across all plot groups; returns 0 when the
	 * element has no owner document, so every order value is then rejected.
	 */
	private int countSeriesElements( Element element )
	{
		Document document = element.getOwnerDocument();
		if ( document == null )
			return 0;
		return document.getElementsByTagName( "c:ser" ).getLength();
	}

	/**
	 * Reads one c:dPt. The point for c:idx is created with a backdrop; explosion,
	 * invert-if-negative and marker are applied to it, and the backdrop is filled from c:spPr when
	 * present or cleared otherwise.
	 */
	private void readDataPoint( ChartSeries series,
		Element element )
	{
		Element child;
		int index = 0;
		DataPoint point = null;

		child = XmlUtil.getChildNodeByTagName( element, "c:idx" );
		if ( child != null ) {
			index = XmlUtil.getAttributeAsInt( child, "val" );
			point = series.createDataPoint( index );
			point.createBackDrop();
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:explosion" );
		if ( child != null )
			point.setExplosion( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:invertIfNegative" );
		if ( child != null )
			point.setInvertNegative( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:marker" );
		if ( child != null )
			readMarker( point.createMarker(), child, series.getIndex() );

		if ( XmlUtil.getChildNodeByTagName( element, "c:spPr" ) != null )
			readShapeProperties( point.getBackDropImpl(), element );

		else
			point.clearBackDrop();
	}

	/**
	 * Applies size, symbol and c:spPr of a c:marker to the writable marker obtained from marker
	 * for v.
	 */
	private void readMarker( chart2.Marker marker, Element element, int v )
	{
		Element child;

		chart2.Marker.RWMarkerImpl rwMarker = marker.getRWMarker( v );

		child = XmlUtil.getChildNodeByTagName( element, "c:size" );
		if ( child != null )
			rwMarker.setSize( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:symbol" );
		if ( child != null )
			rwMarker.setStyle( parseMarkerSymbol( XmlUtil.getAttribute( child, "val" ) ) );

		readShapeFormat( rwMarker, element );
	}

	/**
	 * Maps marker symbol names to style codes; none, picture, null and unknown text all give 0.
	 */
	private short parseMarkerSymbol( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("circle") )
				return 8;

			if ( text.equalsIgnoreCase("dash") )
				return 7;

			if ( text.equalsIgnoreCase("diamond") )
				return 2;

			if ( text.equalsIgnoreCase("dot") )
				return 6;

			if ( text.equalsIgnoreCase("none") )
				return 0;

			if ( text.equalsIgnoreCase("picture") )
				return 0;

			if ( text.equalsIgnoreCase("plus") )
				return 9;

			if ( text.equalsIgnoreCase("square") )
				return 1;

			if ( text.equalsIgnoreCase("star") )
				return 5;

			if ( text.equalsIgnoreCase("triangle") )
				return 3;

			if ( text.equalsIgnoreCase("x") )
				return 4;
		}
		return 0;
	}

	/**
	 * Bubble sizes use the same numRef/numLit reading as values, targeting TARGET_BUBBLE_SIZE.
	 */
	private void readBubbleSize( ChartSeries series,
		Element element ) throws XmlParseException
	{
		readNumericData( element, series, TARGET_BUBBLE_SIZE );
	}

	/**
	 * Both c:val and c:yVal go to TARGET_VALUES.
	 */
	private void readValues( ChartSeries series,
		Element element ) throws XmlParseException
	{
		readNumericData( element, series, TARGET_VALUES );
	}

	/**
	 * Reads category or x data into TARGET_CATEGORIES. Reference formulas from c:multiLvlStrRef
	 * and c:strRef are converted by the package director before being stored, c:strLit becomes a
	 * text value array, and numeric sources go to readNumericData.
	 */
	private void readCategories( ChartSeries series,
		Element element ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:multiLvlStrRef" );
		if ( child != null ) {
			String refSpec = getReferenceFormula( child );

			refSpec = serialContext.getXlsxDirector().convertReference( refSpec );

			chartData.setValueFormula( series.getIndex(), TARGET_CATEGORIES,
				refSpec );
		}
		child = XmlUtil.getChildNodeByTagName( element, "c:strRef" );
		if ( child != null ) {
			String refSpec = getReferenceFormula( child );

			refSpec = serialContext.getXlsxDirector().convertReference( refSpec );
			chartData.setValueFormula( series.getIndex(), TARGET_CATEGORIES, refSpec );
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:strLit" );
		if ( child != null )
			readCellValues( chartData, series.getIndex(), TARGET_CATEGORIES, VALUE_TYPE_TEXT, child );

		child = XmlUtil.getChildNodeByTagName( element, "c:numLit" );
		// readNumericData looks up c:numRef and c:numLit itself, so it is handed the outer
		// element, not child.
		if ( child != null )
			readNumericData( element, series, TARGET_CATEGORIES );

		child = XmlUtil.getChildNodeByTagName( element, "c:numRef" );
		if ( child != null )
			readNumericData( element, series, TARGET_CATEGORIES );
	}

	/**
	 * Returns the text of a c:f child, or the element's own text when there is none.
	 */
	private String getReferenceFormula( Element element )
	{
		Element child = XmlUtil.getChildNodeByTagName( element, "c:f" );
		if ( child != null )
			return XmlUtil.getValue( child );

		return XmlUtil.getValue( element );
	}

	/**
	 * Read the numRef and numLit value sources of a series.
	 * @param element the element holding the value sources.
	 * @param series the series the values belong to.
	 * @param valueTarget the value being read; one of
	 * {@link #TARGET_VALUES}, {@link #TARGET_CATEGORIES},
	 * {@link #TARGET_BUBBLE_SIZE}, or {@link #TARGET_NAME}.
	 */
	private void readNumericData( Element element, ChartSeries series, int valueTarget )
		throws XmlParseException
	{
		// A numRef formula is converted before being stored, and a numLit is read as a numeric
		// value array; when both are present both are stored for the same target.
		Element child = XmlUtil.getChildNodeByTagName( element, "c:numRef" );
		if ( child != null ) {
			String refSpec = getReferenceFormula( child );
			refSpec = serialContext.getXlsxDirector().convertReference( refSpec );
			chartData.setValueFormula( series.getIndex(), valueTarget, refSpec );
		}
		child = XmlUtil.getChildNodeByTagName( element, "c:numLit" );
		if ( child != null )
			readCellValues( chartData, series.getIndex(), valueTarget, VALUE_TYPE_NUMBER, child );
	}

	/**
	 * Value targets telling chartData which part of a series a formula, text or array fills.
	 */
	static int TARGET_NAME = 0;
	static int TARGET_VALUES = 1;
	static int TARGET_CATEGORIES = 2;
	static int TARGET_BUBBLE_SIZE = 3;

	/**
	 * Value types for readCellValues: numbers are read as doubles, text as strings.
	 */
	static int VALUE_TYPE_NUMBER = 0;
	static int VALUE_TYPE_TEXT = 1;

	/**
	 * Reads a c:trendline into a newly added trendline. Equation and R-squared display start on
	 * and are switched off only by explicit dispEq or dispRSqr values; other settings change only
	 * when their element is present, and the line format from c:spPr is applied last.
	 */
	private void readTrendline( TrendLine trendline, Element element ) throws XmlParseException
	{
		Element child;

		trendline.setDisplayEquation( true );
		trendline.setDisplayRSquared( true );

		child = XmlUtil.getChildNodeByTagName( element, "c:backward" );
		if ( child != null )
			trendline.setForecastBackward( XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:dispEq" );
		if ( child != null )
			trendline.setDisplayEquation( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:dispRSqr" );
		if ( child != null )
			trendline.setDisplayRSquared( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:forward" );
		if ( child != null )
			trendline.setForecastForward( XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:intercept" );
		if ( child != null )
			trendline.setIntercept( XmlUtil.getAttributeAsDouble( child, "val" ), true, false );

		child = XmlUtil.getChildNodeByTagName( element, "c:name" );
		if ( child != null )
			trendline.setName( XmlUtil.getValue( child ), false, false );

		child = XmlUtil.getChildNodeByTagName( element, "c:order" );
		if ( child != null )
			trendline.setOrder( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:period" );
		if ( child != null )
			trendline.setPeriod( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:trendlineType" );
		if ( child != null )
			trendline.m_sType = parseTrendlineType( XmlUtil.getAttribute( child, "val" ) );

		readShapeFormat( trendline.getRWLine(), element );
	}

	/**
	 * Maps trendline type names to the model's codes; linear gives -1, while poly, null and
	 * unknown text all give 0.
	 */
	private short parseTrendlineType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("exp") )
				return 1;

			if ( text.equalsIgnoreCase("linear") )
				return -1;

			if ( text.equalsIgnoreCase("log") )
				return 2;

			if ( text.equalsIgnoreCase("movingAvg") )
				return 4;

			if ( text.equalsIgnoreCase("poly") )
				return 0;

			if ( text.equalsIgnoreCase("power") )
				return 3;
		}
		return 0;
	}

	/**
	 * Direction and bar-type codes used by readErrorBars and the parsers below.
	 */
	static int ERR_DIR_X = 0;
	static int ERR_DIR_Y = 1;
	static int ERR_BAR_BOTH = 0;
	static int ERR_BAR_MINUS = 1;
	static int ERR_BAR_PLUS = 2;

	/**
	 * Turns c:errBars into up to two error bars. Direction defaults to y and type to both; without
	 * c:errValType no bar is fetched and later settings have nothing to apply to. Custom and
	 * standard-error types stop reading at once. Bars are picked by index: 1 and 2 for plus and
	 * minus in x, 3 and 4 in y, so y with plus gives only bar 3 and x with both gives bars 1 and
	 * 2.
	 */
	private void readErrorBars( ChartSeries series, Element element ) throws XmlParseException
	{
		chart2.ErrorBar plus = null, minus = null;
		int errDir = ERR_DIR_Y;
		int errBarType = ERR_BAR_BOTH;
		int errValType;
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:errDir" );
		if ( child != null )
			errDir = parseErrDir( XmlUtil.getAttribute( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:errBarType" );
		if ( child != null )
			errBarType = parseErrBarType( XmlUtil.getAttribute( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:errValType" );
		if ( child != null ) {
			errValType = parseErrValType( XmlUtil.getAttribute( child, "val" ) );
			if ( errValType == ERR_TYPE_CUSTOM || errValType == ERR_TYPE_STD_ERR )
				return;

			if ( errBarType == ERR_BAR_BOTH ) {
				plus = series.getErrorBar( errDir != ERR_DIR_Y ? 1 : 3 );
				minus = series.getErrorBar( errDir != ERR_DIR_Y ? 2 : 4 );
			} else if ( errBarType == ERR_BAR_PLUS ) {
				plus = series.getErrorBar( errDir != ERR_DIR_Y ? 1 : 3 );
			} else if ( errBarType == ERR_BAR_MINUS ) {
				minus = series.getErrorBar( errDir != ERR_DIR_Y ? 2 : 4 );
			}
			if ( plus != null ) {
				plus.setVisible( true );
				plus.setValueType( errValType );
			}

			if ( minus != null ) {
				minus.setVisible( true );
				minus.setValueType( errValType );
			}
		}

		// A true noEndCap hides end caps on whichever bars were fetched.
		child = XmlUtil.getChildNodeByTagName( element, "c:noEndCap" );
		if ( child != null ) {
			boolean b = XmlUtil.getAttributeAsBoolean( child, "val" );

			if ( plus != null )
				plus.setShowEndCap( !b );

			if ( minus != null )
				minus.setShowEndCap( !b );
		}

		// The same fixed value goes to both fetched bars.
		child = XmlUtil.getChildNodeByTagName( element, "c:val" );
		if ( child != null ) {
			double value = XmlUtil.getAttributeAsDouble( child, "val" );

			if ( plus != null )
				plus.setValue( value );

			if ( minus != null )
				minus.setValue( value );
		}

		// Only one line format is read: the plus bar's when there is one, otherwise the minus
		// bar's.
		if ( plus != null )
			readShapeFormat( plus.getRWLine(), element );

		else if ( minus != null )
			readShapeFormat( minus.getRWLine(), element );
	}

	/**
	 * Error value types; these numbers are also passed straight to setValueType.
	 */
	static int ERR_TYPE_CUSTOM = 0;
	static int ERR_TYPE_FIXED = 1;
	static int ERR_TYPE_PERCENT = 2;
	static int ERR_TYPE_STD_DEV = 3;
	static int ERR_TYPE_STD_ERR = 4;

	/**
	 * cust, fixedVal, percentage, stdDev and stdErr map to 0 through 4; null or unknown text gives
	 * custom, which readErrorBars then skips.
	 */
	private int parseErrValType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("cust") )
				return ERR_TYPE_CUSTOM;

			if ( text.equalsIgnoreCase("fixedVal") )
				return ERR_TYPE_FIXED;

			if ( text.equalsIgnoreCase("percentage") )
				return ERR_TYPE_PERCENT;

			if ( text.equalsIgnoreCase("stdDev") )
				return ERR_TYPE_STD_DEV;

			if ( text.equalsIgnoreCase("stdErr") )
				return ERR_TYPE_STD_ERR;
		}
		return ERR_TYPE_CUSTOM;
	}

	/**
	 * Null or unknown text gives x, while readErrorBars uses y when c:errDir is absent.
	 */
	private int parseErrDir( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("x") )
				return ERR_DIR_X;

			if ( text.equalsIgnoreCase("y") )
				return ERR_DIR_Y;
		}
		return ERR_DIR_X;
	}

	/**
	 * minus and plus give their own codes; both, null and unknown text give both.
	 */
	private int parseErrBarType( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("both") )
				return ERR_BAR_BOTH;

			if ( text.equalsIgnoreCase("minus") )
				return ERR_BAR_MINUS;

			if ( text.equalsIgnoreCase("plus") )
				return ERR_BAR_PLUS;
		}
		return ERR_BAR_BOTH;
	}

	/**
	 * Scale codes; SCALE_CATEGORY is compared with the crossing axis's scale type in readAxis.
	 */
	static int SCALE_CATEGORY = 0;
	static int SCALE_VALUE = 1;
	static int SCALE_DATE = 2;
	static int SCALE_SERIES = 3;

	/**
	 * Reads series data labels: each c:dLbl becomes a per-point label first, then leader-line
	 * visibility and format are applied, and the shared fields are read into the series label
	 * last.
	 */
	private void readDataLabels( ChartSeries series,
		Element element )
	{
		Element child;
		chart2.DataLabel label;

		label = series.getDataLabel();

		NodeList labels = XmlUtil.getChildNodesByTagName( element, "c:dLbl" );
		for ( int i = 0; i < labels.getLength(); i++ )
			readDataLabel( series, (Element)labels.item( i ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:showLeaderLines" );
		if ( child != null )
			label.getLeaderLines().setVisible( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:leaderLines" );
		if ( child != null )
			readShapeFormat( label.getLeaderLines().getRWLine(), child );

		readDataLabelFields( element, label );
	}

	/**
	 * Reads fields shared by series-level and point-level labels. Each show flag with a non-zero
	 * val adds its own code through addShowType; the codes are distinct powers of two, so several
	 * flags combine. Number format, text properties and fill follow.
	 */
	private void readDataLabelFields( Element element, chart2.DataLabel label )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:delete" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsBoolean( child, "val" ) )
				label.delete();

		child = XmlUtil.getChildNodeByTagName( element, "c:dLblPos" );
		if ( child != null )
			label.setPosition( parseLabelPosition( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:separator" );
		if ( child != null )
			label.setSeparator( XmlUtil.getValue( child ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:showBubbleSize" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				label.addShowType( (short)16 );

		child = XmlUtil.getChildNodeByTagName( element, "c:showCatName" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				label.addShowType( (short)2 );

		child = XmlUtil.getChildNodeByTagName( element, "c:showPercent" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				label.addShowType( (short)8 );

		child = XmlUtil.getChildNodeByTagName( element, "c:showSerName" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				label.addShowType( (short)1 );

		child = XmlUtil.getChildNodeByTagName( element, "c:showVal" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsInt( child, "val" ) != 0 )
				label.addShowType( (short)4 );

		child = XmlUtil.getChildNodeByTagName( element, "c:numFmt" );
		if ( child != null )
			readNumberFormat( label.getLabelImpl(), child );

		readTextProperties( label.getLabelImpl(), element );

		readDefaultFormat( label.getLabelImpl(), element );
	}

	/**
	 * Parses formatCode with the data source's group and locale info. When parsing fails, the
	 * parser is restarted and its text kept as the bad-format string, and the label still receives
	 * a format built from it. sourceLinked is applied on its own.
	 */
	private void readNumberFormat( ChartText label, Element element )
	{
		if ( XmlUtil.hasAttribute( element, "formatCode" ) ) {
			String format = XmlUtil.getAttribute( element, "formatCode" );
			if ( format != null ) {
				StringParser parser = new StringParser( chartData.getGroup(), new BiffString( format ) );
				ValueFormat valueFormat = new ValueFormat();
				if ( !valueFormat.parse( chartData.getGroup(), parser,
					null, chartData.getGroup().getBasicLocaleInfo( 1073741828 ) ) ) {
					parser.restart();
					valueFormat.m_cbBadFormat = new BiffString( parser.toString() );
				}
				label.setValueFormat( chartData.m_fcChart.makeValueFormat( valueFormat ) );
			}
		}

		if ( XmlUtil.hasAttribute( element, "sourceLinked" ) )
			label.setValueFormatLinked( XmlUtil.getAttributeAsBoolean( element, "sourceLinked" ) );
	}

	/**
	 * Maps label position names to codes 1 through 9; null or unknown text gives 0.
	 */
	private short parseLabelPosition( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("b") )
				return 6;

			if ( text.equalsIgnoreCase("bestFit") )
				return 9;

			if ( text.equalsIgnoreCase("ctr") )
				return 3;

			if ( text.equalsIgnoreCase("inBase") )
				return 4;

			if ( text.equalsIgnoreCase("inEnd") )
				return 2;

			if ( text.equalsIgnoreCase("l") )
				return 7;

			if ( text.equalsIgnoreCase("outEnd") )
				return 1;

			if ( text.equalsIgnoreCase("r") )
				return 8;

			if ( text.equalsIgnoreCase("t") )
				return 5;
		}
		return 0;
	}

	/**
	 * Reads one c:dLbl into the label created for its c:idx: layout, explicit text and shared
	 * fields; when c:tx exists the label's text is also copied into a new style.
	 */
	private void readDataLabel( ChartSeries series, Element element )
	{
		Element child;
		chart2.DataLabel dataLabel = null;

		child = XmlUtil.getChildNodeByTagName( element, "c:idx" );
		if ( child != null ) {
			int index = XmlUtil.getAttributeAsInt( child, "val" );
			dataLabel = series.createDataLabel( index );
		}

		readLayout( dataLabel.getLabelImpl(), element );

		readTitleText( dataLabel.getLabelImpl(), element );

		readDataLabelFields( element, dataLabel );
		if ( XmlUtil.getChildNodeByTagName( element, "c:tx" ) != null )
			dataLabel.createStyle().setText( dataLabel.getLabelImpl().getText(), true );
	}

	/**
	 * Reads a series name: a c:strRef formula is converted and stored as the TARGET_NAME formula,
	 * and a c:v directly under c:tx is stored as the name text.
	 */
	private void readSeriesText( ChartSeries series,
		Element element )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:strRef" );
		if ( child != null ) {
			String refSpec = getReferenceFormula( child );

			refSpec = serialContext.getXlsxDirector().convertReference( refSpec );
			chartData.setValueFormula( series.getIndex(), TARGET_NAME, refSpec );
		}
		child = XmlUtil.getChildNodeByTagName( element, "c:v" );
		if ( child != null )
			chartData.setValueText( series.getIndex(), TARGET_NAME, XmlUtil.getValue( child ) );
	}

	/**
	 * Reads an axis element against the axis bound to its c:axId by readChartTypeGroup; an unbound
	 * axis or crossAx id raises AssertionError. It sets the scale kind and default ticks, applies
	 * crossing, gridlines, ticks, title, text, number format and deletion, then reads the scale
	 * matching axisType. The axis is returned so readPlotArea can update ySeen.
	 */
	private Axis readAxis( int axisType, boolean ySeen, Element element ) throws XmlParseException
	{
		Element child;
		Axis axis;
		short xText = 0, yText = -1;
		Axis crossesAxis;

		axis = null;
		crossesAxis = null;

		child = XmlUtil.getChildNodeByTagName( element, "c:axId" );
		if ( child != null ) {
			int id = XmlUtil.getAttributeAsInt( child, "val" );

			axis = (Axis)axisById.get( String.valueOf( id ) );
			if ( axis == null )
				throw new AssertionError();

			xText = axis.getType();
			// A value-type axis after one has already been seen moves its axes group to secondary.
			if ( xText == AXIS_TYPE_VALUE && ySeen )
				axis.getAxes().setPrimary( false );

			axis.setScaleType( (short)axisType );
			// Outside major ticks are the default; a c:majorTickMark below overrides it.
			axis.setMajorTickStyle( TICK_OUTSIDE );
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:crossAx" );
		if ( child != null ) {
			int id = XmlUtil.getAttributeAsInt( child, "val" );

			crossesAxis = (Axis)axisById.get( String.valueOf( id ) );
			if ( crossesAxis == null )
				throw new AssertionError();
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:scaling" );
		if ( child != null )
			readScaling( axis, child );

		child = XmlUtil.getChildNodeByTagName( element, "c:crosses" );
		if ( child != null ) {
			String text = XmlUtil.getAttribute( child, "val" );
			// Crossing settings go to the crossed axis's scale when c:crossAx was read, otherwise
			// to this axis's own scale; max and min set their flags and any other text sets
			// automatic intersection.
			chart2.AxisScale scale = crossesAxis != null ? crossesAxis.getScale() : axis.getScale();
			if ( text.equalsIgnoreCase( "max" ) )
				scale.m_bCrossMax = true;

			else if ( text.equalsIgnoreCase( "min" ) )
				scale.m_bCrossMin = true;

			else
				scale.m_bAutoIntersection = true;
		}

		child = XmlUtil.getChildNodeByTagName( element, "c:auto" );
		if ( child != null )
			axis.setAxisAuto( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:noMultiLvlLbl" );
		if ( child != null )
			axis.setNoMultiLvlLbl( XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:crossesAt" );
		// crossesAt is stored on the crossed axis's scale.
		if ( child != null )
			crossesAxis.getScale().setCrossesAt( XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:majorGridlines" );
		if ( child != null )
			readLineFormat( axis.getMajorGrid().getRWLine(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:minorGridlines" );
		if ( child != null )
			readLineFormat( axis.getMinorGrid().getRWLine(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:majorTickMark" );
		if ( child != null )
			axis.setMajorTickStyle( parseTickMark( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:minorTickMark" );
		if ( child != null )
			axis.setMinorTickStyle( parseTickMark( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:tickLblPos" );
		if ( child != null )
			axis.setTickLabelPosition( parseTickLabelPos( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:title" );
		if ( child != null ) {
			ChartTitle title = axis.getTitle();
			readTitle( title, null, child );

			// The title is sent to the data source under this axis's type, with 1 for a secondary
			// value axis and 0 otherwise; a title read from a strRef is stored as a formula.
			int type = 0;
			if ( xText == AXIS_TYPE_VALUE && ySeen )
				type = 1;

			if ( title.isFormula() )
				chartData.getAxisTexts().setAxisTitleAsFormula( xText, type,
					title.getBuffer().toString() );

			else
				chartData.getAxisTexts().setAxisTitle( xText, type,
					title.getBuffer().toString() );

			// Titles of vertical axes get orientation type 2.
			if ( axis.isVertical() )
				title.getTextStyle().setOrientationType( 2 );
		}

		readTextProperties( axis.getLabels(), element );

		readDefaultFormat( axis.getLabels(), element );

		child = XmlUtil.getChildNodeByTagName( element, "c:numFmt" );
		if ( child != null )
			readNumberFormat( axis.getLabels(), child );

		child = XmlUtil.getChildNodeByTagName( element, "c:delete" );
		if ( child != null )
			if ( XmlUtil.getAttributeAsBoolean( child, "val" ) )
				axis.setVisible( false );

		// Scale detail follows the element kind, not the axis type; a value axis also receives the
		// crossing category scale so c:crossBetween can be stored there.
		switch ( axisType )
		{
			case 0:
				readCategoryScale( element, axis.getCategoryScale() );
				break;
			case 1:
				chart2.CategoryScale catScale = null;
				if ( crossesAxis != null )
					if ( crossesAxis.getScale().getType() == SCALE_CATEGORY )
						catScale = crossesAxis.getCategoryScale();
				readValueScale( element, axis.getValueScale(), catScale );
				break;
			case 2:
				readDateScale( element, axis.getTimeScale() );
				break;
			case 3:
				readCategoryScale( element, axis.getSeriesScale() );
		}
		return axis;
	}

	/**
	 * Tick style codes, matching what parseTickMark returns.
	 */
	static short TICK_CROSS = 0;
	static short TICK_INSIDE = 1;
	static short TICK_NONE = 2;
	static short TICK_OUTSIDE = 3;

	/**
	 * high, low and nextTo map to 2, 1 and 3; none, null and unknown text give 0.
	 */
	private short parseTickLabelPos( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("high") )
				return 2;

			if ( text.equalsIgnoreCase("low") )
				return 1;

			if ( text.equalsIgnoreCase("nextTo") )
				return 3;

			if ( text.equalsIgnoreCase("none") )
				return 0;
		}
		return 0;
	}

	/**
	 * cross, in, none and out map to 0 through 3, matching the TICK constants; null or unknown
	 * text gives cross.
	 */
	private short parseTickMark( String mark )
	{
		if ( mark != null ) {
			if ( mark.equalsIgnoreCase("cross") )
				return 0;

			if ( mark.equalsIgnoreCase("in") )
				return 1;

			if ( mark.equalsIgnoreCase("none") )
				return 2;

			if ( mark.equalsIgnoreCase("out") )
				return 3;
		}
		return 0;
	}

	/**
	 * Applies label offset, tick-label skip and tick-mark skip when present; used for both
	 * category and series axes.
	 */
	private void readCategoryScale( Element element,
		chart2.BaseCategoryScale catScale ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:lblOffset" );
		if ( child != null )
			catScale.setOffset( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:tickLblSkip" );
		if ( child != null )
			catScale.setTickLabelFrequency( XmlUtil.getAttributeAsInt( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:tickMarkSkip" );
		if ( child != null )
			catScale.setTickFrequency( XmlUtil.getAttributeAsInt( child, "val" ) );
	}


	static int CROSS_BETWEEN = 0;
	static int CROSS_MID_CATEGORY = 1;

	/**
	 * midCat gives CROSS_MID_CATEGORY; between, null and unknown text give CROSS_BETWEEN.
	 */
	private int parseCrossBetween( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("between") )
				return CROSS_BETWEEN;

			if ( text.equalsIgnoreCase("midCat") )
				return CROSS_MID_CATEGORY;
		}
		return CROSS_BETWEEN;
	}

	/**
	 * Reads value-axis units. crossBetween is stored on the crossing category scale as true for
	 * between and dropped when there is no such scale. A built-in display unit passes 1 when
	 * c:dispUnitsLbl exists, else 0; a custom unit passes -1 with its value truncated to short and
	 * also keeps the full double.
	 */
	private void readValueScale( Element element,
		ValueScale valueScale, chart2.CategoryScale crossingCatScale ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:crossBetween" );
		if ( child != null && crossingCatScale != null )
			crossingCatScale.setCrossBetween(
				parseCrossBetween( XmlUtil.getAttribute( child, "val" ) ) == CROSS_BETWEEN );

		child = XmlUtil.getChildNodeByTagName( element, "c:majorUnit" );
		if ( child != null )
			valueScale.setMajorUnit( XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:minorUnit" );
		if ( child != null )
			valueScale.setMinorUnit( XmlUtil.getAttributeAsDouble( child, "val" ) );
		child = XmlUtil.getChildNodeByTagName( element, "c:dispUnits" );
		if ( child != null ) {
			Element node = XmlUtil.getChildNodeByTagName( child, "c:builtInUnit" );
			if ( node != null )
				valueScale.setValueScaleDisplayUnit( parseDisplayUnit( XmlUtil.getAttribute( node, "val" ) ),
					(short)( XmlUtil.getChildNodeByTagName( child, "c:dispUnitsLbl" ) != null ? 1 : 0 ) );

			node = XmlUtil.getChildNodeByTagName( child, "c:custUnit" );
			if ( node != null ) {
				valueScale.setValueScaleDisplayUnit( (short)-1, (short)XmlUtil.getAttributeAsInt( node, "val" ) );
				valueScale.displayUnitValue = XmlUtil.getAttributeAsDouble( node, "val" );
			}
		}
	}

	private short parseDisplayUnit( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("hundreds") )
				return 1;

			if ( text.equalsIgnoreCase("thousands") )
				return 2;

			if ( text.equalsIgnoreCase("tenThousands") )
				return 3;

			if ( text.equalsIgnoreCase("hundredThousands") )
				return 4;

			if ( text.equalsIgnoreCase("millions") )
				return 5;

			if ( text.equalsIgnoreCase("tenMillions") )
				return 6;

			if ( text.equalsIgnoreCase("hundredMillions") )
				return 7;

			if ( text.equalsIgnoreCase("billions") )
				return 8;

			if ( text.equalsIgnoreCase("trillions") )
				return 9;
		}
		return 0;
	}

	/**
	 * Major and minor intervals are read as doubles and truncated to int, so 1.5 becomes 1; unit
	 * names go through parseTimeUnit.
	 */
	private void readDateScale( Element element, TimeScale dateScale ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:majorUnit" );
		if ( child != null )
			dateScale.setMajorUnitInterval( (int)XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:minorUnit" );
		if ( child != null )
			dateScale.setMinorUnitInterval( (int)XmlUtil.getAttributeAsDouble( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:baseTimeUnit" );
		if ( child != null )
			dateScale.setBaseUnit( parseTimeUnit( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:majorTimeUnit" );
		if ( child != null )
			dateScale.setMajorUnit( parseTimeUnit( XmlUtil.getAttribute( child, "val" ) ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:minorTimeUnit" );
		if ( child != null )
			dateScale.m_sMinorUnit = parseTimeUnit( XmlUtil.getAttribute( child, "val" ) );
	}

	/**
	 * days, months and years map to 3, 5 and 7; null or unknown text gives 0.
	 */
	private short parseTimeUnit( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("days") )
				return 3;

			if ( text.equalsIgnoreCase("months") )
				return 5;

			if ( text.equalsIgnoreCase("years") )
				return 7;
		}
		return 0;
	}

	/**
	 * Orientation codes from parseOrientation; ORIENT_MAX_MIN reverses the scale.
	 */
	static int ORIENT_MAX_MIN = 0;
	static int ORIENT_MIN_MAX = 1;

	/**
	 * Sets reverse order from c:orientation and reads min/max limits for value (1) and date (2)
	 * scales; other scale types only get the orientation. The scale type is read before anything
	 * is changed.
	 */
	private void readScaling( Axis axis,
		Element element ) throws XmlParseException
	{
		Element child;
		int orientation;
		short scalingType;

		scalingType = axis.getScale().getType();

		child = XmlUtil.getChildNodeByTagName( element, "c:orientation" );
		if ( child != null ) {
			orientation = parseOrientation( XmlUtil.getAttribute( child, "val" ) );
			// minMax keeps normal order; maxMin, null and unknown text reverse it.
			axis.getScale().setReverseOrder( orientation == ORIENT_MAX_MIN );
		}

		switch ( scalingType )
		{
			case 1:
				readValueScaleLimits( element, axis.getValueScale() );
				break;
			case 2:
				readDateScaleLimits( element, axis.getTimeScale() );
		}
	}

	/**
	 * Any c:logBase makes the scale logarithmic without its value being read; an explicit max or
	 * min turns off the automatic limit before setting it.
	 */
	private void readValueScaleLimits( Element element, ValueScale scale ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:logBase" );
		if ( child != null )
			scale.setLogarithmic( true );

		child = XmlUtil.getChildNodeByTagName( element, "c:max" );
		if ( child != null ) {
			scale.setAutoMaximum( false );
			scale.setMaximum( XmlUtil.getAttributeAsDouble( child, "val" ) );
		}
		child = XmlUtil.getChildNodeByTagName( element, "c:min" );
		if ( child != null ) {
			scale.setAutoMinimum( false );
			scale.setMinimum( XmlUtil.getAttributeAsDouble( child, "val" ) );
		}
	}

	private int parseOrientation( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("maxMin") )
				return ORIENT_MAX_MIN;

			if ( text.equalsIgnoreCase("minMax") )
				return ORIENT_MIN_MAX;
		}
		return ORIENT_MAX_MIN;
	}

	/**
	 * Same limit handling as value scales, without the logarithmic option.
	 */
	private void readDateScaleLimits( Element element, TimeScale scale ) throws XmlParseException
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:max" );
		if ( child != null ) {
			scale.setAutoMaximum( false );
			scale.setMaximum( XmlUtil.getAttributeAsDouble( child, "val" ) );
		}
		child = XmlUtil.getChildNodeByTagName( element, "c:min" );
		if ( child != null ) {
			scale.setAutoMinimum( false );
			scale.setMinimum( XmlUtil.getAttributeAsDouble( child, "val" ) );
		}
	}

	private void readView3D( chart2.ThreeDFormat view3D, Element element )
	{
	}

	/**
	 * Only a c:manualLayout inside c:layout has an effect; without one the label's location is
	 * left untouched.
	 */
	private void readLayout( ChartText label, Element element )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:layout" );
		if ( child != null ) {
			child = XmlUtil.getChildNodeByTagName( child, "c:manualLayout" );
			if ( child != null )
				readManualLayout( label, child );
		}
	}

	/**
	 * Layout modes: under edge a value is an absolute edge or position, under factor a size or
	 * offset.
	 */
	static int MODE_EDGE = 0;
	static int MODE_FACTOR = 1;

	/**
	 * Walks the manual layout in document order, so each mode element must come before its value
	 * to take effect; every mode starts as factor. Under factor h and w set height and width and x
	 * and y set offsets; under edge they set bottom, right, x and y. Example: yMode edge then y
	 * 0.1 calls setY(0.1), while y 0.1 alone calls setYOffset(0.1).
	 */
	private void readManualLayout( ChartText label, Element element )
	{
		Node item;
		NodeList list;
		int index;
		int hMode = MODE_FACTOR;
		int wMode = MODE_FACTOR;
		int xMode = MODE_FACTOR;
		int yMode = MODE_FACTOR;
		double h, w, x, y;

		chart2.ChartLocation.RWLocation location = label.createLocation();
		list = element.getChildNodes();

		for ( index = 0; index < list.getLength(); index++ ) {
			item = list.item(index);
			if ( item instanceof Element ) {
				Element e = (Element)item;

				if ( "c:hMode".equals( item.getNodeName() ) )
					hMode = parseModeValue( e );

				else if ( "c:h".equals( item.getNodeName() ) ) {
					h = XmlUtil.getAttributeAsDouble( e, "val" );
					if ( hMode == MODE_FACTOR )
						location.setHeight( h );
					else
						location.setBottom( h );

				} else if ( "c:wMode".equals( item.getNodeName() ) )
					wMode = parseModeValue( e );

				else if ( "c:w".equals( item.getNodeName() ) ) {
					w = XmlUtil.getAttributeAsDouble( e, "val" );
					if ( wMode == MODE_FACTOR )
						location.setWidth( w );
					else
						location.setRight( w );

				} else if ( "c:xMode".equals( item.getNodeName() ) )
					xMode = parseModeValue( e );

				else if ( "c:x".equals( item.getNodeName() ) ) {
					x = XmlUtil.getAttributeAsDouble( e, "val" );
					if ( xMode == MODE_FACTOR )
						location.setXOffset( x );
					else
						location.setX( x );

				} else if ( "c:yMode".equals( item.getNodeName() ) )
					yMode = parseModeValue( e );

				else if ( "c:y".equals( item.getNodeName() ) ) {
					y = XmlUtil.getAttributeAsDouble( e, "val" );
					if ( yMode == MODE_FACTOR )
						location.setYOffset( y );
					else
						location.setY( y );

				} else if ( "c:layoutTarget".equals( item.getNodeName() ) )
					location.setInner( "inner".equalsIgnoreCase( XmlUtil.getAttribute( e, "val" ) ) );

			}
		}
	}

	private int parseModeValue( Element element )
	{
		return parseMode( XmlUtil.getAttribute( element, "val" ) );
	}

	/**
	 * edge and factor map to their modes; null or unknown text gives edge, unlike the factor
	 * default used when no mode element appears.
	 */
	private int parseMode( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("edge") )
				return MODE_EDGE;

			if ( text.equalsIgnoreCase("factor") )
				return MODE_FACTOR;
		}
		return MODE_EDGE;
	}

	/**
	 * Applies a legend entry's delete flag as visibility and its text properties; a null item is
	 * skipped.
	 */
	private void readLegendEntry( chart2.LegendItem item, Element element )
	{
		Element child;
		int index;

		if ( item == null )
			return;

		index = -1;

		child = XmlUtil.getChildNodeByTagName( element, "c:delete" );
		if ( child != null )
			item.setVisible( !XmlUtil.getAttributeAsBoolean( child, "val" ) );

		child = XmlUtil.getChildNodeByTagName( element, "c:idx" );
		if ( child != null )
			index = XmlUtil.getAttributeAsInt( child, "val" );

		readTextProperties( item.getLabelImpl(), element );
	}

	/**
	 * Reads rich text from c:tx/c:rich and appends the formula of a c:strRef; only ChartTitle
	 * objects are then flagged as formula titles, so other text objects keep the formula as plain
	 * text.
	 */
	private void readTitleText( ChartText title, Element element )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:tx" );
		if ( child != null ) {
			Element child2 = XmlUtil.getChildNodeByTagName( child, "c:rich" );
			if ( child2 != null )
				readTextProperties( title, child2 );

			child = XmlUtil.getChildNodeByTagName( child, "c:strRef" );
			if ( child != null ) {
				title.appendText( getReferenceFormula( child ) );

				if ( title instanceof ChartTitle )
					((ChartTitle)title).setFormula( true );
			}
		}
	}

	/**
	 * Parses rich text from the c:txPr child when present, otherwise from the element itself, so
	 * callers can pass either a parent element or a c:rich element.
	 */
	private void readTextProperties( ChartText format, Element element )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "c:txPr" );
		if ( child != null )
			element = child;

		// A new parser is made on every call, bound to the workbook and this reader.
		RichTextParser textParser = new RichTextParser( workbook, this );
		textParser.ParseRichText( format, element );
	}

	/**
	 * Wraps the backdrop's fill and line in a ShapeFormat so readShapeFormat writes straight into
	 * them.
	 */
	private void readShapeProperties( BackDrop backDrop, Element element )
	{
		readShapeFormat( new chart2.ShapeFormat( null, backDrop.getFill(), backDrop.getLineStyle() ), element );
	}

	/**
	 * Same wrapping for a text object, but the format is first set to automatic, so only what
	 * c:spPr states replaces it.
	 */
	private void readDefaultFormat( ChartText format, Element element )
	{
		LineFillFormat shapeFormat = new chart2.ShapeFormat( null, format.getFill(), format.getLineStyle() );
		shapeFormat.setAuto();

		readShapeFormat( shapeFormat, element );
	}

	/**
	 * Applies c:spPr: gradient fill, line, no fill, pattern fill, solid fill and outer shadow are
	 * tried in that order. Line properties and no-fill are applied only when the format uses a
	 * line or a fill; without c:spPr nothing changes.
	 */
	private void readShapeFormat( LineFillFormat shapeFormat, Element element )
	{
		Element child, spElement;

		spElement = XmlUtil.getChildNodeByTagName( element, "c:spPr" );
		if ( spElement == null )
			return;
		
		child = XmlUtil.getChildNodeByTagName( spElement, "a:gradFill" );
		if ( child != null ) {
			readGradientFill( shapeFormat, child );
		}
		child = XmlUtil.getChildNodeByTagName( spElement, "a:ln" );
		if ( child != null && shapeFormat.isLineUsed() )
			readLineProperties( shapeFormat.getPen(), child );

		child = XmlUtil.getChildNodeByTagName( spElement, "a:noFill" );
		if ( child != null && shapeFormat.isFillUsed() )
			shapeFormat.getFill().setTransparent();

		child = XmlUtil.getChildNodeByTagName( spElement, "a:pattFill" );
		if ( child != null )
			readPatternFill( shapeFormat, child );

		child = XmlUtil.getChildNodeByTagName( spElement, "a:solidFill" );
		if ( child != null )
			readSolidFill( shapeFormat, child );

		child = XmlUtil.getChildNodeByTagName( spElement, "a:effectLst" );
		if ( child != null )
			if ( XmlUtil.getChildNodeByTagName( child, "a:outerShdw" ) != null )
				shapeFormat.setShadow( true );
	}

	/**
	 * Reads the colour with the package's colour reader and stores the nearest palette index as a
	 * solid fill; nothing happens when the format has no fill.
	 */
	private void readSolidFill( LineFillFormat shapeFormat, Element element )
	{
		int nearColor;

		if ( shapeFormat.isFillUsed() ) {
			xlsx.ColorReader solidFillReader = new xlsx.ColorReader( serialContext.getXlsxDirector() );
			nearColor = solidFillReader.readColor( element );

			shapeFormat.getFill().setSolid( chartContext.getPalette().getNearestPaletteIndex( nearColor, 0 ) );
		}
	}

	// convert hex string into an int
	public final int getHexInt( String text )
	{
		// Digits are accumulated in base 16 regardless of case; a non-hex character is skipped
		// instead of ending the number, and an empty string gives 0. For example, FF0000 gives
		// 16711680, and more than eight digits wrap around int.
		int i, result;
		char c;
		BiffString buffer = new BiffString( text );

		result = 0;
		for ( i = 0; i < buffer.m_nLength; i++ ) {
			c = buffer.m_chars[i];


			if ( (c <= '9') && (c >= '0') )
				result = result * 16 + c - '0';

			else if ( (c <= 'F') && (c >= 'A') )
				result = result * 16 + c - 'A' + 10;

			else if ( (c <= 'f') && (c >= 'a') )
				result = result * 16 + c - 'a' + 10;
		}
		return result;
	}

	/**
	 * Reads a:ln into the pen: width in EMUs, transparency from a:noFill, a solid colour mapped to
	 * the nearest palette index with style 1, then a dash preset; the dash is read last, so it
	 * replaces the style the solid fill set.
	 */
	private void readLineProperties( Pen pen, Element element )
	{
		Element child;

		child = XmlUtil.getChildNodeByTagName( element, "a:noFill" );

		if ( XmlUtil.hasAttribute( element, "w" ) )
			pen.setWidthEMUs( XmlUtil.getAttributeAsInt( element, "w" ) );

		if ( child != null )
			pen.setTransparent();

		child = XmlUtil.getChildNodeByTagName( element, "a:solidFill" );
		if ( child != null ) {
			pen.setStyle( 1 );

			DrawingShapeParser colorReader = new DrawingShapeParser( serialContext );

			int importColor = colorReader.readSolidFill( child );

			int nearestIndex = chartContext.getPalette().getNearestPaletteIndex( importColor, 0 );
			pen.setColor( new app.drawing.ColorValue( nearestIndex ) );
		}
		child = XmlUtil.getChildNodeByTagName( element, "a:prstDash" );
		if ( child != null ) {
			pen.setStyle( parseDashStyle( XmlUtil.getAttribute( child, "val" ) ) );
		}
	}

	/**
	 * Maps preset dash names to pen style codes 1 through 9, with sysDot and dot sharing 2 and
	 * dashDot and sysDashDot sharing 5; null or unknown text gives 0.
	 */
	private int parseDashStyle( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("solid") )
				return 1;

			if ( text.equalsIgnoreCase("sysDot") || text.equalsIgnoreCase("dot") )
				return 2;

			if ( text.equalsIgnoreCase("sysDash") )
				return 3;

			if ( text.equalsIgnoreCase("dash") )
				return 4;

			if ( text.equalsIgnoreCase("dashDot") || text.equalsIgnoreCase("sysDashDot") )
				return 5;

			if ( text.equalsIgnoreCase("lgDash") )
				return 6;

			if ( text.equalsIgnoreCase("lgDashDot") )
				return 7;

			if ( text.equalsIgnoreCase("lgDashDotDot") )
				return 8;

			if ( text.equalsIgnoreCase("sysDashDotDot") )
				return 9;
		}
		return 0;
	}

	/**
	 * Sets a pattern fill from the prst name and the palette indices of a:fgClr and a:bgClr. An
	 * absent colour element leaves 0; one present without a:srgbClr yields -1 from readColorIndex.
	 */
	private void readPatternFill( LineFillFormat shapeFormat, Element element )
	{
		Element child;
		int type, foreground, background;

		type = parsePatternPreset( XmlUtil.getAttribute( element, "prst" ) );
		foreground = 0;
		background = 0;
		child = XmlUtil.getChildNodeByTagName( element, "a:fgClr" );
		if ( child != null )
			foreground = readColorIndex( child );

		child = XmlUtil.getChildNodeByTagName( element, "a:bgClr" );
		if ( child != null )
			background = readColorIndex( child );

		shapeFormat.getFill().setPattern( type, foreground, background );
	}

	/**
	 * Maps pattern preset names to codes 0 through 47, with some pairs sharing a code, such as
	 * vert and ltVert or lgGrid and cross; null or unknown text gives 0.
	 */
	private int parsePatternPreset( String text )
	{
		if ( text != null ) {
			if ( text.equalsIgnoreCase("pct5") )
				return 0;

			if ( text.equalsIgnoreCase("pct50") )
				return 1;

			if ( text.equalsIgnoreCase("ltDnDiag") )
				return 2;

			if ( text.equalsIgnoreCase("vert") || text.equalsIgnoreCase("ltVert") )
				return 3;

			if ( text.equalsIgnoreCase("dashDnDiag") )
				return 4;

			if ( text.equalsIgnoreCase("zigZag") )
				return 5;

			if ( text.equalsIgnoreCase("divot") )
				return 6;

			if ( text.equalsIgnoreCase("smGrid") )
				return 7;

			if ( text.equalsIgnoreCase("pct10") )
				return 8;

			if ( text.equalsIgnoreCase("pct60") )
				return 9;

			if ( text.equalsIgnoreCase("ltUpDiag") )
				return 10;

			if ( text.equalsIgnoreCase("horz") )
				return 11;

			if ( text.equalsIgnoreCase("dashUpDiag") )
				return 12;

			if ( text.equalsIgnoreCase("wave") )
				return 13;

			if ( text.equalsIgnoreCase("dotGrid") )
				return 14;

			if ( text.equalsIgnoreCase("lgGrid") || text.equalsIgnoreCase("cross") )
				return 15;

			if ( text.equalsIgnoreCase("pct20") )
				return 16;

			if ( text.equalsIgnoreCase("pct70") )
				return 17;

			if ( text.equalsIgnoreCase("dkDnDiag") )
				return 18;

			if ( text.equalsIgnoreCase("narVert") )
				return 19;

			if ( text.equalsIgnoreCase("dashHorz") )
				return 20;

			if ( text.equalsIgnoreCase("diagBrick") )
				return 21;

			if ( text.equalsIgnoreCase("dotDmnd") )
				return 22;

			if ( text.equalsIgnoreCase("smCheck") )
				return 23;

			if ( text.equalsIgnoreCase("pct25") )
				return 24;

			if ( text.equalsIgnoreCase("pct75") )
				return 25;

			if ( text.equalsIgnoreCase("dkUpDiag") )
				return 26;

			if ( text.equalsIgnoreCase("narHorz") )
				return 27;

			if ( text.equalsIgnoreCase("dashVert") )
				return 28;

			if ( text.equalsIgnoreCase("horzBrick") )
				return 29;

			if ( text.equalsIgnoreCase("shingle") )
				return 30;

			if ( text.equalsIgnoreCase("lgCheck") )
				return 31;

			if ( text.equalsIgnoreCase("pct30") )
				return 32;

			if ( text.equalsIgnoreCase("pct80") )
				return 33;

			if ( text.equalsIgnoreCase("wdDnDiag") || text.equalsIgnoreCase("dnDiag") )
				return 34;

			if ( text.equalsIgnoreCase("dkVert") )
				return 35;

			if ( text.equalsIgnoreCase("smConfetti") )
				return 36;

			if ( text.equalsIgnoreCase("weave") )
				return 37;

			if ( text.equalsIgnoreCase("trellis") )
				return 38;

			if ( text.equalsIgnoreCase("openDmnd") || text.equalsIgnoreCase("diagCross") )
				return 39;

			if ( text.equalsIgnoreCase("pct40") )
				return 40;

			if ( text.equalsIgnoreCase("pct90") )
				return 41;

			if ( text.equalsIgnoreCase("wdUpDiag") || text.equalsIgnoreCase("upDiag") )
				return 42;

			if ( text.equalsIgnoreCase("dkHorz") )
				return 43;

			if ( text.equalsIgnoreCase("lgConfetti") )
				return 44;

			if ( text.equalsIgnoreCase("plaid") )
				return 45;

			if ( text.equalsIgnoreCase("sphere") )
				return 46;

			if ( text.equalsIgnoreCase("solidDmnd") )
				return 47;
		}
		return 0;
	}

	/**
	 * Only an a:srgbClr child is read: its hex value goes through getHexInt and the palette's
	 * nearest index; any other colour element gives -1.
	 */
	private int readColorIndex( Element element )
	{
		Element child;
		int color;
		int nearestIndex;

		child = XmlUtil.getChildNodeByTagName( element, "a:srgbClr" );
		if ( child != null ) {
			String text = XmlUtil.getAttribute( child, "val" );
			color = getHexInt( text );

			nearestIndex = chartContext.getPalette().getNearestPaletteIndex( color, 0 );
			return nearestIndex;
		}
		return -1;
	}

	/**
	 * Approximates a gradient: the colour of the first a:gs stop becomes a solid fill at the
	 * nearest palette index, and the whole a:gradFill element is also kept as XML text on the
	 * fill. With no stop list or stop nothing changes; a failed transform keeps the solid fill but
	 * no text.
	 */
	private void readGradientFill( LineFillFormat shapeFormat, Element element )
	{
		Element child;
		int importColour;
		int index;

		child = XmlUtil.getChildNodeByTagName( element, "a:gsLst" );
		if ( child == null )
			return;

		child = XmlUtil.getChildNodeByTagName( child, "a:gs" );
		if ( child == null )
			return;

		DrawingShapeParser colorReader = new DrawingShapeParser( serialContext );

		importColour = colorReader.readSolidFill( child );
		index = chartContext.getPalette().getNearestPaletteIndex( importColour, 0 );

		drawing.Fill shapeFill = shapeFormat.getFill();
		shapeFill.setSolid( index );
		
		try {

			StringWriter stringWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(element), new StreamResult(stringWriter));

			String s = stringWriter.toString();
			s = s.substring(s.indexOf("?>") + 2 );
			shapeFill.setGradientString(s);
		} catch ( Exception exception ) {
			exception.printStackTrace();
		}
	}

	/**
	 * Builds a one-row matrix of literal points. c:ptCount sizes the row; each c:pt with a c:v is
	 * placed at its idx attribute, read as a double or as text by valueType, while points without
	 * c:v leave their cell empty. Example: ptCount 3 with points idx 0 and 2 fills cells 0 and 2.
	 * The matrix then goes to chartData for the series and target.
	 */
	private void readCellValues( ChartDataSource chartData, int seriesIndex,
		int valueTargetType, int valueType, Element element ) throws XmlParseException
	{
		Element pt, child;
		NodeList children;
		CellValue value;
		CellMatrix matrix;

		matrix = new CellMatrix();

		child = XmlUtil.getChildNodeByTagName( element, "c:ptCount" );
		if ( child != null )
			matrix.setSize( 1, XmlUtil.getAttributeAsInt( child, "val" ) );

		children = XmlUtil.getChildNodesByTagName( element, "c:pt" );
		if ( children != null ) {
			int nodeIndex;

			for ( nodeIndex = 0; nodeIndex < children.getLength(); nodeIndex++ ) {
				pt = (Element)children.item(nodeIndex);

				value = new CellValue();
				child = XmlUtil.getChildNodeByTagName( pt, "c:v" );
				if ( child != null ) {
					switch ( valueType )
					{
						case 0:
							value.setValue( XmlUtil.getValueAsDouble( child ) );
							break;
						case 1:
							value.setText( XmlUtil.getValue( child ) );
					}
					matrix.m_rows[0][XmlUtil.getAttributeAsInt( pt, "idx" )] = value;
				}
			}
		}
		chartData.setValueArray( seriesIndex, valueTargetType, matrix );
	}

	/**
	 * Pairs a series with flags set while readSeries reads it; readChartTypeGroup consults the
	 * shape flag after all series of a group are read.
	 */
	private class SeriesReadInfo
	{
		private final ChartSeries series;

		void markLabelsRead()
		{
			labelsRead = true;
		}

		void markShapeRead()
		{
			shapeRead = true;
		}

		boolean isShapeRead()
		{
			return shapeRead;
		}

		ChartSeries getSeries()
		{
			return series;
		}
		private boolean labelsRead = false;
		private boolean shapeRead = false;

		SeriesReadInfo( ChartSeries series )
		{
			this.series = series;
		}

	}
}
