package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.Types;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.Vectors;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Block whose elements are held in a primitive NIO buffer, a view over a direct or a memory
 * mapped byte buffer. The garbage collector frees the buffer once no vector refers to the block.
 *
 * @param <Buf> the type of the buffer
 */
public abstract class ABufferVectorBlock<Buf extends Buffer> implements IBlock {

	/** Source of the block ids, shared by all buffer blocks. */
	protected static final AtomicInteger NEXT_ID = new AtomicInteger();

	/** The settings this block was allocated with. */
	protected final IAllocationSettings allocationSettings;

	/** The buffer holding the elements, read and written with absolute get and put only. */
	protected final Buf buffer;

	/** The id of this block. */
	protected final int id;

	/** The number of elements released so far. */
	protected final AtomicInteger released = new AtomicInteger();

	/**
	 * @param allocationSettings the settings of the block
	 * @param buffer the buffer holding the elements
	 */
	public ABufferVectorBlock(final IAllocationSettings allocationSettings, final Buf buffer) {
		this.allocationSettings = allocationSettings;
		this.buffer = buffer;
		// Ids start at 1 and are unique among buffer blocks only; direct blocks draw from their
		// own counter.
		this.id = NEXT_ID.incrementAndGet();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public void release(final int length) {
		// Lengths are summed; once the sum reaches the buffer capacity the block is dead.
		released.addAndGet(length);
	}

	@Override
	public boolean isDead() {
		return released.get() >= buffer.capacity();
	}

	@Override
	public boolean isMostlyGarbage() {
		return getPercentGarbage() >= Vectors.COMPACTION_LIMIT;
	}

	@Override
	public double getPercentGarbage() {
		// Example: a capacity of 1000 with 250 released gives 25.0.
		return 100d * released.get() / buffer.capacity();
	}

	/**
	 * The footprint of a direct or mapped buffer is off heap. The address attribute identifies
	 * the buffer, so that the vectors sharing this block count it once.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Widened to long before multiplying: 2^28 elements of 8 bytes would overflow an int.
		final long bytes = (long) buffer.capacity() * Types.getLength(getComponentType());
		// A buffer that is not direct is counted on heap instead.
		return new MemoryStatisticBuilder().withCreatorClass(getClass())
				.withMemoryFootPrint(buffer.isDirect() ? bytes : 0L, buffer.isDirect() ? 0L : bytes)
				.withAttribute("address", (long) System.identityHashCode(buffer))
				.withAttribute("percentGarbage", getPercentGarbage())
				.build();
	}

}
