package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Allocator of the slots of one size, carved from {@link BlockAllocator blocks} that it maps as
 * needed. A freed slot is kept for reuse; a block whose slots are all freed is unmapped at once
 * when the slab allocator stops caching, else on cache eviction.
 */
public class BlockAllocatorManager implements IBlockAllocator {

	/** The size of the huge pages the kernel can back a mapping with */
	protected static final long HUGE_PAGE_SIZE = 2L * 1024 * 1024;

	/** The allocator whose memory counters the blocks update */
	protected final SlabMemoryAllocator parent;

	/** The size of a slot in bytes */
	protected final long size;

	/** The size of each block in bytes */
	protected final long blockSize;

	/** True if the blocks are whole huge pages, which the kernel can back with transparent huge pages */
	protected final boolean useHugePage;

	/** The blocks, in mapping order */
	protected final List<BlockAllocator> blocks = new CopyOnWriteArrayList<>();

	/**
	 * @param parent the allocator whose memory counters the blocks update
	 * @param size the size of a slot in bytes
	 * @param blockSize the size of each block in bytes, a multiple of the slot size
	 */
	public BlockAllocatorManager(SlabMemoryAllocator parent, long size, long blockSize) {
		this.parent = parent;
		this.size = size;
		this.blockSize = blockSize;
		// A 4 MiB block is a whole number of 2 MiB pages and gives true; a 1 MiB block gives
		// false.
		this.useHugePage = blockSize % HUGE_PAGE_SIZE == 0;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public synchronized long allocate() {
		// First fit in mapping order, so slots freed in older blocks are refilled before newer
		// blocks.
		for (BlockAllocator block : blocks) {
			final long address = block.allocate();
			if (address != 0L) {
				return address;
			}
		}
		// Every block is full, so a new block is mapped and its first slot is returned.
		final BlockAllocator block = new BlockAllocator(parent, size, blockSize);
		blocks.add(block);
		return block.allocate();
	}

	@Override
	public synchronized void free(long address) {
		for (BlockAllocator block : blocks) {
			if (block.contains(address)) {
				block.free(address);
				// Without caching, a block is unmapped as soon as its last slot is freed.
				if (!parent.useCache() && block.isUnused()) {
					// The copy-on-write list lets removal happen during the loop, and the method
					// returns right after.
					blocks.remove(block);
					block.release();
				}
				return;
			}
		}
		throw new IllegalArgumentException("The address " + address + " was not allocated by " + this);
	}

	@Override
	public synchronized void release() {
		// Unmaps every block, including those whose slots are still handed out.
		for (BlockAllocator block : blocks) {
			block.release();
		}
		blocks.clear();
	}

	@Override
	public boolean hasCache() {
		return true;
	}

	/**
	 * Unmaps the blocks whose slots are all freed, until enough bytes are given back.
	 */
	@Override
	public synchronized long cacheEvictOperation(long bytes) {
		long evicted = 0L;
		// A negative byte count evicts every unused block. Otherwise eviction stops once the count
		// is reached, possibly past it by one block.
		for (Iterator<BlockAllocator> it = blocks.iterator(); it.hasNext() && (bytes < 0 || evicted < bytes);) {
			final BlockAllocator block = it.next();
			if (block.isUnused()) {
				// The copy-on-write iterator works on a snapshot and cannot remove, so removal
				// goes through the list.
				blocks.remove(block);
				// The count adds only the cached slot bytes of the block, not the full block size.
				evicted += block.release();
			}
		}
		return evicted;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + size + "; block size=" + blockSize + "; blocks=" + blocks.size() + "]";
	}

}
