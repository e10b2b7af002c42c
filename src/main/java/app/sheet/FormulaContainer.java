/*
 * A formula cell is one: FormulaPosition.getFormulaContainer returns its cell as this type.
 */
package app.sheet;

/**
 * A place that holds one formula, such as a cell or a series of a chart.
 */
public interface FormulaContainer
{
	FormulaRef getFormula();
}
