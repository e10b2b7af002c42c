/*
 * Pairs a character buffer with a TextStyle, both created with the container and never replaced,
 * so callers fill them in place.
 */
package app.drawing;

import app.collation.BiffString;

/**
 * A text together with its style, as a text body writer takes it: the characters, and the
 * alignment, orientation and font runs in the style.
 */
public class TextContainer {

	private final BiffString	text	= new BiffString();

	private final TextStyle		style	= new TextStyle();

	public TextContainer() {
	}

	/** The characters; callers append to the buffer in place. */
	public BiffString getCharBuffer() {
		return this.text;
	}

	public TextStyle getStyle() {
		return this.style;
	}

	public String getText() {
		return this.text.toString();
	}

	/**
	 * The font of run index of the style's runs, or null when the text has no runs.
	 */
	public Font getFont(int index) {
		TextRuns runs = this.style.getRuns();
		// Unlike RichText, a text without runs gives null instead of a default font; a bad index
		// throws from the run list.
		return (runs == null || runs.getNumFonts() == 0) ? null : runs.getFont(index);
	}
}
