package com.selsaren.index.impl;

import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.IDiscardableChunkComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * IIntegerArrayStore implementation which lets transaction apply a sparse delta on top of a versioned version with good performance. Starts and increases memory on an as-needed basis by increasing its size by chunks.
 *
 * This implementation is using {@link ColumnInteger} to store values
 *
 */
public class ChunkedIntegerArray extends AIntegerArray implements IDiscardableChunkComponent {
	/** Values of the index */
	protected ColumnInteger values;

	/**
	 * @param chunkSize
	 * @param isTransient
	 *            if containing transient column chunk
	 */
	public ChunkedIntegerArray(final int chunkSize, final boolean isTransient) {
		// Uses Integer.MAX_VALUE as the empty marker.
		this(chunkSize, DEFAULT_EMPTY_VALUE, isTransient);
	}

	/**
	 * @param chunkLenght
	 * @param emptyValue
	 *            value used to null values
	 * @param isTransient
	 */
	public ChunkedIntegerArray(final int chunkLenght, final int emptyValue, final boolean isTransient) {
		super(emptyValue);
		// The column is built with the same empty value, so its unwritten cells read as empty.
		this.values = new ColumnInteger(chunkLenght, emptyValue, isTransient);
	}

	/**
	 * Set objectId value
	 *
	 * @param index
	 * @param value
	 */
	@Override
	protected void quickSet(final int index, final int value) {
		// A negative index is rejected before any capacity is allocated.
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		// Ensure capacity
		ensureCapacity(index + 1);
		values.writeInt(index, value);
	}

	/** Fill values */
	@Override
	protected void fill(final int from, final int to, final int value) {
		final ColumnInteger values = this.values;
		// Writes cell by cell over [from, to); the caller must have ensured capacity.
		for (int i = from; i < to; i++) {
			values.writeInt(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(final int[] keys, final int[] valuesBuffer, final int numKeys, final int limit) {
		this.values.transferValuesInLimits(keys, valuesBuffer, numKeys, limit, emptyValue);
	}

	/**
	 * @return the objectId value
	 */
	@Override
	public int readInLimits(final int index, final int limit) {
		// Outside [0, limit) the empty value is returned and the column is never touched.
		if (index < 0 || index >= limit) {
			return emptyValue;
		} else {
			return this.values.readInt(index);
		}
	}

	@Override
	protected int ensureCapacity(final int size) {
		return this.values.ensureCapacity(size);
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		return this.values.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(final int chunkId) {
		return this.values.isChunkDiscarded(chunkId);
	}

	/**
	 * Return true if the chunk holding the key was discarded or if the stored value is the empty value
	 *
	 * @param key
	 */
	@Override
	public boolean isEmptyValue(final int key) {// Chunk can be discarded!
		// A discarded chunk has no storage, so it counts as empty without reading it.
		final int chunkId = values.chunkId(key);
		if (isChunkDiscarded(chunkId)) {
			return true;
		} else {
			return this.values.readInt(key) == getEmptyValue();
		}
	}

	@Override
	public Runnable destroy() {
		final List<Runnable> destroyer = new ArrayList<>();
		// Discards every chunk and merges their release tasks into one Runnable for the caller to
		// run.
		for (int chunkId = 0; chunkId < this.values.getChunkCount(); chunkId++) {
			destroyer.add(this.values.discardChunk(chunkId));
		}
		return ActiveCollector.merge(destroyer);
	}

	/**
	 * Is this integer array transient ?
	 *
	 * @return
	 */
	@Override
	public boolean isTransient() {
		return this.values.isTransient();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The memory report includes the column's statistics and the transient flag.
		return ((IMemoryStatisticBuilder) new MemoryStatisticBuilder()
				.withChild(this.values.getMemoryStatistic()).withAttribute("transient", isTransient())).withCreatorClass(getClass()).build();
	}
}
