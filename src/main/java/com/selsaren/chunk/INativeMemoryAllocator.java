/*
 * Declares native memory allocation and release by address, plus a node number; PAGE_SIZE holds
 * the page size read once through UnsafeUtil at class initialization.
 */
package com.selsaren.chunk;

import com.selsaren.util.impl.UnsafeUtil;

/**
 * Interface for the memory allocator.
 *
 */
public interface INativeMemoryAllocator {

	public static final long PAGE_SIZE = UnsafeUtil.pageSize();

	public long allocateMemory(long address, int chunkSize);

	public void freeMemory(long address, long size, int compoundingIndex);

	public int getNode();

}
