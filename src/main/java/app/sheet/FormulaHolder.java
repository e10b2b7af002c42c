/*
 * One call makes the holder walk all the formulas it keeps, with the caller's flags and action
 * type, and the walk may stop with InterruptedException.
 */
package app.sheet;

/**
 * Something outside the sheets that holds formulas of a book, such as an undo step, and lets the
 * book visit them when names and references are fixed up.
 */
public interface FormulaHolder
{
	void visitAllFormulas(boolean bReindex, boolean bChain, boolean bSort, short nActionType) throws InterruptedException;
}
