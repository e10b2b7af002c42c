package app.sheet;

/**
 * Reads the formulas of a binary book, with the supporting book and extern sheet tables they
 * refer to. Made by the calc engine for one book and one file version.
 */
public interface CalcReader
{
	/**
	 * Reads the formula whose tokens take nLen bytes of buf from nStart, for the cell at nRow,
	 * nCol of sheet; their extra data follows. nLeft is the number of bytes left in buf from
	 * nStart. getEndPos then tells where the formula's bytes end.
	 */
	public FormulaRef readFormula(byte[] buf, int nStart, int nLen, int nLeft, Worksheet sheet,
			int nRow, int nCol, int nPos);

	/** The position in the buffer just past the last formula read. */
	public int getEndPos();

	/** Registers a supporting book of the file, in file order. */
	public void readSupBook(boolean bSelf, boolean bAddin, String strName, String[] sheetNames);

	/**
	 * Registers a name used in the supporting book registered last, on sheet iSheet of it (-1
	 * for the book); the names of a book are numbered from 1 in the order they are read.
	 */
	public void readExternName(String strName, int iSheet);

	/** Registers extern sheet reference i of nRefs. */
	public void readExternSheet(int nRefs, int i, int iSupBook, int itabFirst, int itabLast);

	/** The book's global records are read: the file's tables are checked and let go. */
	public void finishGlobals();
}
