package com.selsaren.dic;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Store mapping integer ids and literals.
 * <b>
 * In datastores, literals are mainly used to represent column keys and values.
 * For instance, in <code>{city:"dublin", population:888000}</code>, "city" and
 * "population" are keys, while "dublin" and 888000 are values.
 * In column-oriented databases, the set of original values is also stored ordered, as a sequence of  literals.
 * This sequence is sometimes described as a "dictionary".
 * Literals can benefit from dictionary encoding, which consists in replacing the values by their index in the sequence, and
 * then mapping those indices (integers) to literals through the dictionary. This approach can dramatically decrease the
 * size of repeated values. It only stores the size of the constraint space (product of all cardinalities). It also facilitates
 * sorting and lookup, since binary search is available for integers only.
 * </b>
 *
 * @param <K>
 *            The type of literal stored in the dictionary.
 *
 * @see IWritableDictionary
 */
public interface IDictionary<K> extends Serializable, IMemoryMonitored {

	/** Default initial capacity of KeyDictionaries. */
	int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * Read the literal at a given position (id).
	 *
	 * @param position
	 *            The queried position.
	 * @return The literal.
	 */
	K read(int position);

	/**
	 * Read the literal at a given position (id).
	 * <b>
	 * If the data stream is in one-one encoding mode,
	 * the long value is transparently decoded to an integer.
	 * </b>
	 *
	 * @param position
	 *            The queried position.
	 * @return The integer value of the literal.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	int readInt(int position);

	/**
	 * Read the literal at a given position (id).
	 * <b>
	 * If the data stream is in one-one encoding mode,
	 * the long value is transparently decoded to a long.
	 * </b>
	 *
	 * @param position
	 *            The queried position.
	 * @return The long value of the literal.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	long readLong(int position);

	/**
	 * Read the literal at a given position (id).
	 * <b>
	 * If the data stream is in one-one encoding mode,
	 * the long value is transparently decoded to a float.
	 * </b>
	 *
	 * @param position
	 *            The queried position.
	 * @return The float value of the literal.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	float readFloat(int position);

	/**
	 * Read the literal at a given position (id).
	 * <b>
	 * If the data stream is in one-one encoding mode,
	 * the long value is transparently decoded to a double.
	 * </b>
	 *
	 * @param position
	 *            The queried position.
	 * @return The double value of the literal.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	double readDouble(int position);

	/** @return The number of distinct literals in the dictionary. */
	int size();

	/** @return The order <code>n</code> such that (2<sup>n</sup> &gt;= capacity) and (2<sup>n-1</sup> &lt; capacity). */
	int getOrder();

	/** @return <code>true</code> if this dictionary can hold <code>null</code> values, <code>false</code> otherwise. */
	boolean isNullable();

	/**
	 * Returns the position of a data point in this dictionary.
	 * <p>
	 * Returns <code>-1</code> if it is not present, or <code>null</code>.
	 * </p>
	 *
	 * @param point
	 *          The data point to be searched.
	 *
	 * @return The position of the matching point or <code>-1</code> if the point is <code>null</code> or not found.
	 */
	int getPosition(K point);

	/**
	 * Same as {@link #getPosition(K)} but for int literals.
	 *
	 * @param value
	 *            The searched value.
	 * @return See {@link #getPosition(K)}.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	int getIntPosition(int value);

	/**
	 * Same as {@link #getPosition(K)} but for long literals.
	 *
	 * @param value
	 *            The searched value.
	 * @return See {@link #getPosition(K)}.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	int getLongPosition(long value);

	/**
	 * Same as {@link #getPosition(K)} but for float literals.
	 *
	 * @param value
	 *            The searched value.
	 * @return See {@link #getPosition(K)}.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	int getFloatPosition(float value);

	/**
	 * Same as {@link #getPosition(K)} but for double literals.
	 *
	 * @param value
	 *            The searched value.
	 * @return See {@link #getPosition(K)}.
	 * @throws UnsupportedOperationException
	 *             if this operation is not supported.
	 */
	int getDoublePosition(double value);

	/**
	 * Tells the Log to transfer dictionary entries between its previous update and current position
	 * so it can be appended to current replication or snapshot.
	 *
	 * @param fromPosition
	 * @param toPosition
	 * @return {@link IKeysUpdate}
	 */
	IKeysUpdate getKeyUpdate(int fromPosition, int toPosition);

	/**
	 * @return the type of dictionary (e.g. int, float, String, point ...)
	 */
	@JmxAttribute()
	default String getType() {
		// Reports the runtime class name, so two dictionaries of the same literal type but
		// different implementations show different values.
		return getClass().toString();
	}

	/**
	 * @return the size of the dictionary.
	 */
	@JmxAttribute()
	default int getSize() {
		// Delegates to size() so the monitoring attribute always agrees with the dictionary count.
		return size();
	}

	/**
	 * @return the first elements of the dictionary.
	 */
	@JmxAttribute()
	default List<String> getFirstElements() {
		// Caps the listing at 100 entries so a monitoring call stays cheap on large dictionaries;
		// an empty dictionary yields an empty list.
		int count = Math.min(100, getSize());
		List<String> elements = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Positions are zero-padded to three digits, e.g. position 7 renders as "007: value",
			// which keeps the capped listing aligned.
			elements.add(String.format("%03d: %s", i, read(i)));
		}
		return elements;
	}

}
