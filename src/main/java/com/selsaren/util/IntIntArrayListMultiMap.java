/*
 * Int multimap in which each key holds a QIntArrayList. The list is built with the map's no-entry
 * value when the key first gets a value.
 */
package com.selsaren.util;

import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.TIntList;

/**
 * Primitive int -> int[] map
 */
public class IntIntArrayListMultiMap extends AMultIntIntCollectionHashMap<TIntList> {

	public IntIntArrayListMultiMap(int noEntryValue) {
		super(noEntryValue);
	}

	public IntIntArrayListMultiMap(int noEntryValue, int initialCapacity) {
		super(noEntryValue, initialCapacity);
	}

	@Override
	protected TIntList createCollection() {
		return new QIntArrayList(noEntryValue);
	}

}
