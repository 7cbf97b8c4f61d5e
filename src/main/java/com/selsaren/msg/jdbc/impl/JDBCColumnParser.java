package com.selsaren.msg.jdbc.impl;

import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.impl.QfsResultSetRow;

import java.math.BigDecimal;

/**
 * Column calculator that reads the value of one column of a JDBC row. As the JDBC channel factories
 * store decimal columns as doubles and small integer columns as ints, such values are read so.
 */
public class JDBCColumnParser implements IIndexedColumnCalculator<QfsResultSetRow> {

	/** The name of the column it computes */
	protected final String columnName;

	/** The position of the column in the row, from 0 */
	protected int sourcePosition;

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column it computes
	 * @param sourcePosition the position of the column in the row, from 0, negative if not known
	 *            yet
	 */
	public JDBCColumnParser(String columnName, int sourcePosition) {
		this.columnName = columnName;
		this.sourcePosition = sourcePosition;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public int getSourcePosition() {
		return sourcePosition;
	}

	@Override
	public void setSourcePosition(int sourcePosition) {
		this.sourcePosition = sourcePosition;
	}

	@Override
	public Object compute(QfsResultSetRow row) {
		// The position must be set before the first compute. A negative position, which means not
		// known yet, makes this array read throw.
		final Object value = row.get(sourcePosition);
		// Decimals become doubles, and bytes and shorts become ints, so the values match what the
		// JDBC channel factories store. Any other value, null included, is returned unchanged.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).doubleValue();
		} else if (value instanceof Byte || value instanceof Short) {
			return ((Number) value).intValue();
		}
		return value;
	}

}
