/*
 * Subclass of Worksheet whose two constructors pass their arguments straight to Worksheet's
 * constructors: one builds a new sheet of a book, and one copies a sheet for a context.
 */
package app.sheet;

/**
 * The sheet under the name the book, the drawing and the formula code use: the book makes its
 * sheets as DrawingContext. All of the sheet's state is in Worksheet; this class adds none.
 */
public class DrawingContext extends Worksheet
{
	public DrawingContext(Workbook book, int nSheet, boolean bNeverRecalc)
	{
		super(book, nSheet, bNeverRecalc);
	}

	/** The copy of src for the context (a book copy or an undo save). */
	protected DrawingContext(DrawingContext src, app.collation.CopyContext context)
	{
		super(src, context);
	}
}
