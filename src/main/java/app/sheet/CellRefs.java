/*
 * Builds A1-style cell and area references into a BiffString and checks row, column and option
 * values against sheet limits, throwing FormulaException with eBadRC when a value is out of range.
 * Row limits are 0 to 1073741823 and column limits are 0 to 32767; the pair checks also require
 * the first value not to exceed the second. formatArea leaves out the row part when an area spans
 * every row, and the column part when it spans every column. There are also null-tolerant equals,
 * hashCode and toString helpers, and a comparator that orders DrawingContexts by sheet index.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.CopyUtil;
import app.collation.ErrorCode;
import app.collation.WeightTable;

import java.util.Comparator;

/**
 * Cell Reference Methods
 */
public class CellRefs extends CopyUtil implements SupplementaryMarker,SheetConstants
{
	private static Comparator sheetIndexComparator = new SheetIndexComparator();

	/**
	 * One dollar flag applies to both parts, so (0, 0, true) gives "$A$1" and (0, 0, false) gives
	 * "A1".
	 */
	public static String formatRCNr(int nRow, int nCol, boolean bUseDollars) {
		BiffString sbResult = new BiffString();
		formatRCNr(nRow, nCol, bUseDollars, bUseDollars, sbResult);
		return sbResult.toString();
	}

	public static void formatRCNr(int nRow, int nCol, boolean bUseDollarsRow,
		boolean bUseDollarsCol, BiffString sbResult)
	{
		if (bUseDollarsCol)
			sbResult.append('$');
		formatColNr(nCol, sbResult);
		if (bUseDollarsRow)
			sbResult.append('$');
		formatRowNr(nRow, sbResult);
	}

	// bFormatRow / bFormatCol suppress the row / column part of the reference
	private static void appendRef(int row, int col, boolean bUseDollarsRow, boolean bUseDollarsCol, boolean bFormatRow, boolean bFormatCol, BiffString sbResult) {

		// A true flag drops that part entirely, including its dollar sign.
		if(!bFormatCol) {
			if (bUseDollarsCol)
				sbResult.append('$');
			formatColNr(col, sbResult);
		}

		if(!bFormatRow) {
			if (bUseDollarsRow)
				sbResult.append('$');
			formatRowNr(row, sbResult);
		}
	}

	public static void formatArea(
		int nRow1, int nCol1, int nRow2, int nCol2,
		boolean bUseDollarsRow1, boolean bUseDollarsCol1,
		boolean bUseDollarsRow2, boolean bUseDollarsCol2,
		boolean bForceRange, BiffString sbResult)
	{
		// Rows 0 to 1073741823 with columns 0 to 2 set bFormatRow, so only the columns are
		// written, giving "A:C"; columns 0 to 32767 with rows 0 to 2 give "1:3".
		boolean bFormatRow = nRow1 == 0 && nRow2 == 1073741823;
		boolean bFormatCol = nCol1 == 0 && nCol2 == 32767;
		appendRef(nRow1, nCol1, bUseDollarsRow1, bUseDollarsCol1, bFormatRow, bFormatCol, sbResult);

		// A single cell such as (4,1,4,1) gives just "B5", unless bForceRange makes it "B5:B5".
		if (nRow2 != nRow1 || nCol2 != nCol1 || bForceRange) {
			sbResult.append(':');
			appendRef(nRow2, nCol2, bUseDollarsRow2, bUseDollarsCol2, bFormatRow, bFormatCol, sbResult);
		}
	}

	public static void formatArea(
		NamedSheet namedSheet, int nRow1, int nCol1, int nRow2, int nCol2,
		boolean bUseDollarsRow1, boolean bUseDollarsCol1,
		boolean bUseDollarsRow2, boolean bUseDollarsCol2,
		boolean bForceRange, BiffString sbResult)
	{
		boolean quotes;
		String name = namedSheet.getName();
		// The WeightTable of the sheet's book group decides whether the sheet name needs single
		// quotes; the quoted or bare name is followed by '!'.
		WeightTable wbook = WeightTable.getWeightTable(namedSheet.getBook().getGroup());
		quotes = wbook.needsQuotes(name);
		if (quotes)
			sbResult.append('\'');
		sbResult.concat3dPart(wbook, namedSheet.getName(), quotes);

		if (quotes)
			sbResult.append('\'');
		sbResult.append('!');
		formatArea(nRow1, nCol1, nRow2, nCol2, bUseDollarsRow1, bUseDollarsCol1,
			bUseDollarsRow2, bUseDollarsCol2, bForceRange, sbResult);
	}

