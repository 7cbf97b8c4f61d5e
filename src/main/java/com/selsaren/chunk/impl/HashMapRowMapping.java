/*
 * Keeps a sparse source-to-target row mapping in a Trove int map whose missing value is -1.
 * Unmapped rows therefore read back as -1, and get raises DiscardedEpochException for them.
 * destroy returns a Runnable that clears the map when run.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * {@link IRowMapping} implementation using a {@link TIntIntHashMap}.
 *
 */
public class HashMapRowMapping implements IRowMapping.IWritableRowMapping {
	protected final TIntIntHashMap delegate;

	/**
	 * A load factor of 0.5 keeps the table at most half full. -1 is both the no-entry key and the
	 * no-entry value, so get returns -1 for absent rows.
	 */
	public HashMapRowMapping(int size) {
		// key and values = positive 32bit integer or -1
		// free value = -1
		this.delegate = new TIntIntHashMap(size, 0.5f, -1, -1);
	}

	@Override
	public int get(int p) {
		final int v = delegate.get(p);
		if (v == -1) throw new DiscardedEpochException("The epoch has been discarded.");
		return v;
	}

	@Override
	public Runnable destroy() {
		return destoyer(this);
	}

	/**
	 * The Runnable captures only the map. Once it runs, the map is empty, and every get on this
	 * mapping throws DiscardedEpochException.
	 */
	static Runnable destoyer(HashMapRowMapping cm) {
		final TIntIntHashMap delegate = cm.delegate;
		return new Runnable() {
			@Override
			public void run() {
				delegate.clear();
			}
		};
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The footprint is 9 times the map's slot capacity (for example, 1000 slots give 9000),
		// with 0 as the other figure.
		return new MemoryStatisticBuilder().withMemoryFootPrint(0L, delegate.capacity() * 9).withCreatorClass(getClass()).build();
	}

	@Override
	public void map(int fromRow, int toRow) {
		// Each source row may be stored once; with assertions enabled, a second map call for the
		// same row fails.
		assert delegate.get(fromRow) == -1;
		delegate.put(fromRow, toRow);
	}

}
