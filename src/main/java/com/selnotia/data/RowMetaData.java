/*
 * Wraps an array of ColumnMeta and answers the field count, names and java.sql.Types codes by
 * 0-based index. sharedCopy clones the array through CopyUtil instead of sharing it.
 */
package com.selnotia.data;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;

/**
 * The columns of a row set, one ColumnMeta per field. A null array means no fields.
 */
public class RowMetaData extends AbstractFilterRecord {

	public RowMetaData(ColumnMeta[] columns) {
		// A null array becomes an empty one, so getFieldCount returns 0 instead of throwing.
		this.columns = columns == null ? new ColumnMeta[0] : columns;
	}

	protected RowMetaData(RowMetaData t, CopyContext cc) {
		super(t, cc);
	}

	public int getFieldCount() {
		return columns.length;
	}

	/**
	 * The column name of the 0-based field.
	 */
	public String getFieldName(int fieldID) {
		// An ID outside 0..getFieldCount()-1 throws ArrayIndexOutOfBoundsException.
		return columns[fieldID].getName();
	}

	/**
	 * The java.sql.Types code of the 0-based field.
	 */
	public int getSQLFieldType(int fieldID) {
		return columns[fieldID].getSQLType();
	}

	public ContextInstance sharedNewInstance(CopyContext cc) {
		return new RowMetaData(this, cc);
	}

	public void sharedCopy(CopyTarget t, CopyContext cc) {
		RowMetaData target = (RowMetaData)t;
		// The columns are cloned under the copy context, so source and copy do not share
		// ColumnMeta objects.
		this.columns = (ColumnMeta[])CopyUtil.clone(target.columns, cc);
		super.sharedCopy(t, cc);
	}

	private ColumnMeta[] columns = new ColumnMeta[0];

}
