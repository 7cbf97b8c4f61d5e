package com.selsaren.msg.impl;

import com.selsaren.msg.IColumnCalculator;

/**
 * Column calculator of a column that the source does not hold: it gives no value (null).
 *
 * @param <C> the type of the inputs
 */
public class EmptyCalculator<C> implements IColumnCalculator<C> {

	/** The name of the column */
	protected final String columnName;

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column
	 */
	public EmptyCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public Object compute(C input) {
		// This always returns null, so the column keeps its position in the tuple but has no
		// value.
		return null;
	}

}
