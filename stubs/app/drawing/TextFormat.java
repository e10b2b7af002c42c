// Stand-in for the sheet renderer, which is not rebuilt: the text settings a cell painter draws with.
package app.drawing;

/**
 * The font, alignment and orientation a painter draws a text with. Stand-in: it keeps the values
 * for the renderer, which does not read them here.
 */
public class TextFormat {

	private Font	font;

	private int		horizontalAlignment;

	private int		verticalAlignment;

	private int		orientationType;

	public TextFormat() {
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setHorizontalAlignment(int alignment) {
		this.horizontalAlignment = alignment;
	}

	public void setVerticalAlignment(int alignment) {
		this.verticalAlignment = alignment;
	}

	public void setOrientationType(int type) {
		this.orientationType = type;
	}
}
