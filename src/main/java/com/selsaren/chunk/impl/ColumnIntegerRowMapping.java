/*
 * Maps source rows to target rows through an int chunk sized to the source, where -1 serves as the
 * unmapped marker. map fills an entry once, and get turns a -1 into a DiscardedEpochException.
 * destroy and the memory statistic forward to the chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;

/**
 * {@link IRowMapping} implementation based on {@link IChunkInteger}.
 *
 */
public class ColumnIntegerRowMapping implements IRowMapping.IWritableRowMapping {
	protected final IChunkInteger delegate;

	public ColumnIntegerRowMapping(int sourceSize) {
		this.delegate = Chunks.allocator().allocateChunkInteger(sourceSize, -1);
	}

	@Override
	public int get(int row) {
		final int value = delegate.readInt(row);
		// A -1 entry means the row has no mapping, so it is reported as a discarded epoch rather
		// than returned.
		if (value == -1) throw new DiscardedEpochException("The epoch has been discarded.");
		return value;
	}

	@Override
	public Runnable destroy() {
		return delegate.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withChild(delegate.getMemoryStatistic()).withCreatorClass(getClass()).build();
	}

	@Override
	public void map(int fromRow, int toRow) {
		// Each source row may be mapped only once; with assertions enabled, remapping a row fails
		// here.
		assert delegate.readInt(fromRow) == -1;
		delegate.writeInt(fromRow, toRow);
	}

}
