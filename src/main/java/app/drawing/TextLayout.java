/*
 * Converts a Font's twip height and the zoom into a pixel-sized AWT font, then measures single
 * characters with a shared antialiased, fractional-metrics render context. setFont must come
 * before width gives anything but 0.
 */
package app.drawing;

import java.awt.font.FontRenderContext;

import app.collation.EngineContext;

/**
 * Measures text in a font: setFont chooses the font at a zoom, width measures a character in
 * pixels at 96 dots per inch, releaseFont drops the font again.
 */
public class TextLayout {

	private static final FontRenderContext	RENDER_CONTEXT	= new FontRenderContext(null, true, true);

	private java.awt.Font					awtFont;

	public TextLayout() {
	}

	/**
	 * Chooses font at zoom percent (100 is actual size).
	 */
	public void setFont(Font font, EngineContext group, int zoom) {
		int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
		// twips to pixels at 96 dpi: 20 twips a point, 72 points an inch
		float pixels = font.m_nHeight / 20f * 96f / 72f * zoom / 100f;
		// The face is made at size 1 and then derived to the float size, since the constructor
		// takes only whole sizes; 200 twips at zoom 100 gives about 13.33 pixels.
		this.awtFont = new java.awt.Font(font.m_name, style, 1).deriveFont(pixels);
	}

	/**
	 * The advance width of c in pixels, rounded; 0 when no font is set.
	 */
	public int width(char c) {
		if (this.awtFont == null) {
			return 0;
		}
		return (int)Math.round(this.awtFont.getStringBounds(String.valueOf(c), RENDER_CONTEXT).getWidth());
	}

	public void releaseFont() {
		this.awtFont = null;
	}
}
