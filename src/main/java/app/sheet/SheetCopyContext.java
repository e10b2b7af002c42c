/*
 * Extends CopyContext with what the sheet model keeps during copies and undo: a whole-book flag,
 * the undo selection and a nesting counter. getCopyInfo reuses a context that is already a
 * SheetCopyContext and wraps any other kind, so callers can pass either. beginIteration and
 * endIteration must come in pairs, and only the outermost pair resets the shared copy records.
 */
package app.sheet;

/**
 * The copy context of the sheet model: the concrete form of CopyContext. It carries the source
 * and destination books and sheets of a copy, the copy type of an undo step, the selection an
 * undo step was taken with, and whether a whole book is being copied.
 */
public class SheetCopyContext extends CopyContext
{
	// the whole book is copied, not a part of it
	private boolean copyEntireBook;

	// the selection of the view an undo step belongs to
	private SheetGroup undoInfo;

	// nesting depth of beginIteration and endIteration
	private int iterationDepth;

	public SheetCopyContext()
	{
		super();
	}

	/**
	 * A sheet context made from any other context: it shares that context's copy records and
	 * takes over its undo state.
	 */
	public SheetCopyContext(app.collation.CopyContext si)
	{
		super(si);
	}

	public SheetCopyContext(Workbook dstBook, Workbook srcBook)
	{
		super(dstBook, srcBook);
	}

	public SheetCopyContext(Worksheet dstSheet, Worksheet srcSheet)
	{
		super(dstSheet, srcSheet);
	}

	/**
	 * Returns the context itself when it is a sheet context, otherwise a sheet context sharing its
	 * copy records. A null context gives a new one. The drawing of the copied object, which may be
	 * null, plays no part in choosing the context.
	 */
	public static SheetCopyContext getCopyInfo(app.collation.CopyContext context, Object drawing)
	{
		if (context instanceof SheetCopyContext)
			return (SheetCopyContext)context;
		return new SheetCopyContext(context);
	}

	/**
	 * Marks the copy as one of a whole book, as Workbook.copy does.
	 */
	public void setCopyEntireBook()
	{
		copyEntireBook = true;
	}

	/**
	 * Keeps the selection an undo step was taken with.
	 */
	public void setUndoInfo(SheetGroup selection)
	{
		undoInfo = selection;
	}

	/**
	 * Starts one pass of a copy that is repeated for several targets with the same context: the
	 * cells of the pass before are forgotten, so each target starts clean.
	 */
	public void beginIteration()
	{
		// Only the outermost begin resets; nested begins only count. For begin, begin, end, end,
		// reset runs at the first begin and at the last end.
		if (iterationDepth++ == 0)
			reset();
	}

	/**
	 * Ends a pass started by beginIteration.
	 */
	public void endIteration()
	{
		// An end with no begin before it, at depth 0, does nothing. The reset on the last end
		// leaves no records from the final pass.
		if (iterationDepth > 0 && --iterationDepth == 0)
			reset();
	}
}
