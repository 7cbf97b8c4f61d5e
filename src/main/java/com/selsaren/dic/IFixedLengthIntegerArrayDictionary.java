package com.selsaren.dic;

/**
 * A integer array point dictionary containing entries of fixed size.
 */
public interface IFixedLengthIntegerArrayDictionary
		extends IWritableIntegerArrayDictionary, IFixedLengthArrayDictionary {

	/**
	 * Narrows the return type so a clone keeps its fixed-length contract.
	 */
	@Override
	IFixedLengthIntegerArrayDictionary clone();

	@Override
	IFixedLengthIntegerArrayDictionary spawn();

	/**
	 * Every entry has the same length, so no per-point lookup is needed and the position is
	 * ignored.
	 */
	@Override
	default int readLength(int pointPosition) {
		return getPointLength();
	}

}
