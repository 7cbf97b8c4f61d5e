package com.selsaren.msg.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The values of one row of a JDBC result set, the raw input of a JDBC source.
 */
public class QfsResultSetRow {

	/** The values, by position from 0 */
	protected final Object[] values;

	/**
	 * Reads the current row of a result set.
	 *
	 * @param resultSet the result set, on the row to read
	 * @param columnCount the number of its columns
	 * @throws SQLException if a value cannot be read
	 */
	public QfsResultSetRow(ResultSet resultSet, int columnCount) throws SQLException {
		this.values = new Object[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// JDBC numbers columns from 1, so array position i holds column i + 1. Every value is
			// read here, so the row can still be read after the result set moves on.
			values[i] = resultSet.getObject(i + 1);
		}
	}

	/**
	 * @param index the position of a column, from 0
	 * @return the value of the column
	 */
	public Object get(int index) {
		return values[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
