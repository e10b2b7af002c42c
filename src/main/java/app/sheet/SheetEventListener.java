/*
 * Declares the callbacks a sheet calls around edits. The check methods take a block of cells by
 * first and last row and column and can only refuse by throwing SheetException, while the on
 * methods return a boolean.
 */
package app.sheet;

import app.collation.XmlParseException;

public interface SheetEventListener extends AnchorInterface{
	public abstract void checkLocked(int beginRow, int beginCol, int lastRow,
			int lastCol, boolean isCellOnly) throws SheetException;
	public abstract void checkNewArrayFormula(int beginRow, int beginCol,
			int lastRow, int lastCol) throws SheetException;
	public abstract void checkMultiSheetCellEdit(int beginRow, int beginCol, int lastRow, int lastCol) throws SheetException;
	/**
	 * onEntry alone takes a single cell, and it throws XmlParseException rather than
	 * SheetException.
	 */
	public abstract boolean onEntry(int rw, int cl, CellData content, boolean isNumber) throws XmlParseException;
	public abstract boolean onFormat(int beginRow, int beginCol, int lastRow, int lastCol, CellFormat format) throws SheetException;
	public abstract boolean onEditPaste(int beginRow, int beginCol, int lastRow, int lastCol, boolean toDraw) throws SheetException;
	public abstract boolean onEditPasteSpecial(int beginRow1, int beginCol1, int lastRow, int lastCol,
			short pasteFlag) throws SheetException;

}
