/*
 * Runs the same checks against each allocator in ALLOCATORS, a heap array one and a slab-backed
 * direct one, so both must give chunks that read and write the same way for each field type. Other
 * tests target the heap buffer allocator, widening dictionary codes, vector chunks, printing, and
 * compiled bindings from a direct chunk to a buffer chunk.
 */
package com.selsaren.chunk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.array.impl.ArrayChunkAllocator;
import com.selsaren.chunk.buffer.impl.BufferChunkDoubleNullable;
import com.selsaren.chunk.buffer.impl.HeapBufferChunkAllocator;
import com.selsaren.chunk.direct.impl.DirectChunkDoubleNullable;
import com.selsaren.chunk.direct.impl.SlabDirectChunkAllocator;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

import org.junit.Test;

/**
 * The chunk allocators as the chunk sets use them: a chunk per field type, on the heap and in
 * native memory.
 */
public class ChunkAllocatorTest {

	/**
	 * Static, so every test shares these allocators; most tests never free the direct chunks they
	 * take.
	 */
	protected static final IChunkAllocator[] ALLOCATORS = { new ArrayChunkAllocator(), new SlabDirectChunkAllocator() };

	@Test
	public void testChunkOfEachFieldType() {
		for (IChunkAllocator allocator : ALLOCATORS) {
			final IChunk<?> ints = allocator.allocateChunk(Types.TYPE_INT, 100);
			ints.writeInt(3, 42);
			// Adding works on the stored value: 42 + 8 reads back as 50.
			ints.addInt(3, 8);
			assertEquals(50, ints.readInt(3));
			// An unwritten row of a non-nullable int chunk reads 0 and is not null.
			assertEquals(0, ints.readInt(4));
			assertFalse(ints.isNull(4));

			final IChunk<?> doubles = allocator.allocateChunk(Types.TYPE_DOUBLE, 100);
			// Starting from zero at the last row (99), two adds of 1.5 give 3.0.
			doubles.addDouble(99, 1.5);
			doubles.addDouble(99, 1.5);
			assertEquals(3.0, doubles.readDouble(99), 0.0);

			final IChunk<?> booleans = allocator.allocateChunk(Types.TYPE_BOOLEAN, 100);
			booleans.writeBoolean(70, true);
			assertTrue(booleans.readBoolean(70));
			// The neighbouring row stays false, so the write touched only row 70.
			assertFalse(booleans.readBoolean(69));

			final IChunk<?> strings = allocator.allocateChunk(Types.TYPE_STRING, 10);
			strings.write(2, "a");
			assertEquals("a", strings.read(2));
			// An object chunk's unwritten row is null.
			assertTrue(strings.isNull(3));
		}
	}

	@Test
	public void testNullablePrimitiveChunks() {
		for (IChunkAllocator allocator : ALLOCATORS) {
			final int[] types = { Types.TYPE_INT_NULLABLE, Types.TYPE_LONG_NULLABLE, Types.TYPE_FLOAT_NULLABLE, Types.TYPE_DOUBLE_NULLABLE };
			final Object[] values = { 7, 7L, 7f, 7d };
			for (int t = 0; t < types.length; t++) {
				final IChunk<?> chunk = allocator.allocateChunk(types[t], 100);
				// Every position starts null, a value clears the flag and null sets it again
				assertTrue(chunk.isNull(65));
				assertNull(chunk.read(65));
				chunk.write(65, values[t]);
				assertEquals(values[t], chunk.read(65));
				// Row 64 is still null, so writing row 65 cleared only its own flag.
				assertTrue(chunk.isNull(64));
				chunk.write(65, null);
				assertTrue(chunk.isNull(65));
				assertNull(chunk.read(65));
			}
		}
	}

	/** Adding to a null row of a buffer chunk starts from zero, whatever value the row held. */
	@Test
	public void testAddingToANullBufferRowIgnoresItsOldValue() {
		final int[] types = { Types.TYPE_INT_NULLABLE, Types.TYPE_LONG_NULLABLE, Types.TYPE_FLOAT_NULLABLE, Types.TYPE_DOUBLE_NULLABLE };
		final Object[] values = { 40, 40L, 40f, 40d };
		final IChunk<?>[] chunks = new IChunk<?>[types.length];
		for (int t = 0; t < types.length; t++) {
			// Each row is given a value of 40 and then set to null, so it still holds the old
			// value under a null flag.
			chunks[t] = new HeapBufferChunkAllocator().allocateChunk(types[t], 100);
			chunks[t].write(5, values[t]);
			chunks[t].write(5, null);
		}
		chunks[0].addInt(5, 2);
		chunks[1].addLong(5, 2L);
		chunks[2].addFloat(5, 2f);
		chunks[3].addDouble(5, 2d);
		// The sums are 2, not 42: the add ignored the 40 left under the null row.
		final Object[] sums = { 2, 2L, 2f, 2d };
		for (int t = 0; t < types.length; t++) {
			assertEquals(sums[t], chunks[t].read(5));
		}
	}

	/** A long chunk asked for with an initial value reads it at every row, as the integer one does. */
	@Test
	public void testBufferLongChunkStartsAtItsInitialValue() {
		// -1 is read at the last row, 99, without any write.
		assertEquals(-1L, new HeapBufferChunkAllocator().allocateChunkLong(100, -1L).readLong(99));
	}

