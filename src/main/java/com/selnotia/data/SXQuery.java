/*
 * Wraps a JDBC statement and result set and derives RowMetaData from the result set's metadata.
 * Rows go to a RowCursor built on a JdbcRowSet. buildMetaData makes column names unique and, when
 * the oracle flag is set, changes some numeric and date types. setIsOracle rebuilds the metadata
 * and the cursor from the same result set. iterate drives the cursor to the end, and refresh does
 * the same but only prints a failure.
 */
package com.selnotia.data;

import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.NameTally;
import app.collation.XmlParseException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SXQuery {

    SXQuery() { }

		/**
		 * Pairs the statement and result set with their metadata so that JdbcRowSet can close both
		 * through finish.
		 */
		public class ResultSet {
			private Statement statement;
			private java.sql.ResultSet resultSet;
			private final RowMetaData metaData;

			public RowMetaData getMetaData() {
					return metaData;
			}

			public java.sql.ResultSet getResultSet() {
					return resultSet;
			}
			
			public Statement getStatement() {
					return statement;
			}

			/**
			 * Closes the result set before its statement, then nulls both, so a later call does
			 * nothing.
			 */
			public void finish() throws SQLException, XmlParseException {
					if (resultSet != null) {
							resultSet.close();
					}
					if (statement != null) {
							statement.close();
					}
					resultSet = null;
					statement = null;
			}

			public ResultSet(Statement statement,
											 java.sql.ResultSet resultSet,
											 RowMetaData metaData) {
					this.statement = statement;
					this.resultSet = resultSet;
					this.metaData = metaData;
			}
		}
	
	public SXQuery(Statement statement, java.sql.ResultSet rs) {
	    this.statement = statement;
	    this.rs = rs;
	    // If reading metadata fails, construction fails with an unchecked exception.
	    buildRowCursor();
	}

	private void buildRowCursor() {
	    try {
	        rowCursor = new RowCursor(createRowSet(statement, rs));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
	}

	public void addRowListener(RowListener listener) {
	    rowCursor.addListener(listener);
	}
	
	public void sharedCopy(CopyTarget tgt, CopyContext cc) {
		SXQuery target = (SXQuery)tgt;
		rowCursor.copy(target.rowCursor, cc);
	}

	public void iterate() throws SQLException, XmlParseException {
	    while (rowCursor.next()) {}
	}
	
	public void refresh() {
		try {
			iterate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public RowMetaData getMetaData() throws Exception {
		return this.metaData;
	}
	
	private RowSet createRowSet(Statement statement,java.sql.ResultSet rs) 
			throws SQLException {
		
		// Assigning metaData inside the argument list keeps the field in step with the row set
		// each time the cursor is rebuilt.
		return new JdbcRowSet(
					new ResultSet(
							statement,
							rs,
							metaData = buildMetaData(rs.getMetaData())));
		
	}

	private RowMetaData buildMetaData(ResultSetMetaData resultMetaData) 
			throws SQLException {

		ColumnMeta[] columnMetas = null;

		NameTally tableNames = new NameTally();
		tableNames.setAllowDuplicates(false);

		final int columns = 
				resultMetaData == null ? 0 : resultMetaData.getColumnCount();

		// With no result metadata or no columns, columnMetas stays null and RowMetaData is built
		// from null.
		if (columns > 0) {
			
			// allow duplicate entries to be passed
			NameTally columnNames0 = new NameTally();
			columnNames0.setAllowDuplicates(true);

			NameTally columnNames = new NameTally();
			columnNames.setAllowDuplicates(true);

			if (resultMetaData != null) {

				columnMetas = new ColumnMeta[columns];

				for (int i = 0; i < columns; i++) {
					columnNames0.add(resultMetaData.getColumnName(i+1));
				}

				for (int i = 0; i < columns; i++) {

					String columnName = resultMetaData.getColumnName(i+1);

					if (columnName == null || columnName.length() == 0) {
						// An unnamed column takes its 0-based position as its name, for example
						// "2" for the third column.
						columnName = String.valueOf(i);
					}

					final String tableName = resultMetaData.getTableName(i+1);
					if (tableName != null && tableName.length() > 0) {
						tableNames.add(tableName);
					}

					StringBuffer curColumnNameBuffer = new StringBuffer(columnName);
					String curColumnName = columnName;

					// A name shared by several columns is prefixed with its table. A name that is
					// still repeated gets the count of its earlier uses appended. Example: two id
					// columns from tables a and b become a.id and b.id, while three x columns
					// without a table become x, x1 and x2.
					if (columnNames0.count(curColumnName) > 1 &&
							(tableName != null && tableName.length() > 0)) {
						curColumnNameBuffer.insert(0,'.');
						curColumnNameBuffer.insert(0,tableName);
						curColumnName = curColumnNameBuffer.toString();
					}
					int duplicates = columnNames.count(curColumnName);
					columnNames.add(curColumnName);
					if (duplicates > 0) {
						curColumnNameBuffer.append(String.valueOf(duplicates));
						curColumnName = curColumnNameBuffer.toString();
					}

					int sqlType = resultMetaData.getColumnType(i+1);
					int precision = resultMetaData.getPrecision(i+1);
					int scale = resultMetaData.getScale(i+1);

					if (isOracle() &&
							(
							sqlType == Types.DECIMAL ||
							sqlType == Types.NUMERIC)) {

						// Precision 0 or scale -127 turns the column into DOUBLE and any other
						// negative scale becomes 0; precision is then raised to at least the
						// scale.
						if (precision == 0 || scale == -127) {
							sqlType = Types.DOUBLE;
						} else if (scale < 0) {
							scale = 0;
						}

						if (scale > precision) {
							precision = scale;
						}

					}
					
					// just convert these all to TIMESTAMP
					if (isOracle() &&
							(
							sqlType == Types.DATE ||
							sqlType == Types.TIME)) {
						
						sqlType = Types.TIMESTAMP;
						
					}

					// The unrenamed JDBC column name goes in as the base name, so the qualified
					// name keeps the original column name.
					columnMetas[i] = new ColumnMeta(
							curColumnName,
							tableName,
							resultMetaData.getColumnName(i+1),
							resultMetaData.getColumnLabel(i+1),
							resultMetaData.getSchemaName(i+1),
							resultMetaData.getCatalogName(i+1),
							sqlType,
							resultMetaData.getColumnDisplaySize(i+1),
							precision,
							scale,
							-1);
				}
			}
		}
		return new RowMetaData(columnMetas);
	}
	
	/**
	 * oracle is read only by buildMetaData, so the metadata and row set are built again with the
	 * flag. Set it before rows are read or listeners are added.
	 */
	public void setIsOracle(boolean isOracle) {
		this.oracle = isOracle;
		buildRowCursor();
	}
	
	public boolean isOracle() {
		return oracle;
	}

	boolean oracle;
	Statement statement;
	java.sql.ResultSet rs;
	RowMetaData metaData;
	RowCursor rowCursor;

}
