/*
 * Declares what every line format of a drawing object must report: its colour and whether it means
 * no line at all. The class has no fields, so subclasses hold the state.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.CopyContext;

/**
 * The base of the line formats of drawing objects: a copyable object with a colour that can also
 * stand for no line at all.
 */
public abstract class AbstractLineFormat extends ApiBase {

	protected AbstractLineFormat() {
	}

	protected AbstractLineFormat(AbstractLineFormat source, CopyContext copyContext) {
	}

	/** The colour of the line. */
	public abstract ColorValue getColor();

	/** Whether the format stands for no line. */
	public abstract boolean isNull();
}
