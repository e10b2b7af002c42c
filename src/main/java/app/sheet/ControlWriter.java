package app.sheet;

import java.io.StringWriter;

import app.shapes.Shape;

/**
 * Writes a form control back to a VML drawing from the markup it was read from.
 */
public class ControlWriter extends ShapeAnchorWriter
{
	@Override
	public void Serialize(StringWriter sb, Shape shape, SerialContext context)
	{
		String markup = ((ControlHost) shape).getOpenXMLStringBuffer();
		if (markup != null)
			sb.write(markup);
	}
}
