/*
 * Builds Trove object-to-int hash maps with a load factor of 0.5 and a caller-chosen value for
 * absent keys, either as a subclass or by copying plain Java maps. Each static helper builds a
 * fresh TObjectIntHashMap, copies the entries in and returns it. A null input gives an empty map.
 */
package com.selsaren.trove.impl;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

/**
 * A default implementation of THash map which correct the limitations of
 * default insertion and object instanciation in Trove.
 *
 * @param <K>
 *            key set type
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	public QObjectIntMap() {
		super();
	}

	/**
	 * Starts with a capacity of 10 and rehashes once about half the slots are used.
	 */
	public QObjectIntMap(int noEntryValue) {
		super(10, (float) 0.5, noEntryValue);
	}

	public QObjectIntMap(int noEntryValue, int initialCapacity) {
		super(initialCapacity, (float) 0.5, noEntryValue);
	}

	/**
	 * Each Integer value is unboxed on put, so a null value in the source map throws
	 * NullPointerException.
	 */
	public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(Map<String, Integer> map, int noEntryIntValue) {
		final TObjectIntMap<String> columnNameMap = new TObjectIntHashMap<>(
				10,
				(float) 0.5,
				noEntryIntValue);

		if (map != null) {
			for (final Map.Entry<String, Integer> entry : map.entrySet()) {
				columnNameMap.put(entry.getKey(), entry.getValue());
			}

		}
		return columnNameMap;
	}

	/**
	 * Inverts the map, so each String value becomes a key holding its int key. When two keys share
	 * a value, the one iterated last in the source map wins.
	 */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(Map<Integer, String> map, int noEntryIntValue) {
		final TObjectIntMap<String> columnNameMap = new TObjectIntHashMap<>(
				10,
				(float) 0.5,
				noEntryIntValue);

		if (map != null) {
			for (final Map.Entry<Integer, String> entry : map.entrySet()) {
				columnNameMap.put(entry.getValue(), entry.getKey());
			}

		}
		return columnNameMap;
	}
}
