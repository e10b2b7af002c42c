/*
 * Lets a writer ask which of fill and line a drawing object uses, fetch them, and check the
 * default and shadow states.
 */
package app.format;

import drawing.Fill;
import app.drawing.Pen;

/**
 * The fill and line format of a drawing object, as writers read it. A format that the object does
 * not use is reported through isFillUsed and isLineUsed; its getter must not be called then.
 */
public interface ObjectFormat {

	boolean isFillUsed();

	boolean isLineUsed();

	Fill getFill();

	Pen getPen();

	/** Whether every format the object uses is automatic. */
	boolean isDefaultFormat();

	/** Whether the line casts a shadow. */
	boolean isShadow();
}
