package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * Integer-array dictionary whose key coordinates are kept by subclasses in columns; this class
 * holds the per-key hash codes and sizes the key capacity.
 */
public abstract class AColumnarIntegerArrayDictionary
		extends AFixedLengthIntegerArrayDictionary
		implements IFixedLengthIntegerArrayDictionary {

	protected IChunkInteger hashes;
	/**
	 * Final and set once in the constructor; subclasses read it to decide whether writes need a
	 * memory fence.
	 */
	protected final boolean neverNeedsToBeFenced;

	public AColumnarIntegerArrayDictionary(int pointLength, int initialCapacity, boolean isTransient) {
		this(pointLength, initialCapacity, isTransient, false);
	}

	protected AColumnarIntegerArrayDictionary(int pointLength, int initialCapacity, boolean isTransient, boolean neverNeedsToBeFenced) {
		super(pointLength, initialCapacity, isTransient);
		this.neverNeedsToBeFenced = neverNeedsToBeFenced;
		// Runs before subclass constructor bodies, so computeCapacity must not rely on subclass
		// fields those bodies set.
		initData(initialCapacity);
	}

	/**
	 * Keys live in columns owned by subclasses, so there is no shared key storage to initialise
	 * here.
	 */
	@Override
	protected void initKeys(int capacity) {

	}

	protected void initData(int initialCapacity) {
		// Hash codes
		hashes = Chunks.allocator(isTransient).allocateChunkInteger(initialCapacity, 0);

		// Compute capacity for sub classes
		this.capacity = computeCapacity();
	}

	/**
	 * @return the number of coordinate columns
	 */
	public int getColumnCount() {
		return getPointLength();
	}

	/** {@inheritDoc} */
	@Override
	public int readHashCode(int position) {
		return hashes.readInt(position);
	}

	/**
	 * @return the current key capacity of the columnar storage
	 */
	protected abstract int computeCapacity();

	/** {@inheritDoc} */
	@Override
	public int keyCapacity() {
		return capacity;
	}

	/** {@inheritDoc} */
	@Override
	protected void expandKeys(int capacity) {

		// Make sure that hashes are large enough
		int hashCapacity = hashes.capacity();
		if (hashCapacity < capacity) {
			// Hashes only grow; an already large chunk is kept as is.
			expandHashes(capacity);
		}

		// Recompute the key capacity
		this.capacity = computeCapacity();

		// Update hash order to make it big enough.
		order = UnsafeUtil.getOrder(this.capacity);
	}

	/**
	 * Expand the hashes
	 * @param capacity the required capacity
	 */
	protected void expandHashes(int capacity) {
		IChunkInteger oldHashes = hashes;
		long currentCapacity = oldHashes.capacity();

		// Double the current capacity until it covers the required one.
		long newCapacity = currentCapacity;
		// Example: current 16, required 40 gives 32, then 64. Starting from 0 the loop would never
		// end. The cap at Integer.MAX_VALUE stops int overflow.
		while(newCapacity < capacity) {
			newCapacity = Math.min(Integer.MAX_VALUE, 2 * newCapacity);
		}

		// Sanity check. Note that if the capacity is already above what we want to return,
		// the while loop won't be executed at all.
		if (newCapacity != currentCapacity) {

			// A fresh zeroed chunk; only the old capacity is copied, and slots past it stay 0
			// until written.
			IChunkInteger newHashes = Chunks.allocator(isTransient).allocateChunkInteger((int) newCapacity, 0);

			// Copy data from old ones
			int numElems = oldHashes.capacity();

			for (int i = 0; i < numElems; ++i) {
				newHashes.writeInt(i, oldHashes.readInt(i));
			}

			this.hashes = newHashes;
		}
	}

	/** {@inheritDoc} */
	@Override
	public AbstractHash.HashTable createHashTable(long capacity) {
		return createBufferHashTable(capacity);
	}

	@Override
	public AColumnarIntegerArrayDictionary clone() {
		// Cloning is unsupported; use spawn for a new empty dictionary of the same kind.
		throw new UnsupportedOperationException();
	}

	@Override
	public abstract AColumnarIntegerArrayDictionary spawn();

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic()
				.append(new MemoryStatisticBuilder()
						.withCreatorClass(getClass())
						.build())
				.append(hashes.getMemoryStatistic());
	}

	public long getMemoryFootprint() {

		// Rough estimate: fixed object and array overheads plus 4 bytes per hash-table slot and
		// per stored hash; the coordinate columns themselves are not counted.
		long footprint = 16L;

		// Columns
		footprint += 32; // Array overhead

		// Hash table
		footprint += 4L * hashTable.length();

		// Hash codes
		footprint += 4L * hashes.capacity();

		return footprint;
	}
}
