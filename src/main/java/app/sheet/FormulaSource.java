/*
 * isFormula tells whether the content now comes from the formula that getFormula returns.
 */
package app.sheet;

/**
 * Something whose content comes from a formula, such as the cell link of a list control.
 */
public interface FormulaSource
{
	FormulaRef getFormula();

	boolean isFormula();
}
