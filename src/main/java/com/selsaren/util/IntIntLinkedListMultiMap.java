/*
 * Int multimap in which each key holds a QIntLinkedList. The linked list is built with the map's
 * no-entry value when the key first gets a value.
 */
package com.selsaren.util;

import com.selsaren.trove.impl.QIntLinkedList;

import gnu.trove.list.TIntList;

/**
 * Primitive int -> linked list of ints map
 */
public class IntIntLinkedListMultiMap extends AMultIntIntCollectionHashMap<TIntList> {

	public IntIntLinkedListMultiMap(int noEntryValue) {
		super(noEntryValue);
	}

	public IntIntLinkedListMultiMap(int noEntryValue, int initialCapacity) {
		super(noEntryValue, initialCapacity);
	}

	@Override
	protected TIntList createCollection() {
		return new QIntLinkedList(noEntryValue);
	}

}
