/*
 * Tests the slab allocator by allocating and freeing native addresses on node 0 and reading its
 * package-visible state: the cacheMemory sum of freed bytes held for reuse, the per-size allocator
 * that nodeAllocator[0] picks, and the blocks of a BlockAllocatorManager. Each test builds its own
 * allocator, so the counters start at zero. The mapping test sets the NATIVE_MMAPING property only
 * around the constructor.
 */
package com.selsaren.chunk.direct.allocator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.util.impl.UnsafeUtil;

import org.junit.Test;

/**
 * The slab allocator that the direct chunks take their native memory from.
 */
public class SlabMemoryAllocatorTest {

	@Test
	public void testFreedMemoryIsReusedForTheSameSize() {
		final SlabMemoryAllocator slab = new SlabMemoryAllocator();
		final long a = slab.allocateMemory(1024, 0);
		final long b = slab.allocateMemory(1024, 0);
		assertNotEquals(a, b);
		// Writes the last 8 bytes of b (1016 + 8 = 1024) to show the whole 1024-byte slot is
		// writable.
		UnsafeUtil.getUnsafe().putLong(b + 1016, 7L);
		assertEquals(7L, UnsafeUtil.getUnsafe().getLong(b + 1016));

		slab.freeMemory(a, 1024, 0);
		// Freeing does not release a; its 1024 bytes are counted as cached memory.
		assertEquals(1024L, slab.cacheMemory.sum());
		// The cached slot is handed back for the same size, which brings the counter back to 0.
		assertEquals(a, slab.allocateMemory(1024, 0));
		assertEquals(0L, slab.cacheMemory.sum());
		// Another size gets other memory
		assertNotEquals(a, slab.allocateMemory(512, 0));
	}

	@Test
	public void testSizeLargerThanABlockIsAllocatedOnItsOwn() {
		final SlabMemoryAllocator slab = new SlabMemoryAllocator();
		// One byte over the virtual block size, so no block can hold it.
		final long size = slab.nodeAllocator[0].virtualBlockSize + 1;
		final long address = slab.allocateMemory(size, 0);
		// Touches the last byte to check that the whole range is backed.
		UnsafeUtil.getUnsafe().putByte(address + size - 1, (byte) 1);
		assertTrue(slab.nodeAllocator[0].getAllocator(size) instanceof UnsafeAllocator);
		slab.freeMemory(address, size, 0);
		// Memory from the UnsafeAllocator is not cached when freed, so the counter stays 0.
		assertEquals(0L, slab.cacheMemory.sum());
	}

	@Test
	public void testEvictionUnmapsTheBlocksWhoseSlotsAreAllFree() {
		final SlabMemoryAllocator slab = new SlabMemoryAllocator();
		final IBlockAllocator slots = slab.nodeAllocator[0].getAllocator(4096);
		// This is the number of 4096-byte slots in one block, so the extra allocation in the loop
		// forces a second block.
		final int perBlock = (int) (slab.nodeAllocator[0].virtualBlockSize / 4096);
		final long[] addresses = new long[perBlock + 1];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = slots.allocate();
		}
		// Two blocks: the first one full, the second one holding a single slot
		assertEquals(2, ((BlockAllocatorManager) slots).blocks.size());
		for (int i = 0; i < perBlock; i++) {
			slots.free(addresses[i]);
		}
		// Only the first block's slots were freed: perBlock * 4096 bytes are now cached.
		assertEquals(perBlock * 4096L, slab.cacheMemory.sum());
		// The eviction returns the bytes it released. It unmaps only the first block, whose slots
		// are all free, and keeps the second block, which still holds one live slot.
		assertEquals(perBlock * 4096L, slots.cacheEvictOperation(-1));
		assertEquals(1, ((BlockAllocatorManager) slots).blocks.size());
		assertEquals(0L, slab.cacheMemory.sum());
	}

	@Test
	public void testAllocationStrategyMapping() {
		// Per the asserts, size 128 gets 4096-byte blocks and block size 0 sends size 64 to the
		// UnsafeAllocator. The finally clears the property so that later allocators get the
		// default mapping.
		System.setProperty(SlabMemoryAllocator.NATIVE_MMAPING, "128:4096, 64:0");
		final SlabMemoryAllocator slab;
		try {
			slab = new SlabMemoryAllocator();
		} finally {
			System.clearProperty(SlabMemoryAllocator.NATIVE_MMAPING);
		}
		assertEquals(4096L, ((BlockAllocatorManager) slab.nodeAllocator[0].getAllocator(128)).blockSize);
		assertTrue(slab.nodeAllocator[0].getAllocator(64) instanceof UnsafeAllocator);
		try {
			// An entry without its block size is refused, and the message names the entry.
			NativeMemoryAllocatorUtil.parse("128");
			fail("An entry needs a block size");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("128"));
		}
	}

	@Test
	public void testReportListsEachSizeAndItsBlocks() {
		final SlabMemoryAllocator slab = new SlabMemoryAllocator();
		for (int i = 0; i < 10; i++) {
			slab.allocateMemory(128L, 0);
		}
		// 4095 bytes falls in a size class of its own, which gives the count=1 line.
		slab.allocateMemory(4095L, 0);
		// The table wraps a long cell at its width, which the block size of this machine sets
		final String report = slab.jmxPrintMemoryAllocation().replaceAll(" \\|\\R\\|\\s+\\| ", "");
		assertTrue(report, report.contains("count=10;"));
		assertTrue(report, report.contains("count=1;"));
	}

}
