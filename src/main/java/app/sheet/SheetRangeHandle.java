package app.sheet;

import app.collation.XmlParseException;

/**
 * A range of cells as the API sees it: a sheet group range whose cells can be set.
 */
public interface SheetRangeHandle extends SheetGroupHandle
{
	/**
	 * Enters the text into every cell of the range as typed into a cell: a number, date, logical
	 * value or error, a formula after '=', or else text.
	 */
	void setEntry(String entry) throws XmlParseException;
}
