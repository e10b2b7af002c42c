// Stand-in for the sheet renderer, which is not rebuilt: the text settings a cell painter draws with.
package app.drawing;

/**
 * The font, alignment and orientation a painter draws a text with. Stand-in: nothing draws, so
 * the values are not kept.
 */
public class TextFormat {

	public TextFormat() {
	}

	public void setFont(Font font) {
	}

	public void setHorizontalAlignment(int alignment) {
	}

	public void setVerticalAlignment(int alignment) {
	}

	public void setOrientationType(int type) {
	}
}
