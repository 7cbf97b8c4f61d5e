package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.array.impl.AArrayVector;
import com.selsaren.vector.impl.Vectors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * Block whose elements are held in native memory, read and written through
 * {@link sun.misc.Unsafe} at {@link #getAddress()} plus the position shifted by the element size.
 * The memory is taken from a native memory allocator and given back to it once every element of
 * the block is released and no reader still holds a fence.
 * <p>
 * The rankings (top-k, bottom-k, quantiles) run on an on-heap copy of the range.
 */
public abstract class ADirectVectorBlock implements IBlock {

	/** The UNSAFE reference of this machine. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Source of the block ids, shared by all direct blocks. */
	protected static final AtomicInteger NEXT_ID = new AtomicInteger();

	/** The settings this block was allocated with. */
	protected final IAllocationSettings allocationSettings;

	/** The allocator the memory is taken from and given back to. */
	protected final INativeMemoryAllocator allocator;

	/** The number of elements of this block. */
	protected final int capacity;

	/** The size of the memory of this block, in bytes. */
	protected final int sizeInBytes;

	/** The address of the first element. */
	protected final long address;

	/** The id of this block. */
	protected final int id;

	/** The number of elements released so far. */
	protected final AtomicInteger released = new AtomicInteger();

	/** Set once the memory has been given back. */
	protected final AtomicBoolean freed = new AtomicBoolean();

	/**
	 * Allocates the memory of {@link IAllocationSettings#getVectorBlockSize()} elements.
	 *
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	public ADirectVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		this.allocationSettings = allocationSettings;
		this.allocator = allocator;
		this.capacity = allocationSettings.getVectorBlockSize();
		this.sizeInBytes = IBlock.getBlockSizeInBytes(allocationSettings);
		// The memory is taken here, so every block owns its memory from construction until the
		// free registered by release.
		this.address = allocator.allocateMemory(sizeInBytes, allocator.getNode());
		// The id is taken only after allocateMemory returns, so a failed allocation uses no id.
		// Ids are unique among direct blocks only.
		this.id = NEXT_ID.incrementAndGet();
	}

	/**
	 * @return the address of the first element of this block.
	 */
	public long getAddress() {
		return address;
	}

	/**
	 * @param position a position in this block
	 * @param lgth a number of elements
	 * @return an on-heap copy of lgth elements from position
	 */
	protected abstract AArrayVector toHeap(int position, int lgth);

	@Override
	public int getId() {
		return id;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * When the last elements are released, the memory is given back once the readers that hold a
	 * fence of the {@link ActiveCollector} have released it.
	 */
	@Override
	public void release(final int length) {
		// compareAndSet lets exactly one call register the free, even when concurrent or later
		// releases keep the sum at or above capacity.
		if (released.addAndGet(length) >= capacity && freed.compareAndSet(false, true)) {
			// The free is deferred, not run here, because readers still holding a fence may be
			// reading at this address.
			ActiveCollector.INSTANCE.register(() -> allocator.freeMemory(address, sizeInBytes, allocator.getNode()));
		}
	}

	@Override
	public boolean isDead() {
		// Uses the same condition as release, so a dead block is one whose free has been
		// registered.
		return released.get() >= capacity;
	}

	@Override
	public boolean isMostlyGarbage() {
		return getPercentGarbage() >= Vectors.COMPACTION_LIMIT;
	}

	@Override
	public double getPercentGarbage() {
		// Example: a capacity of 1024 with 256 released gives 25.0.
		return 100d * released.get() / capacity;
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// The copy holds only the range, so the ranking runs over 0 to lgth of the copy.
		return toHeap(position, lgth).topK(0, lgth, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		return toHeap(position, lgth).bottomK(0, lgth, k);
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		// Indices come from the copy, so they are relative to position.
		return toHeap(position, lgth).topKIndices(0, lgth, k);
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		return toHeap(position, lgth).bottomKIndices(0, lgth, k);
	}

	@Override
	public double quantileDouble(final int position, final int lgth, final double r) {
		return toHeap(position, lgth).quantileDouble(0, lgth, r);
	}

	@Override
	public float quantileFloat(final int position, final int lgth, final double r) {
		return toHeap(position, lgth).quantileFloat(0, lgth, r);
	}

	@Override
	public long quantileLong(final int position, final int lgth, final double r) {
		return toHeap(position, lgth).quantileLong(0, lgth, r);
	}

	@Override
	public int quantileInt(final int position, final int lgth, final double r) {
		return toHeap(position, lgth).quantileInt(0, lgth, r);
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		// The returned index is relative to position, as in the on-heap copy.
		return toHeap(position, lgth).quantileIndex(0, lgth, r);
	}

	/**
	 * The footprint is off heap; the address attribute lets the vectors sharing this block count
	 * it once.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// sizeInBytes counts the whole block, released elements included.
		return new MemoryStatisticBuilder().withCreatorClass(getClass())
				.withMemoryFootPrint(sizeInBytes, 0L)
				.withAttribute("address", address)
				.withAttribute("percentGarbage", getPercentGarbage())
				.build();
	}

}
