package com.selsaren.dic;

/**
 * Interface for dictionaries of integer points.
 * <p>
 * For now, we assume all points in a given dictionary have the same precision, since fixed-length dictionaries and
 * variable-length ones are not represented.
 * 
 * @see IWritableDictionary
 */
public interface IWritableIntegerArrayDictionary
		extends IWritableDictionary<int[]>, IIntegerArrayDictionary {

	/** Flag to indicate that the returned mapping is a new one. */
	public static final long NEW_MAPPING = 1L << 33;
	/**
	 * Flag to indicate if the input IPoint can be reused safely (e.g. no
	 * matching mapping).
	 */
	public static final long REUSABLE_INPUT = 1L << 34;

	/**
	 * Narrows the return type so a spawned empty copy still supports flagged mapping.
	 */
	@Override
	IWritableIntegerArrayDictionary spawn();

	/**
	 * Narrows the return type so a clone still supports flagged mapping.
	 */
	@Override
	IWritableIntegerArrayDictionary clone();

	/**
	 * A special mapping operation for codes, which also saves space by remapping
	 * guaranteed unique codes to the file index.
	 * 
	 * @param value
	 *            an integer array.
	 * @return the external id of the argument, together with flags corresponding to
	 *         special data states.
	 */

	public long mapAndHash(int[] value);

	/**
	 * Mapping operation for points, with extra info. See flags declared above.
	 * 
	 * @param value
	 *            the integer array to map.
	 * @return an external id within the dictionary, plus special flags.
	 */

	public long mapWithFlags(int[] value);
}
