package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * A simple allocator that forwards operations to {@link UnsafeUtil}
 *
 */
public class UnsafeAllocator implements IBlockAllocator {
	/** Size this allocator manage */
	protected final long size;

	/**
	 * @param size
	 *            the size of memory blocks it will allocate
	 */
	public UnsafeAllocator(long size) {
		this.size = size;
	}

	@Override
	public long size() {
		return this.size;
	}

	@Override
	public long allocate() {
		// Each call asks UnsafeUtil for a fresh block of exactly size bytes.
		return UnsafeUtil.allocateMemory(this.size);
	}

	@Override
	public void free(long address) {
		// The block is released directly, with no caching, so the address must come from
		// allocate() on this allocator and must be freed only once.
		UnsafeUtil.freeMemory(address);
	}

	@Override
	public void release() {
		// Nothing to do here
	}

	@Override
	public boolean hasCache() {
		// With no cache, this allocator is left out of eviction tasks, and evicting from it always
		// returns 0.
		return false;
	}

	@Override
	public long cacheEvictOperation(long bytes) {
		// just ignore, no internal cache to cleanUp.
		return 0L;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append(" [").append("size=").append(this.size).append("]");
		return sb.toString();
	}
}
