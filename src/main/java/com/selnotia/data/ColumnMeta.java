/*
 * Holds the descriptive data of one result column: its names, SQL type, display size, precision
 * and scale. The constructor rejects an empty name and derives a dotted qualified name when a
 * table name is present. It also picks a buffer length from the SQL type. copy duplicates every
 * field before the superclass copy runs.
 */
package com.selnotia.data;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.StringUtil;

import java.sql.Types;

public class ColumnMeta extends ApiBase {

	public ColumnMeta(String columnName, String tableName, String tableColumnName,
				String columnLabel, String schemaName, String catalogName,
				int sqlType, long displaySize, int precision, int scale,
				int maxBufferLength) {

			this.columnName = columnName;
			this.tableName = tableName;
			this.baseName = tableColumnName;
			this.label = columnLabel;
			this.schemaName = schemaName;
			this.catalogName = catalogName;
			this.sqlType = sqlType;
			this.displaySize = displaySize;
			this.precision = precision;
			this.scale = scale;
			// The maxBufferLength argument is stored in ordinal; SXQuery passes -1 here.
			this.ordinal = maxBufferLength;
			
			// getName returns columnName, so construction fails with AssertionError when
			// StringUtil judges the column name empty.
			if (!StringUtil.isNotNullOrEmpty(getName(),true)) {
					throw new AssertionError();
			}
			// Without a table name the qualified name is just columnName. Otherwise it is built
			// from catalog, schema, table and the base column name, so it can differ from
			// columnName when SXQuery renamed a duplicate.
			this.qualifiedName =
					StringUtil.isNullOrEmpty(tableName,true) ?
							columnName :
							buildQualifiedName();
			this.bufferLength = bufferLengthFor(getSQLType());

		}

	private String buildQualifiedName() {
			// only called when tableName is not empty
			String qualifiedName = "";
			// Null or empty parts are skipped. Example: catalog null, schema "hr", table "emp" and
			// base "id" give "hr.emp.id".
			if (catalogName != null && catalogName.length() > 0) {
					qualifiedName += catalogName + ".";
			}
			if (schemaName != null && schemaName.length() > 0) {
					qualifiedName += schemaName + ".";
			}
			if (tableName != null && tableName.length() > 0) {
					qualifiedName += tableName + ".";
			}
			qualifiedName += baseName;
			return qualifiedName.toString();
	}

	protected ColumnMeta(ColumnMeta t, CopyContext cc) {
			super(t, cc);
	}

	public ContextInstance newInstance(CopyContext cc) {
			return new ColumnMeta(this, cc);
	}

	public void copy(CopyTarget t, CopyContext cc) {
			ColumnMeta other = (ColumnMeta)t;

			this.columnName = other.columnName;
			this.tableName = other.tableName;
			this.baseName = other.baseName;
			this.label = other.label;
			this.schemaName = other.schemaName;
			this.catalogName = other.catalogName;
			this.sqlType = other.sqlType;
			this.displaySize = other.displaySize;
			this.precision = other.precision;
			this.scale = other.scale;
			this.ordinal = other.ordinal;
			this.qualifiedName = other.qualifiedName;
			this.bufferLength = other.bufferLength;

			super.copy(t, cc);
	}

	/**
	 * Fixed length per JDBC type. INTEGER gets 255, and every type not listed, such as VARCHAR,
	 * gets 1024.
	 */
	private static int bufferLengthFor(int sqlType) {
		switch (sqlType) {
			case Types.BIT:
				return 256;
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
				return 255;
			case Types.LONGVARCHAR:
				return 2048;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return 32;
			case Types.TIMESTAMP:
				return 49152;
			case Types.TIME:
				return 32768;
			case Types.DATE:
				return 16384;
		}
		return 1024;
	}

	public String getName() {
			return columnName;
	}

	public int getSQLType() {
			return sqlType;
	}

	private String tableName;
	private String baseName;
	private String label;
	private String schemaName;
	private String catalogName;
	private int sqlType;
	private long displaySize;
	private int precision;
	private int scale;
	private String columnName;
	private String qualifiedName;
	private int bufferLength;
	private int ordinal;

}
