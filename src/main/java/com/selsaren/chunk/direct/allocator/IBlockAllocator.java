package com.selsaren.chunk.direct.allocator;

/**
 * Allocator of native memory blocks of one fixed size.
 */
public interface IBlockAllocator {

	/**
	 * @return the size in bytes of the blocks this allocator hands out
	 */
	long size();

	/**
	 * @return the address of a block of {@link #size()} bytes
	 */
	long allocate();

	/**
	 * Gives back a block that {@link #allocate()} handed out.
	 *
	 * @param address the address of the block
	 */
	void free(long address);

	/**
	 * Gives back to the system all the memory this allocator holds; the blocks it handed out must
	 * not be used any more.
	 */
	void release();

	/**
	 * @return true if freed blocks are kept to be handed out again
	 */
	boolean hasCache();

	/**
	 * Gives back to the system memory kept for reuse.
	 *
	 * @param bytes the amount of memory to give back, -1 for all of it
	 * @return the number of bytes given back
	 */
	long cacheEvictOperation(long bytes);

}
