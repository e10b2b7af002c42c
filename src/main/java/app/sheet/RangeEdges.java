/*
 * Packs a side code and a row or column index into one long through make; the public methods only
 * fix which side is used.
 */
package app.sheet;

/**
 * An edge of a cell range packed into one long: the side in the high 32 bits and the row or
 * column the edge runs along in the low 32 bits.
 */
public final class RangeEdges
{
	// the sides, as the high word holds them
	private static final int eBottom = 3;
	private static final int eRight = 4;

	private RangeEdges()
	{
	}

	private static long make(int side, int index)
	{
		// Masking with 0xffffffffL keeps a negative index out of the high word: makeRight(5) gives
		// 0x400000005 and makeBottom(-1) gives 0x3FFFFFFFF.
		return ((long)side << 32) | (index & 0xffffffffL);
	}

	/**
	 * The right edge of column nCol, the last column a range covers.
	 */
	public static long makeRight(int nCol)
	{
		return make(eRight, nCol);
	}

	/**
	 * The bottom edge of row nRow, the last row a range covers.
	 */
	public static long makeBottom(int nRow)
	{
		return make(eBottom, nRow);
	}
}
