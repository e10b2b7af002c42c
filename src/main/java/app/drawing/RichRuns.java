/*
 * A TextRuns that takes its runs from an array at construction.
 */
package app.drawing;

/**
 * The font runs of a comment or text box text, as a reader builds them from its run elements.
 */
public class RichRuns extends TextRuns {

	public RichRuns(FontRun[] fontRuns) {
		super(fontRuns);
	}
}
