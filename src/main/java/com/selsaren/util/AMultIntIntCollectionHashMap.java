/*
 * Maps each int key to a collection of int values that a subclass creates through
 * createCollection. Adds go through getOrCreateCollection, which makes and stores a collection the
 * first time a key is used. Removals drop the key once its collection becomes empty.
 */
package com.selsaren.util;

import gnu.trove.TIntCollection;
import gnu.trove.map.hash.TIntObjectHashMap;

public abstract class AMultIntIntCollectionHashMap<C extends TIntCollection> extends TIntObjectHashMap<C> implements IIntIntMultiMap<C> {

	/**
	 * Not read by this class itself; subclasses pass it to each collection they create.
	 */
	protected final int noEntryValue;

	public AMultIntIntCollectionHashMap(int noEntryValue) {
		super();
        this.noEntryValue = noEntryValue;
	}

	public AMultIntIntCollectionHashMap(int noEntryValue, int initialCapacity) {
		super(initialCapacity);
        this.noEntryValue = noEntryValue;
	}

	@Override
	public void putValue(int key, int value) {
		final C c = getOrCreateCollection(key);
		c.add(value);
	}

	@Override
	public void putValues(int key, TIntCollection values) {
		final C c = getOrCreateCollection(key);
		c.addAll(values);
	}

	@Override
	public boolean removeValue(int key, int value) {
		final C c = get(key);
		// Returns false both when the key is absent and when the value is not in its collection,
		// and the map is left unchanged.
		if (c != null && c.remove(value)) {
			if (c.isEmpty()) {
				remove(key);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean removeValues(int key, TIntCollection values) {
		final C c = get(key);
		if (c != null && c.removeAll(values)) {
			if (c.isEmpty()) {
				remove(key);
			}
			return true;
		}
		return false;
	}

	/**
	 * Example: putValue(5, 1) creates and stores a collection for key 5, and a later putValue(5,
	 * 2) reuses that same collection.
	 */
	protected C getOrCreateCollection(int key) {
		C c = get(key);

		if (null == c) {
			c = createCollection();
			put(key, c);
		}

		return c;
	}

	protected abstract C createCollection();
}
