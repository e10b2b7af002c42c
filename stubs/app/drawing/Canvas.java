// Stand-in for the sheet renderer, which is not rebuilt: the surface a drop-down list paints on.
package app.drawing;

import app.collation.BiffString;

/**
 * A painting surface with a current pen, fill and font. Stand-in: the calls draw nothing.
 */
public class Canvas {

	public Canvas() {
	}

	/** Chooses the pen by colour index. */
	public void setPen(int colorIndex) {
	}

	/** Chooses the fill by colour index. */
	public void setFill(int colorIndex) {
	}

	public void rectangle(Rectangle2 rect) {
	}

	public void setFont(Font font, int zoom, int dpi) {
	}

	public void drawText(BiffString text, Rectangle2 rect, long flags) {
	}
}
