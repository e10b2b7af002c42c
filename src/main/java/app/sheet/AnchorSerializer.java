/*
 * Shared helpers for DrawingML anchor writers. writeAnchorPosition turns a shape's AnchoredRange
 * and its corner cells' sizes in twips into from and to markers with EMU offsets. writeClientProps
 * writes the non-visual id and name, and escape makes text safe for attributes and element
 * content.
 */
package app.sheet;

import java.io.StringWriter;

import app.drawing.LongRect;
import app.shapes.Shape;

/**
 * Base of the writers of DrawingML anchors: the from and to markers of a shape's cells, and the
 * shape's non-visual properties.
 */
public abstract class AnchorSerializer extends ShapeAnchorWriter
{
	/** EMUs per pixel at 96 dots per inch. */
	static final long EMUS_PER_PIXEL = 9525L;

	/**
	 * Writes xdr:from and xdr:to. Offsets go from 1/1024 of the column width and 1/256 of the row
	 * height to EMUs, over the corner cells' sizes in pixels.
	 */
	protected void writeAnchorPosition(Shape shape, StringWriter sb, SerialContext context)
	{
		// The shape's anchor must be an AnchoredRange or null; a null anchor is written as a
		// default AnchoredRange.
		AnchoredRange anchor = (AnchoredRange) shape.getClientAnchor();
		if (anchor == null)
			anchor = new AnchoredRange();
		LongRect size = new LongRect();
		// Only a DrawingContainer fills in the corner cells' sizes; for any other drawing, size is
		// left as constructed.
		if (shape.m_dg instanceof DrawingContainer)
			((DrawingContainer) shape.m_dg).getRCSize(anchor, size);
		// Multiplication comes before the division, so truncation happens once in pixels. For
		// example, an offset of 512 in a 960-twip column gives 64 px, then 512*64/1024 = 32 px,
		// then 32*9525 = 304800 EMUs.
		long colOff1 = anchor.m_nC1 * twipsToPixels(size.left) / 1024 * EMUS_PER_PIXEL;
		long rowOff1 = anchor.m_nR1 * twipsToPixels(size.top) / 256 * EMUS_PER_PIXEL;
		long colOff2 = anchor.m_nC2 * twipsToPixels(size.right) / 1024 * EMUS_PER_PIXEL;
		long rowOff2 = anchor.m_nR2 * twipsToPixels(size.bottom) / 256 * EMUS_PER_PIXEL;
		sb.write("<xdr:from><xdr:col>" + anchor.getCol1() + "</xdr:col><xdr:colOff>" + colOff1
				+ "</xdr:colOff><xdr:row>" + anchor.getRow1() + "</xdr:row><xdr:rowOff>" + rowOff1
				+ "</xdr:rowOff></xdr:from>");
		sb.write("<xdr:to><xdr:col>" + anchor.getCol2() + "</xdr:col><xdr:colOff>" + colOff2
				+ "</xdr:colOff><xdr:row>" + anchor.getRow2() + "</xdr:row><xdr:rowOff>" + rowOff2
				+ "</xdr:rowOff></xdr:to>");
	}

	/** The editAs value of the shape's placement: twoCell, oneCell or absolute. */
	protected static String getEditAs(Shape shape)
	{
		return shape.getShapeAnchor().getPlacementStyle().toString();
	}

	/** Writes xdr:cNvPr with the shape's id and name. */
	protected void writeClientProps(StringWriter sb, Shape shape, SerialContext context)
	{
		String name = shape.getName() != null ? shape.getName() : "";
		// The written id is the shape's id plus one, so a shape with no id yet (0) is written as
		// id 1.
		sb.write("<xdr:cNvPr id=\"" + (shape.getID() + 1) + "\" name=\"" + escape(name) + "\"/>");
	}

	/** The text with the XML special characters escaped; null gives an empty string. */
	static String escape(String s)
	{
		// Handles all five XML special characters, so the result fits in both attribute values and
		// element text.
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static long twipsToPixels(long twips)
	{
		// There are 15 twips per pixel at 96 dpi; integer division drops any remainder.
		return twips / 15;
	}
}
