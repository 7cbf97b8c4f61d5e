package com.syvirel.fwk.types;

import java.io.Serializable;
import java.util.Set;

/**
 * A set of plugin values of one type, each found by its key.
 *
 * @param <T> the type of the values
 */
public interface IPlugin<T extends IPluginValue> extends Serializable {

	/**
	 * Adds a value under its key, replacing any value held under the same key.
	 * @param value the value
	 */
	void add(T value);

	/**
	 * @param key a key
	 * @return the value for this key, or null if there is none
	 */
	T valueOf(Object key);

	/**
	 * @return the keys of the values held
	 */
	Set<Object> keys();

}
