package com.selsaren.dic;

import java.io.Serializable;

/**
 * Dictionaries are backed by hashtables. This is the API presented by
 * strategies: hashing and comparison methods.
 * 
 * @param <K>
 *            the type of the objects the strategy is for.
 */

public interface IHashingStrategy<K> extends Serializable {

	/**
	 * Computes a hash code for the argument. Our implementation of hashtables
	 * uses powers of two as keys, and hence this must scatter correctly, such as
	 * the MurmurHash functions. For instance, it would be a disaster to hash
	 * small positive integers to themselves.
	 * 
	 * @param k
	 *            the object to hash.
	 * @return the implementation-specific hash of the argument.
	 */
	public int computeHashcode(K k);

	/**
	 * @param k1
	 *            an object.
	 * @param k2
	 *            another object.
	 * @return <code>true</code> iff k1 equals k2, according to the strategy.
	 */
	public boolean equals(K k1, K k2);

}
