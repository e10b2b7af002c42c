/*
 * SerializeShapeType writes the picture frame type once, and Serialize writes one shape per
 * picture that points at it through type _x0000_t75. Serialize first calls
 * PictureShapeWriter.addImagePart, and the imagedata element then refers to the relationship id
 * that call returns.
 */
package app.sheet;

import java.io.StringWriter;

import app.shapes.PictureShape;
import app.shapes.Shape;

/**
 * Writes a picture of a page header or footer as a VML picture frame. The shape's name is the
 * place of the picture (LH, CH, RH, LF, CF or RF); the image goes to a media part.
 */
public class HeaderFooterVmlWriter extends ShapeAnchorWriter
{
	@Override
	public void SerializeShapeType(StringWriter sb)
	{
		sb.write("<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\" "
				+ "path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">");
		sb.write("<v:stroke joinstyle=\"miter\"/><v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
		sb.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/></v:shapetype>");
	}

	@Override
	public void Serialize(StringWriter sb, Shape shape, SerialContext context)
	{
		PictureShape picture = (PictureShape) shape;
		String relId = PictureShapeWriter.addImagePart(picture, context);
		String name = shape.getName() != null ? shape.getName() : "";
		// A missing name writes an empty id and title; o:spid is the shape ID plus 1024, e.g. ID 3
		// gives _x0000_s1027.
		sb.write("<v:shape id=\"" + AnchorSerializer.escape(name) + "\" o:spid=\"_x0000_s" + (1024 + shape.getID())
				+ "\" type=\"#_x0000_t75\" style=\"position:absolute;margin-left:0;margin-top:0;width:72pt;height:72pt;z-index:1\">");
		sb.write("<v:imagedata o:relid=\"" + relId + "\" o:title=\"" + AnchorSerializer.escape(name) + "\"/>");
		sb.write("<o:lock v:ext=\"edit\" rotation=\"t\"/></v:shape>");
	}
}
