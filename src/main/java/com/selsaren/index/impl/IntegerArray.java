package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;

/**
 * A large primitive integer array able to hold a very large amount of primitive integers.
 * The array is expanded automatically when accessing higher indexes.
 * <p>
 * By default, this (non-specialized) implementation uses a memory chunk (using the {@link Chunks} utility class). The user can overwrite this implementation with a custom storage mechanism.
 * 
 * @see Chunks
 */
public class IntegerArray extends AIntegerArray {

	/** Integer values, inlined */
	protected IChunkInteger values;

	/** Whether all arrays created by this instance should use transient storage */
	protected final boolean isTransient;

	public IntegerArray(boolean isTransient) {
		// Starts with 16 slots and an empty value of Integer.MAX_VALUE.
		this(16, isTransient);
	}

	public IntegerArray(int initialCapacity, boolean isTransient) {
		this(initialCapacity, Integer.MAX_VALUE, isTransient);
	}

	public IntegerArray(int capacity, int emptyValue, boolean isTransient) {
		super(emptyValue);
		// The capacity is at least 1 because ensureCapacity grows by doubling. A length of 0 would
		// never grow.
		final int realCapacity = Math.max(capacity, 1);
		this.values = Chunks.allocator(isTransient).allocateChunkInteger(realCapacity, 0);
		// Every slot is written with the empty value, so unset rows read as empty.
		for (int i = 0; i < realCapacity; ++i) {
			this.values.writeInt(i, emptyValue);
		}
		this.isTransient = isTransient;
	}

	/**
	 * Copy constructor
	 * @param oldArray the array to copy
	 * @param selectedRows the rows to copy
	 * @param oldSize
	 * @param newSize
	 * @param mapping
	 */
	public IntegerArray(final AIntegerArray oldArray, final ChunkedBitmap selectedRows, int oldSize, final int newSize,
			final TIntIntMap mapping) {
		// The new array is sized to newSize. Its content comes from transferTo with the given
		// selection and mapping.
		this(newSize, oldArray.isTransient());
		oldArray.transferTo(this, selectedRows, oldSize, mapping);
	}

	@Override
	protected void quickSet(final int index, final int value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		// Grows the array before writing. A write past the current capacity therefore never fails,
		// short of the size limit.
		this.ensureCapacity(index + 1);
		this.values.writeInt(index, value);
	}

	@Override
	protected void fill(final int from, final int to, final int value) {
		final IChunkInteger values = this.values;
		for (int i = from; i < to; i++) {
			values.writeInt(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(final int[] keys, final int[] valuesBuffer, final int numKeys, final int limit) {
		ActiveCollector.needsFencing(!isTransient);
		final IChunkInteger values = this.values; // use local for performance
		final int emptyValue = this.emptyValue;
		for (int i = 0, key; i < numKeys; ++i) {
			key = keys[i];
			// Negative keys, and keys at or past limit, read as the empty value without touching
			// the chunk.
			if (key < 0 || key >= limit) {
				valuesBuffer[i] = emptyValue;
			} else {
				valuesBuffer[i] = values.readInt(key);
			}
		}
	}

	@Override
	public int readInLimits(final int key, final int limit) {
		ActiveCollector.needsFencing(!isTransient);
		final IChunkInteger values = this.values; // use local for performance
		return (key < 0 || key >= limit) ? this.emptyValue : values.readInt(key);
	}

	@Override
	protected int ensureCapacity(int capacity) {
		final IChunkInteger previousValues = values;
		int length = previousValues.capacity();
		if (capacity > length) {
			// Doubling, for example from 16: a request for 100 grows to 128. Once the length
			// passes 2^30 it overflows to a negative value, so 2^30 is the largest length
			// reachable from a power of two.
			while (capacity > length) {
				length <<= 1;
				if (length < 0) {
					throw new QuartetRuntimeException("Cannot ensure the capacity of " + this + ". The maximum size allowed is " + (length >>> 1));
				}
			}
			final IChunkInteger newValues = Chunks.allocator(isTransient).allocateChunkInteger(length, 0);
			// Copy old values
			// Default constructed chunks are not initialized. Here we manually copy all values.
			final int prevCapacity = previousValues.capacity();
			// The old values are copied slot by slot, then the new tail is filled with the empty
			// value.
			for (int i = 0; i < prevCapacity; ++i) {
				newValues.writeInt(i, previousValues.readInt(i));
			}
			// Fill empty values
			for (int i = previousValues.capacity(), length2 = length; i < length2; ++i) {
				newValues.writeInt(i, this.emptyValue);
			}
			this.values = newValues;
			// The old chunk's destroy action is registered with ActiveCollector instead of being
			// run here.
			ActiveCollector.INSTANCE.register(previousValues.destroy());
			return length;
		}
		return length;
	}

	@Override
	public boolean isEmptyValue(int key) {
		ActiveCollector.needsFencing(!isTransient);
		// There is no bounds check, so the key must be below the current capacity.
		return this.values.readInt(key) == getEmptyValue();
	}

	@Override
	public Runnable destroy() {
		return values.destroy();
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return ((IMemoryStatisticBuilder) new MemoryStatisticBuilder()
				.withChild(values.getMemoryStatistic())
				.withAttribute("transient", isTransient()))
				.withCreatorClass(this.getClass())
				.build();
	}
}
