package com.selsaren.msg;

import java.util.Map;

/**
 * An input of a key-value source: values by key, each key naming a column.
 *
 * @param <V> the type of the values
 */
public class KeyValueEntry<V> {

	/** The values, by key */
	protected final Map<String, ? extends V> values;

	/**
	 * Constructor
	 *
	 * @param values the values, by key
	 */
	public KeyValueEntry(Map<String, ? extends V> values) {
		// The map is kept, not copied, so its owner's later changes show through get.
		this.values = values;
	}

	/**
	 * @param key a key
	 * @return its value, null if it has none
	 */
	public V get(String key) {
		// A missing key and a key mapped to null both give null.
		return values.get(key);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + values;
	}

}
