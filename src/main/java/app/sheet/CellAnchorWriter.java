/*
 * Wraps a shape's DrawingML markup in a two-cell anchor with editAs set to oneCell, writing the
 * anchor position before the markup and a client-data element after it. writeClientProps writes
 * the non-visual properties element from the shape's client-data ID and its escaped name.
 */
package app.sheet;

import app.shapes.OpenXmlShape;
import app.shapes.Shape;

import java.io.StringWriter;

/**
 * drawingMLAnchor Class
 */
public class CellAnchorWriter extends AnchorSerializer
{
	public void Serialize(final StringWriter sb, final Shape shape, final SerialContext context) {
		String data = ((OpenXmlShape)shape).getOpenXMLStringBuffer();
		// A shape with no markup string produces no output at all, not even the anchor position.
		if(data!=null) {
			sb.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
			writeAnchorPosition(shape, sb, context);
			sb.write(data);
			sb.write("<xdr:clientData/>");
			sb.write("</xdr:twoCellAnchor>");
		}
	}

	protected void writeClientProps(final StringWriter sb, final Shape shape, final SerialContext context) {
		String id = String.valueOf(shape.getClientData().getID());
		String name = escape(shape.getName());
		// The escaped name is used for both the name and the descr attribute.
		sb.write("<xdr:cNvPr id=\"" + id + "\" name=\"" + name + "\" descr=\"" + name + "\" />");
	}

}
