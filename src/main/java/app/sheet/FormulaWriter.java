/*
 * Declares the operations for turning worksheet formulas into BIFF output: starting a sheet,
 * resolving extern sheet indexes, preparing one formula into postfix bytes with a reported size,
 * flagging unsupported features, sizing all tables, and writing formulas, extern sheets,
 * supporting books and consolidation ranges to a BiffOutputStream.
 */
package app.sheet;

public interface FormulaWriter {
    public void startSheet(Worksheet sheet);

    public int getExternSheetIndex(Worksheet sheet);

    public int prepareFormula(FormulaRef curRef, int opt2nFileRow, int nFileCol, int nExtRef, int nTs);

    public byte[] getPostfix();

    public int getPostfixSize();

    public boolean hadUnsupportedFeature();

    public void prepareAllTablesForWrite();

    public int getTotalSize();

    public void writeFormulas(BiffOutputStream bos) throws Exception;

    public void writeExternSheets(Worksheet externSheets, BiffOutputStream externSheet) throws Exception;

    public void writeSupBooks(BiffOutputStream supBookToAdd) throws Exception;

    public void writeConsolidationRange(BiffOutputStream consolidationRange, FormulaReference gefWorksheets) throws Exception;
}
