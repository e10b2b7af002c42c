/*
 * Contract for refreshable items yielding a workbook formula and sheet name.
 */
package app.sheet;

public interface FormulaReference extends Refreshable {
    app.biff.Formula getFormula( Workbook workbook);
    void setUsed();
    boolean isCopyOfSame( FormulaReference fr);
    String getSheet();
}
