package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;

import sun.misc.Unsafe;

/**
 * Chunk whose values lie in a block of native memory of {@link #size} bytes at {@link #address},
 * taken from a native memory allocator and counted against the JVM's direct memory limit. The block
 * starts filled with one byte value, 0 by default. {@link #destroy()} marks the chunk dead and
 * returns the cleaner that gives the block back.
 *
 * @param <K> the element type of the chunk
 */
public abstract class ADirectChunk<K> extends AChunk<K> {

	/** The access to the native memory */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** The allocator the block comes from and goes back to */
	protected final INativeMemoryAllocator allocator;

	/** The size of the block in bytes */
	protected final int size;

	/** The NUMA node the block was allocated on */
	protected final int node;

	/** The address of the block */
	protected final long address;

	/** True once the chunk is destroyed */
	protected volatile boolean dead;

	/**
	 * Allocates a block of zeros.
	 *
	 * @param size the size of the block in bytes
	 * @param allocator the allocator of the block
	 */
	protected ADirectChunk(int size, INativeMemoryAllocator allocator) {
		this(size, (byte) 0, allocator);
	}

	/**
	 * @param size the size of the block in bytes
	 * @param initialValue the byte every byte of the block starts with
	 * @param allocator the allocator of the block
	 */
	protected ADirectChunk(int size, byte initialValue, INativeMemoryAllocator allocator) {
		this.allocator = allocator;
		this.size = size;
		this.node = allocator.getNode();
		// The reservation comes first and is undone if the allocation throws, so the reserved
		// total counts only blocks that exist.
		DirectMemory.reserveMemory(size);
		try {
			this.address = allocator.allocateMemory(size, node);
		} catch (RuntimeException | Error e) {
			DirectMemory.unreserveMemory(size);
			throw e;
		}
		initialize(initialValue);
	}

	/**
	 * Sets every byte of the block to the value.
	 */
	protected void initialize(byte value) {
		UNSAFE.setMemory(address, size, value);
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return dead;
	}

	@Override
	public void reset() {
		// Nothing: the values are overwritten when the chunk is used again
	}

	/**
	 * The block is given back only when the returned cleaner runs, so that readers still holding
	 * the chunk can finish. A second call returns the empty cleaner.
	 */
	@Override
	public synchronized Runnable destroy() {
		// The flag is checked and set under the lock, so concurrent calls return at most one
		// cleaner that frees the block.
		if (dead) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		dead = true;
		// The fields are copied to locals so the cleaner does not capture this, and does not keep
		// the chunk reachable.
		final INativeMemoryAllocator allocator = this.allocator;
		final long address = this.address;
		final int size = this.size;
		final int node = this.node;
		return () -> {
			// The block is freed before the reservation is undone, the reverse of the
			// constructor's order.
			allocator.freeMemory(address, size, node);
			DirectMemory.unreserveMemory(size);
		};
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header, the allocator reference, size, node, address and the flag
		return 16L + 8L + 4L + 4L + 8L + 8L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return size;
	}

}