	/** A single-value chunk reads the same value at every position, so it prints it once. */
	@Test(timeout = 20000)
	public void testPrintingASingleValueChunk() {
		// The value and its null flag are printed once, not per position.
		assertEquals("ChunkSingleObject : {value: FX -- isNull: false }", Chunks.toString(new ChunkSingleObject<>("FX")));
	}

	@Test
	public void testDictionaryFieldGetsPositiveIntegerChunkThatWidens() {
		for (IChunkAllocator allocator : ALLOCATORS) {
			final IChunkPositiveInteger codes = (IChunkPositiveInteger) allocator.allocateChunk(Types.TYPE_STRING_DIC, 200);
			// The code chunk starts at order 0, before any write.
			assertEquals(0, codes.getInternalChunk().getOrder());
			// These values need 1, 2, 4, 8, 16, 24 and 31 bits, so each write forces a wider
			// internal chunk, whose boundary must reach the value.
			final int[] values = { 1, 3, 15, 255, 65535, 0xffffff, Integer.MAX_VALUE };
			for (int i = 0; i < values.length; i++) {
				// Writes land on rows 0, 20, …, 120 of the 200.
				codes.writeInt(i * 20, values[i]);
				assertTrue(codes.getInternalChunk().getBoundary() >= values[i]);
				// The values written before survive each widening
				for (int j = 0; j <= i; j++) {
					assertEquals(values[j], codes.readInt(j * 20));
				}
			}
			// Integer.MAX_VALUE is 2^31 - 1, which needs 31 bits.
			assertEquals(31, codes.getInternalChunk().getOrder());
			try {
				codes.writeInt(0, -1);
				fail("A negative value has no chunk");
			} catch (IllegalArgumentException e) {
				// The failed write leaves row 0 at its first value, 1.
				assertEquals(1, codes.readInt(0));
			}
		}
	}

	@Test
	public void testWideningFreesTheNarrowerChunk() {
		final IChunkPositiveInteger codes = (IChunkPositiveInteger) new SlabDirectChunkAllocator().allocateChunk(Types.TYPE_STRING_DIC, 200);
		codes.writeInt(0, 1);
		// Keeps the narrow chunk, which is the one that held 1, so it can be checked after the
		// widening.
		final IChunk<?> bits = codes.getInternalChunk();
		codes.writeInt(1, 255);
		// 255 does not fit the narrow chunk, so the chunk is replaced and the old one is dead.
		assertTrue(bits.isDead());
		assertEquals(1, codes.readInt(0));
		// destroy returns a Runnable, and running it releases the native memory.
		codes.destroy().run();
	}

	@Test
	public void testVectorFieldGetsVectorChunk() {
		for (IChunkAllocator allocator : ALLOCATORS) {
			final IVectorChunk vectors = (IVectorChunk) allocator.allocateChunk(Types.TYPE_DOUBLE_ARRAY, 10, VectorsAllocationSettings.createDouble(16));
			final IVector vector = vectors.allocateVector(3);
			vector.writeDouble(2, 2.5);
			vectors.writeVector(1, vector);
			// The chunk keeps the vector object itself, so the same instance is read back.
			assertSame(vector, vectors.read(1));
			assertEquals(2.5, vectors.read(1).readDouble(2), 0.0);
			assertTrue(vectors.isNull(0));
		}
	}

	@Test
	public void testCompiledBindingCopiesValuesAndNulls() {
		// Source in native memory, target a buffer chunk, so the binding crosses two chunk
		// classes.
		final DirectChunkDoubleNullable from = new DirectChunkDoubleNullable(100, Chunks.allocator().getNativeMemoryAllocator());
		final BufferChunkDoubleNullable to = new BufferChunkDoubleNullable(100, DirectBufferAllocator.allocator());
		for (int i = 0; i < 10; i++) {
			from.writeDouble(i, i + 0.5);
		}
		// Row 2 is made null so the copies must carry nullness as well as values.
		from.write(2, null);
		final IChunkBinding binding = ChunkBindingCompiler.getBinding(from, to);
		// The compiled class is made once per pair of chunk classes
		assertSame(binding.getClass(), ChunkBindingCompiler.getBinding(from, to).getClass());

		// Copies source rows 1 to 3 into target rows 50 to 52: 1.5, then null from row 2, then
		// 3.5.
		binding.copy(1, 50, 3);
		assertEquals(1.5, to.readDouble(50), 0.0);
		assertTrue(to.isNull(51));
		assertEquals(3.5, to.readDouble(52), 0.0);
		// Pairs of (source row, target row)
		binding.transfer(new int[] { 9, 90, 2, 91 }, 2);
		// Row 9 goes to 90 (9.5), and the null of row 2 goes to 91.
		assertEquals(9.5, to.readDouble(90), 0.0);
		assertNull(to.read(91));
		// Source rows 4 and 3 fill target rows 0 and 1 in array order, giving 4.5 and 3.5.
		binding.transferContiguously(new int[] { 4, 3 }, 2);
		assertEquals(4.5, to.readDouble(0), 0.0);
		assertEquals(3.5, to.readDouble(1), 0.0);
	}

}
