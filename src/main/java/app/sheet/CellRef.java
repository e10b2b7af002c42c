/*
 * Holds a row and column pair, both set once by the package-private constructor.
 */
package app.sheet;

import app.collation.ApiBase;

class CellRef extends ApiBase
{
	// ==== CellRef ===========================================================
    int row;
    int column;
    
    CellRef (int nRow, int nColumn)
    {
    	row = nRow;
    	column = nColumn;
    }
}
