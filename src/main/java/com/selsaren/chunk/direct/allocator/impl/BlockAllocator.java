package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.platform.IPlatform;

import gnu.trove.list.array.TLongArrayList;

/**
 * A block of native memory mapped at once and carved into {@link #capacity} slots of
 * {@link #size} bytes. Slots are handed out in address order, and freed slots are kept in
 * {@link #cache} to be handed out again. The owning {@link BlockAllocatorManager} serializes the
 * calls.
 */
public class BlockAllocator {

	/** The allocator whose memory counters this block updates */
	protected final SlabMemoryAllocator parent;

	/** The size of a slot in bytes */
	protected final long size;

	/** The size of the block in bytes */
	protected final long blockSize;

	/** The number of slots of the block */
	protected final int capacity;

	/** The address of the block */
	protected final long address;

	/** The number of slots handed out at least once, which lie at the start of the block */
	protected int count;

	/** The addresses of the freed slots */
	protected final TLongArrayList cache = new TLongArrayList();

	/**
	 * Maps the block.
	 *
	 * @param parent the allocator whose memory counters this block updates
	 * @param size the size of a slot in bytes
	 * @param blockSize the size of the block in bytes, a multiple of the slot size
	 */
	public BlockAllocator(SlabMemoryAllocator parent, long size, long blockSize) {
		this.parent = parent;
		this.size = size;
		this.blockSize = blockSize;
		// The capacity is truncated. A 4 MiB block of 128 KiB slots has 32 slots, and bytes left
		// past the last whole slot are never handed out.
		this.capacity = (int) (blockSize / size);
		// The whole block is mapped and counted as reserved at once, before any slot is handed
		// out.
		this.address = IPlatform.CURRENT_PLATFORM.mmapAnon(blockSize);
		parent.addReservedMemory(blockSize);
	}

	/**
	 * @return the address of a free slot, a freed one first, or 0 if the block is full
	 */
	public long allocate() {
		if (!cache.isEmpty()) {
			// The most recently freed slot is reused first, and it leaves the cache counter.
			parent.addCacheMemory(-size);
			return cache.removeAt(cache.size() - 1);
		}
		if (count < capacity) {
			// Fresh slots are contiguous: slot n lies at address + size * n.
			return address + size * count++;
		}
		return 0L;
	}

	/**
	 * Keeps the slot for reuse.
	 *
	 * @param slot the address of a slot of this block
	 */
	public void free(long slot) {
		cache.add(slot);
		parent.addCacheMemory(size);
	}

	/**
	 * @return true if the address lies in this block
	 */
	public boolean contains(long slot) {
		return slot >= address && slot < address + blockSize;
	}

	/**
	 * @return true if every slot handed out has been freed
	 */
	public boolean isUnused() {
		// The two counts are equal only when every slot handed out sits in the cache.
		return cache.size() == count;
	}

	/**
	 * Unmaps the block; its slots must not be used any more.
	 *
	 * @return the bytes of freed slots that were kept in the cache
	 */
	public long release() {
		// Computed before the cache is cleared, so both counters drop by what this block held.
		final long cached = size * cache.size();
		IPlatform.CURRENT_PLATFORM.munmap(address, blockSize);
		parent.addReservedMemory(-blockSize);
		parent.addCacheMemory(-cached);
		cache.clear();
		count = 0;
		return cached;
	}

}
