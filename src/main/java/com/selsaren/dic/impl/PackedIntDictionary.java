package com.selsaren.dic.impl;

/**
 * {@link LongDictionary} variant that folds the long key with a 31-bit shift before hashing.
 *
 */
public class PackedIntDictionary extends LongDictionary {

	/**
	 * Constructor
	 */
	public PackedIntDictionary() {
		super();
	}
	
	/**
	 * Constructor
	 * @param initialCapacity
	 */
	public PackedIntDictionary( int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int longHashCode(long l) {
		// MurmurHash3 style mixing
		int h = (int) (l ^ (l >>> 31));
		h ^= h >>> 16;	h *= 0x85ebca6b;
		h ^= h >>> 13;	h *= 0xc2b2ae35;
		return h;
	}
}
