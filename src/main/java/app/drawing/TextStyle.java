/*
 * Holds the alignment, orientation, reading order and runs of a text, with automatic flags where
 * they apply, and converts stored alignment codes to the codes that chart text records use. Only
 * setOrientationType and copy change state here; the other settings start at 0 with their
 * automatic flags true.
 */
package app.drawing;

import app.collation.CopyContext;

/**
 * The layout of a text box text: horizontal and vertical alignment, orientation, reading order
 * and the font runs. A value that was never set is automatic.
 * <p>
 * Horizontal alignment codes: 0 general, 1 left, 2 centre, 3 right, 5 justify, 7 distributed.
 * Vertical codes: 0 top, 1 centre, 2 bottom, 3 justify, 4 distributed. Orientation types: 0
 * horizontal, 1 stacked, 2 rotated up, 3 rotated down, 4 an angle given by the orientation value
 * in degrees.
 */
public class TextStyle {

	private int			horizontalAlignment;

	/**
	 * This flag and the vertical one start true and change only through copy.
	 */
	private boolean		horizontalAlignmentAuto	= true;

	private int			verticalAlignment;

	private boolean		verticalAlignmentAuto	= true;

	private int			orientationType;

	private int			orientationValue;

	/**
	 * Cleared by setOrientationType; otherwise it is changed only by copy.
	 */
	private boolean		orientationAuto			= true;

	private int			readingOrder;

	/**
	 * Null until copy gives it runs; it may be the same object as the source style's runs.
	 */
	private TextRuns	runs;

	public TextStyle() {
	}

	/**
	 * Copies every setting of source; the runs are copied through the context, or shared when the
	 * context is null.
	 */
	public void copy(TextStyle source, CopyContext copyContext) {
		this.horizontalAlignment = source.horizontalAlignment;
		this.horizontalAlignmentAuto = source.horizontalAlignmentAuto;
		this.verticalAlignment = source.verticalAlignment;
		this.verticalAlignmentAuto = source.verticalAlignmentAuto;
		this.orientationType = source.orientationType;
		this.orientationValue = source.orientationValue;
		this.orientationAuto = source.orientationAuto;
		this.readingOrder = source.readingOrder;
		// Without a context the two styles share one TextRuns, so a change to it shows in both.
		if (source.runs == null || copyContext == null) {
			this.runs = source.runs;
		} else {
			TextRuns copy = new TextRuns();
			// The runs are duplicated through TextRuns.copy, which builds new run objects with
			// their fonts mapped by the context.
			copy.copy(source.runs, copyContext);
			this.runs = copy;
		}
	}

	public int getHorizontalAlignment() {
		return this.horizontalAlignment;
	}

	public boolean isHorizontalAlignmentAuto() {
		return this.horizontalAlignmentAuto;
	}

	public int getVerticalAlignment() {
		return this.verticalAlignment;
	}

	public boolean isVerticalAlignmentAuto() {
		return this.verticalAlignmentAuto;
	}

	public int getOrientationType() {
		return this.orientationType;
	}

	/** Sets the orientation type; the orientation is no longer automatic. */
	public void setOrientationType(int type) {
		this.orientationType = type;
		this.orientationAuto = false;
	}

	/** The angle in degrees, used with orientation type 4. */
	public int getOrientationValue() {
		return this.orientationValue;
	}

	public boolean isOrientationAuto() {
		return this.orientationAuto;
	}

	/** 0 by context, 1 left to right, 2 right to left. */
	public int getReadingOrder() {
		return this.readingOrder;
	}

	/** The font runs of the text, or null. */
	public TextRuns getRuns() {
		return this.runs;
	}

	/**
	 * Turns a horizontal alignment code into the code of a chart text record: 1 left, 2 centre, 3
	 * right, 4 justify, 7 distributed. General and unknown codes give left.
	 */
	public static int unfixHorzAlignment(int alignment) {
		// Justify moves from 5 to 4 and the other known codes keep their numbers; 0 (general), 1
		// and any unknown code become 1.
		switch (alignment) {
			case 2:
				return 2;
			case 3:
				return 3;
			case 5:
				return 4;
			case 7:
				return 7;
			default:
				return 1;
		}
	}

	/**
	 * Turns a vertical alignment code into the code of a chart text record: 1 top, 2 centre, 3
	 * bottom, 4 justify, 7 distributed. Unknown codes give centre.
	 */
	public static int unfixVertAlignment(int alignment) {
		// Each code maps to the next chart code, with distributed jumping to 7: 0 to 1, 2 to 3, 3
		// to 4, 4 to 7; 1 and unknown codes fall to 2.
		switch (alignment) {
			case 0:
				return 1;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 7;
			default:
				return 2;
		}
	}
}
