package com.selnotia.data;

import app.collation.XmlParseException;

/**
 * One row of database fields, read by 0-based field ID.
 */
public interface Row {

	/**
	 * The value of the field, or null when no row is at hand.
	 */
	CellValue getFieldValue(int fieldID) throws XmlParseException;

	RowMetaData getMetaData();

	/**
	 * The row holding the current values; a plain row returns itself.
	 */
	Row getRow() throws XmlParseException;

}
