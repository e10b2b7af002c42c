/*
 * Callbacks a RowCursor makes: rowFetched once per row, then rowsEnded once; either may throw out
 * of next.
 */
package com.selnotia.data;

import app.collation.XmlParseException;

/**
 * Told by a RowCursor of each row it steps onto and of the end of the rows.
 */
public interface RowListener {

	void rowFetched(RowCursor cursor, Row row) throws XmlParseException;

	void rowsEnded(RowCursor cursor) throws XmlParseException;

}
