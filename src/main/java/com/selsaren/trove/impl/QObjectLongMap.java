package com.selsaren.trove.impl;

import gnu.trove.map.hash.TObjectLongHashMap;

/**
 * A default implementation of THash map which correct the limitations of
 * default insertion and object instanciation in Trove.
 *
 * @param <K>
 *            key set type
 */
public class QObjectLongMap<K> extends TObjectLongHashMap<K> {
    /**
     * Default constructor
     */
	public QObjectLongMap() {
		super();
	}

	public QObjectLongMap(long noEntryValue) {
		// Same 0.5 load factor as QObjectIntMap; missing keys read back as noEntryValue.
		super(10, (float) 0.5, noEntryValue);
	}

	public QObjectLongMap(long noEntryValue, int initialCapacity) {
		super(initialCapacity, (float) 0.5, noEntryValue);
	}

}
