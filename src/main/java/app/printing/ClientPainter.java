package app.printing;

import app.drawing.DeviceContext;
import app.drawing.EdgeRect;

/**
 * Draws the content of a printed page for a print client.
 */
public interface ClientPainter
{
	/**
	 * Draws the current page on the device, keeping to the clip rectangle (device units,
	 * from the viewport origin).
	 */
	public void paint(DeviceContext dc, EdgeRect clipRect);
}
