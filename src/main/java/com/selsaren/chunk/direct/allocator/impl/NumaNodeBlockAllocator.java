package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.dic.impl.LongDictionary;

import java.util.Arrays;

/**
 * The block allocators of one NUMA node, one per allocation size. The sizes are mapped in
 * {@link #dictionary}, and the allocator of a size lies at its position in {@link #allocators}.
 * A size gets slots carved from blocks of {@link #virtualBlockSize} bytes, or of the size that the
 * allocation strategy mapping gives it; a size larger than its block size is allocated on its own.
 */
public class NumaNodeBlockAllocator {

	/** The slab allocator this node allocator belongs to */
	protected final SlabMemoryAllocator parent;

	/** The default size of the blocks the slots are carved from */
	protected final long virtualBlockSize;

	/** The NUMA node the memory is for */
	protected final int nodeId;

	/** The allocation sizes, at the positions of their allocators */
	protected final LongDictionary dictionary = new LongDictionary();

	/** The allocator of each size, as long as the dictionary once a size is registered */
	protected volatile IBlockAllocator[] allocators = new IBlockAllocator[0];

	/**
	 * @param parent the slab allocator this node allocator belongs to
	 * @param virtualBlockSize the default size of the blocks
	 * @param nodeId the NUMA node the memory is for
	 */
	public NumaNodeBlockAllocator(SlabMemoryAllocator parent, long virtualBlockSize, int nodeId) {
		this.parent = parent;
		this.virtualBlockSize = virtualBlockSize;
		this.nodeId = nodeId;
	}

	/**
	 * @param bytes the size of the memory
	 * @param nodeId the NUMA node of the memory
	 * @return the address of the memory
	 */
	public long allocateMemory(long bytes, int nodeId) {
		return getAllocator(bytes).allocate();
	}

	/**
	 * @param address the address of memory that {@link #allocateMemory(long, int)} returned
	 * @param bytes the size of the memory
	 * @param nodeId the NUMA node of the memory
	 */
	public void freeMemory(long address, long bytes, int nodeId) {
		getAllocator(bytes).free(address);
	}

	/**
	 * @return the allocator of the size, created on the first request of that size
	 */
	protected IBlockAllocator getAllocator(long bytes) {
		// A position without an allocator in the array read here falls through to the locked path
		// instead of failing.
		final int position = dictionary.getLongPosition(bytes);
		final IBlockAllocator[] allocators = this.allocators;
		if (position >= 0 && position < allocators.length) {
			return allocators[position];
		}
		synchronized (this) {
			// Checked again under the lock, since another thread may have registered the size
			// after the fast path.
			int registered = dictionary.getLongPosition(bytes);
			if (registered < 0) {
				// The allocator is published before the size, so that every mapped size has one.
				final IBlockAllocator[] grown = Arrays.copyOf(this.allocators, dictionary.size() + 1);
				grown[dictionary.size()] = createAllocator(bytes);
				this.allocators = grown;
				registered = dictionary.mapLong(bytes);
			}
			return this.allocators[registered];
		}
	}

	/**
	 * @return a slab of blocks for the size, or an allocator of its own for a size that exceeds
	 *         its block size
	 */
	protected IBlockAllocator createAllocator(long bytes) {
		// A size listed in the parent's mapping gets that block size. No mapping, or no entry for
		// the size, falls back to virtualBlockSize.
		final long blockSize = parent.mapping != null && parent.mapping.containsKey(bytes) ? parent.mapping.get(bytes) : virtualBlockSize;
		// Size 0 never reaches the modulo below. E.g. size 24 with 1000-byte blocks gets blocks of
		// 984 bytes, which hold 41 slots.
		if (bytes == 0L || bytes > blockSize) {
			return new UnsafeAllocator(bytes);
		}
		// Whole slots only: the block size is rounded down to a multiple of the size.
		return new BlockAllocatorManager(parent, bytes, blockSize - blockSize % bytes);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [node=").append(nodeId).append("; block size=").append(virtualBlockSize).append("]");
		for (IBlockAllocator allocator : allocators) {
			sb.append(System.lineSeparator()).append("  ").append(allocator);
		}
		return sb.toString();
	}

}
