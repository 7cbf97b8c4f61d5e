package com.selsaren.chunk.direct.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;

import org.junit.Test;

/**
 * The life of a chunk in native memory: allocation, destruction and reuse of its block.
 */
public class DirectChunkTest {

	@Test
	public void testDestroyedBlockIsReusedZeroed() {
		final SlabDirectChunkAllocator allocator = new SlabDirectChunkAllocator();
		final INativeMemoryAllocator memory = allocator.getNativeMemoryAllocator();
		final DirectChunkLong chunk = new DirectChunkLong(512, memory);
		// Row 511 is the last row, at the end of the block.
		chunk.writeLong(511, -5L);

		// destroy marks the chunk dead at once; the block is freed only when the returned cleaner
		// runs.
		final Runnable cleaner = chunk.destroy();
		assertTrue(chunk.isDead());
		// Destroying again must not free the block twice
		assertSame(ActiveCollector.EMPTY_CLEANER, chunk.destroy());
		// The freed block goes back to the slab (the JVM-wide capacity is not checked: other
		// threads of the JVM allocate and free at the same time)
		cleaner.run();

		final DirectChunkLong next = new DirectChunkLong(512, memory);
		// The freed block of the same size is handed out again.
		assertEquals(chunk.address, next.address);
		assertFalse(next.isDead());
		// The -5 written before is gone, so a reused block is zeroed.
		assertEquals(0L, next.readLong(511));
		next.destroy().run();
	}

	@Test
	public void testInitialValueMustRepeatOneByte() {
		final INativeMemoryAllocator memory = new SlabDirectChunkAllocator().getNativeMemoryAllocator();
		// Each of the four bytes is 0x01.
		final DirectChunkInteger ints = new DirectChunkInteger(4, 0x01010101, memory);
		assertEquals(0x01010101, ints.readInt(3));
		final DirectChunkLong longs = new DirectChunkLong(4, 0x0101010101010101L, memory);
		assertEquals(0x0101010101010101L, longs.readLong(3));
		// The allocator writes any initial value, the indexes' empty value among them
		final DirectChunkInteger empty = (DirectChunkInteger) new SlabDirectChunkAllocator().allocateChunkInteger(4, Integer.MAX_VALUE);
		assertEquals(Integer.MAX_VALUE, empty.readInt(3));
		ints.destroy().run();
		longs.destroy().run();
		empty.destroy().run();
		// The bytes of 2048 (0x00000800) and of 1L << 56 (0x0100000000000000) differ, so both
		// constructors refuse them.
		for (Runnable refused : new Runnable[] { () -> new DirectChunkInteger(4, 2048, memory), () -> new DirectChunkLong(4, 1L << 56, memory) }) {
			try {
				refused.run();
				fail("The bytes of the initial value differ");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void testReservationsAreCountedByTheJvm() {
		final long reserved = DirectMemory.getReservedMemory();
		final long count = DirectMemory.getCount();
		DirectMemory.reserveMemory(1 << 20);
		DirectMemory.reserveMemory(1 << 19);
		// 1 << 20 plus 1 << 19 is 3 << 19, which is 1,572,864 bytes.
		assertEquals(reserved + (3 << 19), DirectMemory.getReservedMemory());
		// The count grows by one for each reservation.
		assertEquals(count + 2, DirectMemory.getCount());
		assertTrue(DirectMemory.getMaxDirectMemory() >= DirectMemory.getReservedMemory());
		// Released in one call
		DirectMemory.unreserveMemory(3 << 19);
		assertEquals(reserved, DirectMemory.getReservedMemory());
	}

}
