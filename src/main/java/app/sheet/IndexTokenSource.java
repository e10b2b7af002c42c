/*
 * getValue fills a CellValue that the caller supplies for an index, while setValue stores a value
 * without any index.
 */
package app.sheet;

import app.collation.CellValue;

/**
 * A source of index tokens, the item references of a calculated pivot formula: besides reading
 * the names as ExternalNames, it reads and writes the values of the indexes.
 */
public interface IndexTokenSource extends ExternalNames
{
	int getIndexCount();

	void getValue(int iIndex, CellValue v);

	void setValue(CellValue v);
}
