package com.selnotia.data;

import app.collation.XmlParseException;

/**
 * A forward-only set of rows. As a Row it stands for the row at its current position.
 */
public interface RowSet extends Row {

	/**
	 * Moves to the next row. Returns false, and closes the set, past the last one.
	 */
	boolean next() throws XmlParseException;

	/**
	 * Releases the source of the rows; closing twice does nothing.
	 */
	void close() throws XmlParseException;

}
