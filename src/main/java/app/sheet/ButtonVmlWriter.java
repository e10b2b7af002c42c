package app.sheet;

import java.io.StringWriter;

import app.shapes.Shape;

/**
 * Writes a button form control as a VML shape: its text in the text box, its anchor in the
 * client data.
 */
public class ButtonVmlWriter extends ShapeAnchorWriter
{
	protected ButtonVmlWriter()
	{
	}

	@Override
	public void SerializeShapeType(StringWriter sb)
	{
		sb.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");
	}

	@Override
	public void Serialize(StringWriter sb, Shape shape, SerialContext context)
	{
		sb.write("<v:shape id=\"_x0000_s" + shape.getID() + "\" type=\"#_x0000_t201\" "
				+ "style=\"mso-direction-alt:auto\" fillcolor=\"buttonFace [67]\" strokecolor=\"windowText [64]\" o:insetmode=\"auto\">");
		sb.write("<v:fill color2=\"buttonFace [67]\" o:detectmouseclick=\"t\"/>");
		sb.write("<v:textbox style=\"mso-direction-alt:auto\" o:singleclick=\"f\"><div style=\"text-align:center\">");
		String text = shape.getText();
		if (text != null && text.length() > 0)
			sb.write("<font face=\"Calibri\" size=\"220\" color=\"#000000\">" + AnchorSerializer.escape(text) + "</font>");
		sb.write("</div></v:textbox>");
		sb.write("<x:ClientData ObjectType=\"Button\">");
		if (shape.getClientAnchor() instanceof AnchoredRange)
			sb.write("<x:Anchor>" + GetAnchorValue(shape) + "</x:Anchor>");
		sb.write("<x:PrintObject>False</x:PrintObject><x:AutoFill>False</x:AutoFill>");
		sb.write("<x:TextHAlign>Center</x:TextHAlign><x:TextVAlign>Center</x:TextVAlign>");
		sb.write("</x:ClientData></v:shape>");
	}
}
