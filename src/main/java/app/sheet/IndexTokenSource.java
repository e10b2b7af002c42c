package app.sheet;

import app.collation.CellValue;

/**
 * A source of index tokens, the item references of a calculated pivot formula: it reports the
 * current token and index and reads and writes the values of the indexes.
 */
public interface IndexTokenSource
{
	short getCurrentTokenID();

	int getCurrentIndex();

	int getIndexCount();

	void getValue(int iIndex, CellValue v);

	void setValue(CellValue v);
}
