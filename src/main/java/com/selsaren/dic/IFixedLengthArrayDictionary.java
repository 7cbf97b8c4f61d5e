package com.selsaren.dic;

/** A point dictionary where entries are guaranteed to have the same length. */
public interface IFixedLengthArrayDictionary {

	/** @return The point length of the dictionary. */
	int getPointLength();

}