	/**
	 * Rows are stored zero-based and written one-based, so row 0 prints as "1".
	 */
	public static void formatRowNr(int nRow, BiffString sbResult) {
		sbResult.append(nRow+1);
	}

	/**
	 * Uses bijective base 26: each further letter is inserted at the position where this column
	 * began, so any text already in the buffer is kept. For nCol 27, 'B' is appended, then 27/26-1
	 * = 0 inserts 'A' in front, giving "AB"; the next value, 0/26-1 = -1, stops the loop.
	 */
	public static void formatColNr(int nCol, BiffString sbResult) {
		int nLengthSoFar = sbResult.m_nLength;
		sbResult.append((char)('A' + nCol % 26));
		while (true)
		{
			if ((nCol = nCol / 26 - 1) >= 0)
				sbResult.insert((char)('A' + nCol % 26), nLengthSoFar);
			else
				break;
		}
	}

	public static void checkCol(int nCol) throws FormulaException
	{
		if (nCol < 0 || nCol > 32767)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkCols(int nCol1, int nCol2) throws FormulaException
	{
		if (nCol1 < 0 || nCol2 > 32767 || nCol1 > nCol2)
			throw new FormulaException(FormulaException.eBadRC);
	}

	/**
	 * Only 0, 1 and 2 are accepted.
	 */
	public static void checkOffOnAuto(short nVal) throws FormulaException
	{
		if (nVal < 0 || nVal > 2)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkOutlineLevel(int nVal, boolean bAllowNeg)
			throws FormulaException
	{
		// With bAllowNeg the accepted range is -7 to 7; without it, 0 to 7.
		int nMin = bAllowNeg ? -7 : 0;
		if (nVal > 7 || nVal < nMin)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkRowAndCol(int nRow, int nCol)
			throws FormulaException
	{
		if (nRow < 0 || nRow > 1073741823
				|| nCol < 0 || nCol > 32767)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkRow(int nRow) throws FormulaException
	{
		if (nRow < 0 || nRow > 1073741823)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkRowsAndCols(int nRow1, int nCol1, int nRow2, int nCol2)
		throws FormulaException
	{
		if (nRow1 < 0 || nRow2 > 1073741823 || nCol1 < 0
				|| nCol2 > 32767 || nRow1 > nRow2 || nCol1 > nCol2)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkRows(int nRow1, int nRow2) throws FormulaException
	{
		if (nRow1 < 0 || nRow2 > 1073741823 || nRow1 > nRow2)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static void checkShiftType(short nShiftType) throws FormulaException
	{
		// Only shift types 1 to 4 are accepted.
		if (nShiftType < 1 || nShiftType > 4)
			throw new FormulaException(FormulaException.eBadRC);
	}

	public static FormControl getEFormControl(short code) throws  ErrorCode {
		// Code -1 means no control and returns null; 5 and 20 map to the chart and combo-box
		// types, and any other code throws ErrorCode.
		switch(code) {
			case -1:
				return null;
			case 5:
				return ControlType.eControlChart;
			case 20:
				return ControlType.eControlComboBox;
			default:
				throw new ErrorCode();
		}
	}

	public static Comparator getSheetIndexComparator() {
		return sheetIndexComparator;
	}

	private static class SheetIndexComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// Contexts from different books are not comparable and raise AssertionError; within
			// one book, ordering is by the difference of the sheet indexes.
			if(((DrawingContext)o1).m_book!=((DrawingContext)o2).m_book) {
				throw new AssertionError();
			}
			return ((DrawingContext)o1).m_nSheetIndex - ((DrawingContext)o2).m_nSheetIndex;
		}
	}

	public static boolean equals(Object o1, Object o2) {
		// Two nulls count as equal; a null and a non-null do not.
		return o1!=null? (o2!=null? o1.equals(o2) : false ) : o2==null;
	}

	public static int hashCode(Object o1) {
		return o1!=null? o1.hashCode() : 0;
	}

	public static String toString(Object obj) {
		// A null object gives null rather than the string "null".
		return obj!=null? obj.toString() : null;
	}

}
