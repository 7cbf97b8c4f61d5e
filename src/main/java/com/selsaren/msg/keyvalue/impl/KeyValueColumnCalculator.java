package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.KeyValueEntry;

/**
 * Column calculator that reads, in a key-value entry, the value whose key is the column name.
 */
public class KeyValueColumnCalculator implements IColumnCalculator<KeyValueEntry<?>> {

	/** The name of the column, and the key read */
	protected final String columnName;

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column, and the key read
	 */
	public KeyValueColumnCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public Object compute(KeyValueEntry<?> entry) {
		// The column name is also the key that is read, so renaming the column changes which value
		// is read.
		return entry.get(columnName);
	}

}
