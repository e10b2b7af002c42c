/*
 * Declares what callers can do with a book: change its sheets and defined names, read shared
 * formats, set recalculation and iteration, protect it, and read or write it from files, streams
 * or byte arrays. Extending Lockable lets a handle also be locked.
 */
package app.sheet;

import app.collation.XmlParseException;
import app.drawing.Font;
import app.drawing.Palette;
import app.model.Lockable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A book as the API sees it: its sheets, defined names, recalculation settings, protection,
 * and reading and writing. Workbook implements it; the lock is the book's group lock.
 */
public interface BookHandle extends Lockable
{
	// sheets

	int getSheetCount();

	/** The sheet of the given index, or null past the last sheet. */
	NamedSheet getSheet(int nSheet);

	/**
	 * numSheets new sheets go in at index, the following sheets moving up.
	 */
	void insertSheets(int index, int numSheets) throws XmlParseException;

	/**
	 * Removes nNumSheets sheets starting at nFirstSheet.
	 */
	void deleteSheets(int nFirstSheet, int nNumSheets) throws XmlParseException;

	/**
	 * Grows or shrinks the book to exactly nCount sheets.
	 */
	void setNumSheets(int nCount) throws XmlParseException;

	void initBook();

	void setName(String sName);

	void setGroupName(String sGroupName) throws XmlParseException;

	// defined names

	int getDefinedNameCount();

	/** The formula text of the name as seen from the given cell. */
	String getDefinedName(String sDn, int nRow, int nCol) throws XmlParseException;

	/**
	 * sh gives the sheet the name belongs to; nColSpan and nRowSpan are passed along with the
	 * formula.
	 */
	void setDefinedName(String sDn, String sFormula, NamedSheet sh, int nColSpan, int nRowSpan)
		throws XmlParseException;

	void deleteDefinedName(String sDn) throws XmlParseException;

	// formats

	/** The format shared by the cells of a range from sheet1 to sheet2. */
	CellFormat getCellFormat(int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2)
		throws XmlParseException;

	Font getDefaultFont();

	Palette getPalette();

	/** The copy context of copies within the book. */
	SheetCopyContext getNullCopyInfo();

	// recalculation

	boolean isAutoRecalc();

	void setAutoRecalc(boolean bAutoRecalc);

	void checkRecalc();

	/**
	 * Unlike checkRecalc, which runs only when values are out of date, this declares
	 * XmlParseException.
	 */
	void recalc() throws XmlParseException;

	boolean isIterationEnabled();

	/**
	 * Turns on the iteration rules RecalcManager applies when circular formulas keep changing.
	 */
	void setIterationEnabled(boolean bIter);

	/**
	 * The pass limit of iteration; RecalcManager's stop rule treats zero or less as one pass.
	 */
	int getIterationMax();

	void setIterationMax(int nMax);

	double getIterationMaxChange();

	/**
	 * With iteration on, a pass whose largest numeric change is at most this value ends
	 * recalculation.
	 */
	void setIterationMaxChange(double nVal);

	// protection

	void checkProhibited(int prohibited) throws ProtectionException;

	void setProtection(boolean protect, String password, int options) throws ProtectionException,
		FormulaException;

	// reading and writing

	short read(InputStream ausInput) throws IOException, XmlParseException;

	/**
	 * Loads the book from the named file; the short result is the same kind of value the stream
	 * read returns.
	 */
	short read(String fileName) throws IOException, XmlParseException;

	/**
	 * This form takes open options and returns details of the file read instead of a short.
	 */
	WorkbookFileInfo read(String fileName, FileOpenOptions options) throws IOException,
		XmlParseException;

	short readFromBlob(byte[] bytes) throws IOException, XmlParseException;

	/** Writes the sheet, or the whole book for a null sheet, to the file. */
	boolean write(NamedSheet sheet, String fileName, WriteOptions options) throws IOException,
		XmlParseException;

	boolean write(NamedSheet sheet, OutputStream os, WriteOptions options) throws IOException,
		XmlParseException;

	/**
	 * Gives the written book or sheet as bytes; unlike the other writes it declares no
	 * IOException.
	 */
	byte[] writeToBlob(NamedSheet sheet, WriteOptions options) throws XmlParseException;
}
