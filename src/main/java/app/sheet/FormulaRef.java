/*
 * Defines the contract for a calculable formula reference: cloning into a sheet copy context, and
 * flags for always-calc, no shared formulas, array and hyperlink formulas. It also covers array
 * bounds, set together by setArrayRange and read back one at a time, along with lookups of the
 * reference's range, name and 3-D sheet.
 */
package app.sheet;

import app.collation.Calculable;

/**
 * Formula Reference
 */
public interface FormulaRef extends Calculable
{
	FormulaRef clone(SheetCopyContext p_SheetCopyContext);

	boolean isAlwaysCalc();

	boolean isNoSharedFormulas();

	boolean isArrayFormula();

	boolean isHyperlink();

	void setArrayRange(CalcEngine calcEngine, int nRow1, int nCol1, int nRow2, int nCol2);

	int getArrayRow1();

	int getArrayCol1();

	int getArrayRow2();

	int getArrayCol2();

	void setUsed();

	void markUsedDataExtensions(CalcEngine ce, NoteList notes, int nMinRow, int nMinCol);

	FormulaRef getResolvableInstance(SheetCopyContext ctx);

	boolean getRange(CellRange2 p_Ref);

	DefinedName getName();

	DrawingContext get3dSheet();

	boolean isHit();
}
