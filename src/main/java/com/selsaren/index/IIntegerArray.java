package com.selsaren.index;

/**
 * Interface for integer array
 */
public interface IIntegerArray {
	/**
	 * Integer.MAX_VALUE marks an unset slot, so a stored value equal to it reads back as empty.
	 */
	public static final int DEFAULT_EMPTY_VALUE = Integer.MAX_VALUE;

	/**
	 * @param index
	 * @return the value at this index
	 */
	public int getValue(int index);

	/**
	 * Get values for an array of indexes
	 * 
	 * @param keys
	 * @param output
	 * @param numIndexes
	 */
	public void transferValues(int[] keys, int[] output, int numIndexes);

	/**
	 * Return the array's size
	 * 
	 * @return
	 */
	public int size();

	/**
	 * Return which value can mean "empty", when the initial value is uncertain compared to another start, due to antecedent transactions.
	 * 
	 * @return
	 */
	public int getEmptyValue();
}
