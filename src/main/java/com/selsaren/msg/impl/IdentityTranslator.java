package com.selsaren.msg.impl;

import com.selsaren.msg.ITranslator;

import java.util.Collections;
import java.util.Map;

/**
 * {@link ITranslator} whose inputs are already the outputs (e.g. tuples read as arrays): it hands
 * each input on as it is.
 *
 * @param <T> the type of the inputs and outputs
 */
public class IdentityTranslator<T> implements ITranslator<T, T, T> {

	/** The position of each column, by name */
	protected volatile Map<String, Integer> columnIndexes = Collections.emptyMap();

	@Override
	public T translate(T input) {
		// The input is returned as is, with no copy.
		return input;
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return columnIndexes;
	}

	/**
	 * @param columnIndexes the position of each column, by name, in the inputs
	 */
	public void setColumnIndex(Map<String, Integer> columnIndexes) {
		// The map is stored as given. It starts empty, so getColumnIndexes returns null only after
		// null is set.
		this.columnIndexes = columnIndexes;
	}

}
