/*
 * Lets the engine read a held formula and its sheet, replace it through swapFormula, and record
 * the last recalculation's change count when hasChangeCount says one is kept.
 */
package app.sheet;

/**
 * Something that holds a formula on a sheet and lets the engine swap it, such as the two
 * formulas of a conditional format.
 */
public interface CalcFormulaContainer
{
    FormulaRef getFormula();

    DrawingContext getSheet();

    /**
     * Puts the given formula in place of the held one and returns the old one.
     */
    FormulaRef swapFormula(FormulaRef formula);

    boolean hasChangeCount();

    void setLastChangeCount(int lgCount);
}
