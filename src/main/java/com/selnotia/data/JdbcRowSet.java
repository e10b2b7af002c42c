/*
 * Presents a JDBC result set as a RowSet that yields one CachedRow per cursor position. next
 * advances the cursor and closes the underlying SXQuery.ResultSet once no row is left. getRow
 * reads each column with the getter that matches its SQL type in the metadata and feeds the values
 * to a CachedRow.Factory. The built row is kept until the next call to next. Each JDBC failure is
 * printed and rethrown as XmlParseException with code 76, and copying through CopyContext is not
 * supported.
 */
package com.selnotia.data;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcRowSet extends AbstractFilterRecord 
		implements RowSet {

	public ContextInstance sharedNewInstance(CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(CopyTarget t, CopyContext cc) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Clears the cached row so getRow reads the new position. A failure in next is printed,
	 * closes the set and surfaces as XmlParseException 76.
	 */
	public boolean next() throws XmlParseException {
		boolean moreRows = false;
		try {
			currentRow = null;
			// currentRow is cleared before the move, so even a failed move leaves no row from the
			// old position.
			moreRows = this.resultSet.next();
		} catch (Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		} finally {                                          
			// moreRows stays false both when next throws and at the end, so both paths close the
			// set; an exception thrown by close here replaces the one from next.
			if (!moreRows) {
				close();
			}
		}
		return moreRows;
	}


	public void close() throws XmlParseException {
		// A second close does nothing. closed is set before source.finish, so a failing finish
		// still leaves the set closed.
		if (!closed) {
			try {
				currentRow = null;
				closed = true;
				source.finish();
			} catch(Exception e) {
				e.printStackTrace();
				throw new XmlParseException((short) 76,e);
			}
		}
	}
	
	private boolean wasNull() throws XmlParseException {
		try {
			// JDBC's wasNull reports on the column read most recently, so each call must follow
			// the getter for its own column with no other read between.
			return resultSet.wasNull();
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	/**
	 * The factory is built from the source's metadata, so each field index used in getRow matches
	 * a column in that metadata.
	 */
	public JdbcRowSet(SXQuery.ResultSet source) {
		this.source = source;
		this.resultSet = source.getResultSet();
		this.metaData = source.getMetaData();
        this.rowFactory = CachedRow.createFactory(metaData);
	}

	public com.selnotia.data.RowMetaData getMetaData() {
		return metaData;
	}

	public Row getRow() throws XmlParseException {
		if (this.closed) {
			return null;
		} else if (currentRow != null) {
			return currentRow;
		} else {
			final int fieldCount = metaData.getFieldCount();
			for (int i = 0; i < fieldCount; i++) {
				try {
					// A failing column is printed and fails the whole row as XmlParseException 76.
					final int sqlType = metaData.getSQLFieldType(i);
					// Example: for a row with a null INTEGER and a VARCHAR "a", getInt is read and
					// wasNull is true, so field 0 is set null; field 1 falls to the default branch
					// and is set to "a".
					switch (sqlType) {
						case Types.BOOLEAN:
						case Types.BIT: {
							boolean value = this.getBooleanValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setBoolean(i,value);
							}
							break;
						}
						case Types.TINYINT:
						case Types.SMALLINT: {
							short value = this.getShortValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setShort(i,value);
							}
							break;
						}
						case Types.INTEGER: {
							int value = this.getIntValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setInt(i,value);
							}
							break;
						}
						case Types.BIGINT: {
							long value = this.getLongValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setLong(i,value);
							}
							break;
						}
						case Types.DECIMAL: {
							BigDecimal value = this.getBigDecimalValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setDecimal(i,value);
							}
							break;
						}
						case Types.NUMERIC: {
							BigDecimal value = this.getBigDecimalValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setDecimal(i,value);
							}
							break;
						}
						case Types.REAL: {
							float value = this.getFloatValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setFloat(i,value);
							}
							break;
						}
						case Types.DOUBLE:
						case Types.FLOAT: {
							double value = this.getDoubleValue(i);
							if (this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setDouble(i, value);
							}
							break;
						}
						case Types.LONGVARCHAR: {
							// getObjectString turns SQL null into "", so a null in this column is
							// caught by wasNull.
							String text = this.getObjectString(i);
							if (text == null || this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setString(i,text);
							}
							break;
						}
						case Types.DATE: {
							Date value = this.getDateValue(i);
							if (value == null || this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setDate(i,value);
							}
							break;
						}
						case Types.TIME: {
							Time value = this.getTimeValue(i);
							if (value == null || this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setTime(i,value);
							}
							break;
						}
						case Types.TIMESTAMP: {
							Timestamp value = this.getTimestampValue(i);
							if (value == null || this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setTimestamp(i,value);
							}
							break;
						}
						default: {
							String text = this.getStringValue(i);
							if (text == null || this.wasNull()) {
								rowFactory.setNull(i);
							} else {
								rowFactory.setString(i,text);
							}
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new XmlParseException((short) 76,e);
				}
			}
			// getRow() detaches the row from the factory, so each position gets its own CachedRow
			// object while equal cell values stay shared.
			currentRow = rowFactory.getRow();
			return currentRow;
		}
	}
	
	private String getStringValue(int fieldID) 
			throws XmlParseException {		
		try {
			// Field IDs are 0-based and JDBC columns start at 1, hence fieldID+1 in every getter.
			return resultSet.getString(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}	

	private boolean getBooleanValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getBoolean(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private short getShortValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getShort(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private int getIntValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getInt(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private long getLongValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getLong(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private BigDecimal getBigDecimalValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getBigDecimal(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private float getFloatValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getFloat(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private double getDoubleValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getDouble(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	protected Time getTimeValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getTime(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	protected Date getDateValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getDate(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	protected Timestamp getTimestampValue(int fieldID) 
			throws XmlParseException {		
		try {
			return resultSet.getTimestamp(fieldID+1);
		} catch(Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}
	}

	private String getObjectString(int fieldID)
			throws XmlParseException {
		try {
			Object value = resultSet.getObject(fieldID+1);
			if (value == null) {
				return "";
			} else {
				return value.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new XmlParseException((short) 76,e);
		}		
	}

	/**
	 * Returns null once the set is closed; otherwise it reads through the kept row, building it on
	 * first use.
	 */
	public CellValue getFieldValue(int fieldID) throws XmlParseException {
		Row row = getRow();
		return row == null ? null : row.getFieldValue(fieldID);
	}

	/**
	 * Becomes true in close, after which getRow and getFieldValue return null.
	 */
	private boolean closed;
	private final ResultSet resultSet;
	private Row currentRow;
	private final com.selnotia.data.RowMetaData metaData;
    private final CachedRow.Factory rowFactory;
	
	private final SXQuery.ResultSet source;
	
}
