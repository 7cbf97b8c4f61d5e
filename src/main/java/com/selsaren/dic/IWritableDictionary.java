package com.selsaren.dic;

/**
 * Basic dictionary used during ETL operations.
 *
 * @see IDictionary
 *
 * @param <K>
 *          The type of keys managed by the dictionary.
 */
public interface IWritableDictionary<K> extends IDictionary<K> {

	/**
	 * Map an object literal to an integer id.
	 *
	 * @param value
	 *          The object to map.
	 * @return The dense id of the value.
	 */
	int map(K value);

	/**
	 * Map an int literal to an integer id.
	 *
	 * @param value
	 *          The int to map.
	 * @return The dense id of the value.
	 */
	int mapInt(int value);

	/**
	 * Map a long literal to an integer id.
	 *
	 * @param value
	 *          The long to map.
	 * @return The dense id of the value.
	 */
	int mapLong(long value);

	/**
	 * Map a float literal to an integer id.
	 *
	 * @param value
	 *          The float to map.
	 * @return The dense id of the value.
	 */
	int mapFloat(float value);

	/**
	 * Map a double literal to an integer id.
	 *
	 * @param value
	 *          The double to map.
	 * @return The dense id of the value.
	 */
	int mapDouble(double value);

	/** Clear the dictionary. */
	void clear();

	/** Destroy the dictionary. */
	void destroy();

	/** Type for basic Double dictionaries. */
	@SuppressWarnings("rawtypes")
	public interface IDoubleDictionary extends IWritableDictionary<Double> {
	}

	/** Type for basic Float dictionaries. */
	@SuppressWarnings("rawtypes")
	public interface IFloatDictionary extends IWritableDictionary<Float> {
	}

	/** Type for basic Long dictionaries. */
	@SuppressWarnings("rawtypes")
	public interface ILongDictionary extends IWritableDictionary<Long> {
	}

	/** Type for basic Integer dictionaries. */
	@SuppressWarnings("rawtypes")
	public interface IIntegerDictionary extends IWritableDictionary<Integer> {
	}
}
