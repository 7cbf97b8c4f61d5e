/*
 * Checks vectors stored in buffer and direct blocks against array vectors: copies and additions
 * through bindings between storages, read-only views, reference counting that frees a range of a
 * block, and an allocator that packs several vectors into one block and can move a vector to a new
 * one. Each vector covers an offset and a length inside a shared block.
 */
package com.selsaren.vector.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.direct.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.store.Types;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.buffer.impl.ASwappedVectorAllocator.SwappedLongVectorAllocator;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Vectors held in buffer and direct blocks: the bindings between the storage families, the
 * read-only views, the release of a vector and the block allocator.
 */
public class BlockVectorsTest {

	/**
	 * Its directory is passed to the allocation settings of the swapped long allocator.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testBindingsCopyAndAddBetweenStorages() {
		final IAllocationSettings doubles = VectorsAllocationSettings.create(8, Types.TYPE_DOUBLE);
		// The 64-byte buffer holds exactly 8 doubles, the block size given to the settings.
		final BufferDoubleVectorBlock block = new BufferDoubleVectorBlock(doubles, ByteBuffer.allocateDirect(64).asDoubleBuffer());
		// With offset 2 and length 3, element 0 of the vector is index 2 of the block, as the
		// readDouble below shows.
		final IVector v = new DoubleBlockVector<>(block, 2, 3);
		v.copyFrom(new ArrayDoubleVector(new double[] { 1, 2, 3 }));
		v.plus(new ArrayFloatVector(new float[] { 0.5f, 0.5f, 0.5f }));
		assertEquals(1.5d, block.readDouble(2), 0d);
		final ArrayDoubleVector copy = new ArrayDoubleVector(new double[3]);
		copy.copyFrom(v);
		assertArrayEquals(new double[] { 1.5, 2.5, 3.5 }, copy.getUnderlying(), 0d);
		// Equal values make the block vector and the array vector equal, with the same hash code.
		assertEquals(copy, v);
		assertEquals(copy.hashCode(), v.hashCode());
		assertEquals(2.5d, v.quantileDouble(0.5), 0d);

		final DirectLongVectorBlock direct = new DirectLongVectorBlock(VectorsAllocationSettings.create(4, Types.TYPE_LONG),
				new UnsafeNativeMemoryAllocator());
		final IVector l = new LongBlockVector<>(direct, 1, 3);
		l.copyFrom(new ArrayIntegerVector(new int[] { 1, -2, 3 }));
		// Only positive source values are added: 1 + 10 and 3 + 10, while -2 stays because -10 is
		// skipped.
		l.plusPositiveValues(new ArrayLongVector(new long[] { 10, -10, 10 }));
		final ArrayLongVector out = new ArrayLongVector(new long[3]);
		out.copyFrom(l);
		assertArrayEquals(new long[] { 11, -2, 13 }, out.getUnderlying());
		// Order 0.5 of {11, -2, 13} picks the 2nd smallest value, 11; the two largest values, 11
		// and 13, sit at indices 0 and 2.
		assertEquals(11L, l.quantileLong(0.5));
		assertArrayEquals(new int[] { 0, 2 }, l.topKIndices(2));
		// Releasing all 4 positions of the block leaves it dead.
		direct.release(4);
		assertTrue(direct.isDead());

		final ArrayDoubleVector target = new ArrayDoubleVector(new double[] { 2, 3, 4 });
		// The binding between the two storages applies the operator element by element and writes
		// the results into target: 2 x 1.5, 3 x 2.5 and 4 x 3.5.
		VectorBindings.getBinding(copy.getBindingId(), target.getBindingId())
				.applyAsDouble(copy, target, (a, b) -> a * b);
		assertArrayEquals(new double[] { 3, 7.5, 14 }, target.getUnderlying(), 0d);
	}

	@Test
	public void testOperationsOutsideAFamilyOrRangeAreRefused() {
		final ArrayLongVector longs = new ArrayLongVector(new long[2]);
		try {
			longs.plus(new ArrayDoubleVector(new double[2]));
			fail("Doubles cannot be added to longs");
		} catch (UnsupportedOperationException expected) {
			// expected
		}
		try {
			new ArrayDoubleVector(new double[2]).plus(new ArrayDoubleVector(new double[3]));
			fail("The destination is shorter than the source");
		} catch (IndexOutOfBoundsException expected) {
			// expected
		}
	}

	@Test
	public void testReadOnlyViews() {
		final ArrayIntegerVector source = new ArrayIntegerVector(new int[] { 3, -2 });
		final IVector positive = new PositiveVector(source);
		// The positive view shows negatives as 0, so {3, -2} reads {3, 0}. The negative view keeps
		// only the negatives, so adding it to {10, 10} subtracts 2 from the second cell.
		assertArrayEquals(new int[] { 3, 0 }, positive.toIntArray());
		assertEquals(new ArrayIntegerVector(new int[] { 3, 0 }), positive.cloneOnHeap());
		final ArrayIntegerVector sum = new ArrayIntegerVector(new int[] { 10, 10 });
		sum.plus(new NegativeVector(source));
		assertArrayEquals(new int[] { 10, 8 }, sum.getUnderlying());
		for (final IVector readOnly : new IVector[] { positive, new NegativeVector(source), ZeroVector.intVector(2) }) {
			try {
				readOnly.writeInt(0, 1);
				fail("A read-only vector must refuse writes");
			} catch (UnsupportedOperationException expected) {
				// expected
			}
			try {
				readOnly.plus(source);
				fail("A read-only vector must refuse additions");
			} catch (UnsupportedOperationException expected) {
				// expected
			}
		}
	}

	@Test
	public void testReleasedVectorRefusesAccess() {
		final IAllocationSettings doubles = VectorsAllocationSettings.create(4, Types.TYPE_DOUBLE);
		final BufferDoubleVectorBlock block = new BufferDoubleVectorBlock(doubles, DoubleBuffer.allocate(4));
		final DoubleBlockVector<BufferDoubleVectorBlock> v = new DoubleBlockVector<>(block, 0, 2);
		// Two acquisitions and one release keep the vector usable. The second release drops the
		// count to zero, which frees the vector's 2 of the block's 4 slots, hence 50% garbage.
		v.acquireReference();
		v.acquireReference();
		v.releaseReference();
		v.writeDouble(1, 4d);
		v.releaseReference();
		assertEquals(50d, block.getPercentGarbage(), 0d);
		try {
			v.readDouble(1);
			fail("A released vector must refuse access");
		} catch (DiscardedEpochException expected) {
			// expected
		}
		try {
			v.releaseReference();
			fail("A vector cannot be released more than acquired");
		} catch (IllegalStateException expected) {
			// expected
		}
	}

	@Test
	public void testAllocatorPacksVectorsInBlocksAndReallocates() throws Exception {
		final IAllocationSettings longs = new VectorsAllocationSettings(folder.getRoot().getPath(), 4, Types.TYPE_LONG);
		final SwappedLongVectorAllocator allocator = new SwappedLongVectorAllocator(longs);
		final LongBlockVector<?> first = (LongBlockVector<?>) allocator.allocateNewVector(3);
		// 3 + 1 slots fill one block of 4 longs, so both vectors share it.
		final LongBlockVector<?> second = (LongBlockVector<?>) allocator.allocateNewVector(1);
		assertSame(first.getBlock(), second.getBlock());
		first.copyFrom(new long[] { 1, 2, 3 });
		final IBlock firstBlock = first.getBlock();

		// Reallocation copies the values into a new block and leaves the old 3 slots as garbage in
		// the first block: 3 of 4 is 75%.
		allocator.reallocateVector(first);
		assertNotSame(firstBlock, first.getBlock());
		assertArrayEquals(new long[] { 1, 2, 3 }, first.toLongArray());
		assertEquals(75d, firstBlock.getPercentGarbage(), 0d);
		try {
			allocator.allocateNewVector(5);
			fail("A vector larger than a block must be refused");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

}
