/*
 * Writes a chart shape as drawing XML. Serialize wraps a sheet chart in a two-cell anchor, and
 * SerializeChartSheet wraps a chart-sheet chart in an absolute anchor at the origin. Both call
 * addChartPart first and then writeGraphicFrame. addChartPart numbers a new chart part for the
 * package from a static counter map. It writes the chart XML into a buffer with ChartXmlWriter,
 * adds a relation to the context's drawing relations, and queues the buffer in pendingChartParts
 * under the relation id. The graphic frame refers to the part only by that id, so the part must
 * exist before the frame is written.
 */
package app.sheet;

import java.io.StringWriter;
import java.util.Map;
import java.util.WeakHashMap;

import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.shapes.Shape;

/**
 * Writes a chart of a drawing as a graphic frame in its anchor. The chart itself goes to a new
 * chart part, which the drawing's relations point to; the context writes it with the drawing.
 */
public class ChartObjectWriter extends AnchorSerializer
{
	static final String CHART_RELATION = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

	/** The number of chart parts named so far in each package written. */
	private static final Map<PackageArchive, int[]> chartCounters = new WeakHashMap<PackageArchive, int[]>();

	@Override
	public void Serialize(StringWriter sb, Shape shape, SerialContext context)
	{
		ChartObject chart = (ChartObject) shape;
		// The part is added first because its relation id is what the graphic frame's c:chart
		// element points at.
		String relId = addChartPart(chart, context);
		sb.write("<xdr:twoCellAnchor editAs=\"" + getEditAs(shape) + "\">");
		writeAnchorPosition(shape, sb, context);
		writeGraphicFrame(sb, chart, relId, context);
		sb.write("<xdr:clientData/></xdr:twoCellAnchor>");
	}

	/**
	 * The chart of a chart sheet fills the sheet: it is written in an absolute anchor at the
	 * origin, with the chart's size.
	 */
	public void SerializeChartSheet(StringWriter sb, ChartObject chart, SerialContext context)
	{
		if (chart == null)
			return;
		String relId = addChartPart(chart, context);
		app.drawing.Rectangle2 r = chart.getTwipsCoordinates();
		// Twips are scaled by 635 to EMUs, since an inch is 1440 twips and 914400 EMUs; for
		// example, 2880 twips gives 1828800. A missing rectangle or a non-positive width or height
		// falls back to a fixed default size.
		long cx = r != null && r.width > 0 ? (long) r.width * 635 : 8666585L;
		long cy = r != null && r.height > 0 ? (long) r.height * 635 : 6293304L;
		sb.write("<xdr:absoluteAnchor><xdr:pos x=\"0\" y=\"0\"/><xdr:ext cx=\"" + cx + "\" cy=\"" + cy + "\"/>");
		writeGraphicFrame(sb, chart, relId, context);
		sb.write("<xdr:clientData/></xdr:absoluteAnchor>");
	}

	private void writeGraphicFrame(StringWriter sb, ChartObject chart, String relId, SerialContext context)
	{
		sb.write("<xdr:graphicFrame macro=\"\"><xdr:nvGraphicFramePr>");
		writeClientProps(sb, chart, context);
		sb.write("<xdr:cNvGraphicFramePr/></xdr:nvGraphicFramePr>");
		// Offset and extent are always written as zero; the chart's place and size come from the
		// anchor the caller writes around the frame.
		sb.write("<xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm>");
		sb.write("<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">");
		sb.write("<c:chart xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" "
				+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:id=\"" + relId + "\"/>");
		sb.write("</a:graphicData></a:graphic></xdr:graphicFrame>");
	}

	/**
	 * Writes the chart's XML into a buffer the context writes as a new chart part, and relates
	 * the drawing to that part. Returns the relation id.
	 */
	private static String addChartPart(ChartObject chart, SerialContext context)
	{
		int n;
		// The map is static and shared by every writer, so access is synchronized. The increment
		// happens inside the lock, so two charts of one package never get the same number. The
		// first chart of a package gets 1, which gives the part names chart1.xml, chart2.xml and
		// so on.
		synchronized (chartCounters) {
			int[] counter = chartCounters.get(context.packageWriter);
			if (counter == null)
				chartCounters.put(context.packageWriter, counter = new int[1]);
			n = ++counter[0];
		}
		StringWriter part = new StringWriter();
		new ChartXmlWriter().SerializeChart(part, chart);
		String relId = context.drawingRelations.GenerateRelationId();
		context.drawingRelations.Add(relId, new PartRelation("/xl/charts/chart" + n + ".xml", CHART_RELATION, relId));
		context.pendingChartParts.put(relId, part);
		return relId;
	}
}
