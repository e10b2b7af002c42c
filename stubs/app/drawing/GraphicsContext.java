// Stand-in for the sheet renderer, which is not rebuilt: the graphics a cell painter draws with.
package app.drawing;

import app.collation.BiffString;
import app.collation.EngineContext;

/**
 * The graphics a cell painter draws with. Stand-in: no device is behind it, so text is not drawn
 * and measures as empty.
 */
public class GraphicsContext {

	private short	antialiasing;

	public GraphicsContext() {
	}

	/** The context whose locale chooses fonts; the stand-in has none. */
	public EngineContext getAdapter() {
		return null;
	}

	/** Converts a vertical device distance to twips, at 96 dots per inch. */
	public int device2TwipsY(int pixels) {
		return pixels * 15;
	}

	public short getAntialiasing() {
		return this.antialiasing;
	}

	public void setAntialiasing(short antialiasing) {
		this.antialiasing = antialiasing;
	}

	public void setTextColor(int colorIndex) {
	}

	/**
	 * Draws text in bounds; the stand-in draws nothing and leaves bounds as they are.
	 */
	public void drawText(BiffString anchor, EdgeRect bounds, TextFormat format, long flags) {
	}
}
