package app.printing;

import app.drawing.DeviceContext;
import app.drawing.EdgeRect;

/**
 * What a printed document tells the print machinery: how many pages it has, how each page
 * is set up and who paints it.
 */
public interface PrintClient
{
	/** The painter of the page content. */
	public ClientPainter getClientPainter();

	/** The part of the page the content is clipped to, in device units. */
	public EdgeRect getPrintClipRect();

	/** The number of pages on the given device. */
	public int getNumPages(DeviceContext dc);

	/** Prints the zero-based page on the given device. */
	public void print(DeviceContext dc, int page);
}
