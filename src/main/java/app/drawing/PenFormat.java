/*
 * Lets writers read a line's colour, style code, width in EMUs and its automatic or transparent
 * state without being able to change it.
 */
package app.drawing;

/**
 * The read side of the pen of a line: colour, style, width and the automatic and transparent
 * states. Style codes: 1 solid, 2 dot, 3 system dash, 4 dash, 5 dash dot, 6 long dash, 7 long
 * dash dot, 8 long dash dot dot, 9 system dash dot dot, 255 no line.
 */
public interface PenFormat {

	ColorValue getColor();

	boolean isAuto();

	/** Whether the line is not drawn. */
	boolean isTransparent();

	/** Whether the line uses the default (automatic) colour. */
	boolean isDefaultColor();

	int getStyle();

	/** The width of the line in EMUs. */
	int getWidthEMUs();
}
