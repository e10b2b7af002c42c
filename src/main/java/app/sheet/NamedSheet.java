/*
 * Declares the calls the API makes on a sheet: its identity, cell values and formats, copying,
 * sorting and conditional formats, row and column sizes, outlines and page breaks, drawing objects
 * and hyperlinks, and protection. A cell is passed as a row and a column, and a range as its first
 * and last row and column. The exceptions are copyRange, which takes RangeArea, and
 * getConditionalFormats, which takes CellRange2 areas. Most setters, and the calls that compute or
 * build data, declare XmlParseException, so a caller must handle a failed edit; the plain readers
 * of values, sizes and outline levels declare none.
 */
package app.sheet;

import app.collation.XmlParseException;

/**
 * A sheet of a book as the API sees it (BookHandle.getSheet): its name and number, its cells,
 * rows and columns, page breaks, objects and protection. The sheet class itself (Worksheet)
 * implements it.
 */
public interface NamedSheet
{
	/** The book of the sheet. */
	BookHandle getBook();

	/** The position of the sheet in its book, from 0. */
	int getSheetNumber();

	String getName();

	/**
	 * setName declares XmlParseException, so a rename can fail where getName cannot.
	 */
	void setName(String name) throws XmlParseException;

	// cells

	/** The type of the cell's value. */
	short getType(int nRow, int nCol);

	double getNumber(int nRow, int nCol);

	void setNumber(int nRow, int nCol, double value) throws XmlParseException;

	/** The text of the cell's value, or null for an empty cell. */
	String getText(int nRow, int nCol);

	void setText(int nRow, int nCol, String text) throws XmlParseException;

	/** The cell's value as its number format shows it. */
	String getFormattedText(int nRow, int nCol) throws XmlParseException;

	/** The format shared by the cells of the range. */
	CellFormat getCellFormat(int nRow1, int nCol1, int nRow2, int nCol2) throws XmlParseException;

	/** The last row that holds a cell, or -1. */
	int getLastRow();

	/** The last column that holds a cell, or -1. */
	int getLastCol();

	/** The last column of the row that holds a cell, or -1. */
	int getLastColForRow(int nRow);

	/**
	 * Copies the source range of this sheet to the destination range of dstSheet, which may be
	 * of another book. context is null for a copy of its own. The mode's low two bits choose
	 * what is copied.
	 */
	void copyRange(RangeArea src, NamedSheet dstSheet, RangeArea dst, SheetCopyContext context,
		short nFlags, boolean bMove, short nMode, boolean bUndo) throws XmlParseException;

	/** The conditional formats over the areas, an empty array when none overlaps them. */
	ConditionalFormat[] getConditionalFormats(CellRange2[] areas);

	/** Sorts the rows of the range by the given key columns (1-based; negative descends). */
	void sort(int nRow1, int nCol1, int nRow2, int nCol2, boolean bDescending, int[] keys)
		throws XmlParseException;

	// rows and columns

	int getRowHeight(int nRow);

	int getColWidth(int nCol);

	/** Fits the widths of the columns of the range to their contents. */
	void setColWidthAuto(int nRow1, int nCol1, int nRow2, int nCol2, boolean bUndo)
		throws XmlParseException;

	/**
	 * Outline levels are read for one row or column but set over a range from the first to the
	 * last index.
	 */
	int getRowOutlineLevel(int nRow);

	int getColOutlineLevel(int nCol);

	void setRowOutlineLevel(int nRow1, int nRow2, int nLevel, boolean bHide) throws XmlParseException;

	void setColOutlineLevel(int nCol1, int nCol2, int nLevel, boolean bHide) throws XmlParseException;

	/**
	 * Page breaks are added one row or column at a time.
	 */
	void addRowPageBreak(int nRow) throws XmlParseException;

	void addColPageBreak(int nCol) throws XmlParseException;

	// objects and hyperlinks

	/** Adds an object of the given type at the given fractional cell positions. */
	DrawingObject addGRObject(short type, double left, double top, double right, double bottom)
		throws XmlParseException;

	/** The first object of the sheet's drawing, or null. */
	DrawingObject getFirstGRObject();

	/** Removes the object from the sheet's drawing. */
	void removeGRObject(DrawingObject object) throws XmlParseException;

	/**
	 * Hyperlinks come as an array of the read-only HyperlinkApi view, and the call may fail with
	 * XmlParseException.
	 */
	HyperlinkApi[] getHyperlinks() throws XmlParseException;

	// protection

	boolean isProtected();

	/** Protects the sheet with the given password (may be empty) and protection flags. */
	void setProtection(boolean bProtect, String password, int nFlags) throws XmlParseException;
}
