package app.sheet;

import app.collation.BiffString;

//=============================================================================
//	CellRange
//	Specify part of a spreadsheet's data.
//=============================================================================
public class CellRange implements RangeRef
{
////////////////////////////////////////////////////////////////////////////////
//
// Members
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * first row in the range.
	 */
	protected int startRow;

	/**
	 * first column in the range.
	 */
	protected int startCol;

	/**
	 * last row in the range.
	 */
	protected int endRow;

	/**
	 * last column in the range.
	 */
	protected int endCol;

	/**
	 * first sheet of the range.
	 */
	protected NamedSheet sheetRef;

	/**
	 * second sheet of the range.
	 */
	protected NamedSheet sheet2;

////////////////////////////////////////////////////////////////////////////////
//
// Constructors
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * constructs a range which includes a single cell.
	 */
	public CellRange(int nRow,int nColumn)
	{
		// A single cell starts and ends at the same row and column.
		endRow = startRow = nRow;
		endCol = startCol = nColumn;
	}

	/**
	 * constructs a range.
	 */
	public CellRange(int startRow,int startCol,int endRow,int endCol,
							  NamedSheet sheet2)
	{
		// With one sheet given, both sheetRef and sheet2 refer to it.
		this.startRow = startRow;
		this.startCol = startCol;
		this.endRow = endRow;
		this.endCol = endCol;
		this.sheet2 = sheet2;
		this.sheetRef = sheet2;
	}

	/**
	 * constructs a range.
	 */
	public CellRange(int startRow,int startCol,int endRow,int endCol,
							  NamedSheet sheetRef,NamedSheet sheet2)
	{
		this.startRow = startRow;
		this.startCol = startCol;
		this.endRow = endRow;
		this.endCol = endCol;
		this.sheetRef = sheetRef;
		this.sheet2 = sheet2;
	}

	/**
	 * constructs a range which includes a single cell.
	 */
	public CellRange(int nRow,int nColumn,NamedSheet sheet2)
	{
		this(nRow,nColumn);
		this.sheet2 = sheet2;
		this.sheetRef = sheet2;
	}

	/**
	 * constructs a range from another range.
	 */
	public CellRange(RangeRef range)
	{
		// Both sheet references stay null here.
		startRow = range.getRow1();
		startCol = range.getCol1();
		endRow = range.getRow2();
		endCol = range.getCol2();
	}

	/**
	 * constructs a range from another range.
	 */
	public CellRange(RangeRef range,NamedSheet sheet2)
	{
		this(range);
		this.sheet2 = sheet2;
		this.sheetRef = sheet2;
	}

////////////////////////////////////////////////////////////////////////////////
//
// Accessor Methods
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * accessor method for startCol.
	 */
	public int getCol1()
	{
		return startCol;
	}

	/**
	 * accessor method for endCol.
	 */
	public int getCol2()
	{
		return endCol;
	}

	/**
	 * accessor method for startRow.
	 */
	public int getRow1()
	{
		return startRow;
	}

	/**
	 * accessor method for endRow.
	 */
	public int getRow2()
	{
		return endRow;
	}

	/**
	 * accessor method for sheetRef.
	 */
	public NamedSheet getSheet1()
	{
		return sheetRef;
	}

	/**
	 * modifier for endCol.
	 */
	public void setCol2(int endCol)
	{
		this.endCol = endCol;
	}

	/**
	 * modifier for endRow.
	 */
	public void setRow2(int endRow)
	{
		this.endRow = endRow;
	}

////////////////////////////////////////////////////////////////////////////////
//
// Other Public Methods
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * convert <CODE>%this</CODE> to human-readable form.
	 */
	@Override
	public String toString()
	{
		BiffString r = new BiffString();

		// The text holds only the cell area. Neither sheet is included.
		CellRefs.formatArea(startRow,startCol,endRow,endCol,
											false,false,false,false,false,r);

		return r.toString();
	}

}	// CellRange
