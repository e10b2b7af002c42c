/*
 * Extends the read-only pen view with setters, so callers holding a Pen from a format change the
 * line's colour, style, width and visibility directly.
 */
package app.drawing;

/**
 * The pen of a line, read and written: a format that owns a line hands out a Pen that changes the
 * line in place.
 */
public interface Pen extends PenFormat {

	void setColor(ColorValue color);

	/** Sets the colour that the line uses while its colour is the default one. */
	void setDefaultColor(ColorValue color);

	/** Makes the line invisible. */
	void setTransparent();

	void setStyle(int lineStyle);

	void setWidthEMUs(int widthEmus);

	/** Whether the line has the default width. */
	boolean isDefaultWidth();
}
