/*
 * Performs element-wise arithmetic between a float vector held in off-heap blocks (a) and a heap
 * float array vector (b), writing every result into b's backing array while a is only read. Each
 * method acquires a fence, casts both vectors, checks b against a's size, settles on a block and
 * position pair for a that passes validation, and turns it into a raw address. It then walks a
 * four floats at a time with UNSAFE.getFloat before finishing the leftover elements one by one.
 * The fence is released in a finally block whenever acquireFence returned non-null. Of the generic
 * apply methods only the float one works; the int, long and double variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding utility class for arithmetic computations on float vector.
 *
 */
public class DirectFloatToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each element of a into the matching element of b, so b[i] becomes b[i] + a[i].
	 */
	@Override
	public void plus(final IVector a, final IVector b) {
		// The fence is taken before the casts, so a ClassCastException from a wrong vector type
		// still passes through the finally block that releases it.
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			// b is checked over the range starting at 0 and spanning a's size before the loops
			// touch bArray, which they then index directly with no further checks.
			bAligned.checkIndex(0, aCapacity);

			// The block and position are first read with the plain getters; when validateBlock
			// rejects the pair, the loop re-reads both through the volatile getters until a pair
			// passes, so the address built below comes from one block and position that validated
			// together.
			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			// The shift argument 2 matches four-byte floats, the same factor equals uses when it
			// computes its end as aCapacity << 2.
			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			// largeEnd bounds the four-at-a-time loop, which advances j by 16 bytes per pass, and
			// end bounds the single-element loop. For example, with 10 elements, largeEnd 32 bytes
			// and end 40 bytes past the start, the unrolled loop runs twice for i 0 to 7 and the
			// tail loop handles i 8 and 9.
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			// Each pass reads four consecutive floats at byte offsets 0, 4, 8 and 12 from j and
			// applies them to b at i through i + 3.
			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] += UNSAFE.getFloat(j);
				bArray[i + 1] += UNSAFE.getFloat(j + 4);
				bArray[i + 2] += UNSAFE.getFloat(j + 8);
				bArray[i + 3] += UNSAFE.getFloat(j + 12);
			}
			// Resumes at whatever i and j the unrolled loop stopped at, stepping one float at a
			// time: 4 bytes of a and one index of b.
			for (; j < end; i++, j += 4) {
				bArray[i] += UNSAFE.getFloat(j);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each a element. Math.max promotes 0 to float, so -2.5 adds 0
	 * and 3.0 adds 3.0; a NaN in a still makes b[i] NaN, because Math.max returns NaN.
	 */
	@Override
	public void plusPositiveValues(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] += Math.max(0, UNSAFE.getFloat(j));
				bArray[i + 1] += Math.max(0, UNSAFE.getFloat(j + 4));
				bArray[i + 2] += Math.max(0, UNSAFE.getFloat(j + 8));
				bArray[i + 3] += Math.max(0, UNSAFE.getFloat(j + 12));
			}
			for (; j < end; i++, j += 4) {
				bArray[i] += Math.max(0, UNSAFE.getFloat(j));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each a element via Math.min(0, x): -2.5 adds -2.5, while 3.0
	 * adds 0.
	 */
	@Override
	public void plusNegativeValues(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] += Math.min(0, UNSAFE.getFloat(j));
				bArray[i + 1] += Math.min(0, UNSAFE.getFloat(j + 4));
				bArray[i + 2] += Math.min(0, UNSAFE.getFloat(j + 8));
				bArray[i + 3] += Math.min(0, UNSAFE.getFloat(j + 12));
			}
			for (; j < end; i++, j += 4) {
				bArray[i] += Math.min(0, UNSAFE.getFloat(j));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each a element from the matching b element in place, so b[i] becomes b[i] - a[i];
	 * the flow matches plus apart from the operator.
	 */
	@Override
	public void minus(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] -= UNSAFE.getFloat(j);
				bArray[i + 1] -= UNSAFE.getFloat(j + 4);
				bArray[i + 2] -= UNSAFE.getFloat(j + 8);
				bArray[i + 3] -= UNSAFE.getFloat(j + 12);
			}
			for (; j < end; i++, j += 4) {
				bArray[i] -= UNSAFE.getFloat(j);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive a values: with b[i] = 5 and a[i] = 2, b[i] becomes 3, while a[i] =
	 * -2 leaves b[i] at 5.
	 */
	@Override
	public void minusPositiveValues(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] -= Math.max(0, UNSAFE.getFloat(j));
				bArray[i + 1] -= Math.max(0, UNSAFE.getFloat(j + 4));
				bArray[i + 2] -= Math.max(0, UNSAFE.getFloat(j + 8));
				bArray[i + 3] -= Math.max(0, UNSAFE.getFloat(j + 12));
			}
			for (; j < end; i++, j += 4) {
				bArray[i] -= Math.max(0, UNSAFE.getFloat(j));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative a values, which raises b: with b[i] = 5 and a[i] = -2, b[i] becomes
	 * 7, while a positive a[i] leaves it unchanged.
	 */
	@Override
	public void minusNegativeValues(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] -= Math.min(0, UNSAFE.getFloat(j));
				bArray[i + 1] -= Math.min(0, UNSAFE.getFloat(j + 4));
				bArray[i + 2] -= Math.min(0, UNSAFE.getFloat(j + 8));
				bArray[i + 3] -= Math.min(0, UNSAFE.getFloat(j + 12));
			}
			for (; j < end; i++, j += 4) {
				bArray[i] -= Math.min(0, UNSAFE.getFloat(j));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first a.size() elements of b with a's values; any elements of b beyond that
	 * length are not written.
	 */
	@Override
	public void copyFrom(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				bArray[i] = UNSAFE.getFloat(j);
				bArray[i + 1] = UNSAFE.getFloat(j + 4);
				bArray[i + 2] = UNSAFE.getFloat(j + 8);
				bArray[i + 3] = UNSAFE.getFloat(j + 12);
			}
			for (; j < end; i++, j += 4) {
				bArray[i] = UNSAFE.getFloat(j);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares sizes before casting, so vectors of different lengths return false without touching
	 * memory. A return from inside the try still runs the finally that releases the fence.
	 */
	@Override
	public boolean equals(final IVector a, final IVector b) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			if (a.size() != b.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			// The end address is built directly here rather than through getMaxPos, and a single
			// loop with no unrolling stops at the first mismatch.
			final long end = aPositions + ((long) aCapacity << 2);
			int i = 0;

			for (long j = aPositions; j < end; i++, j += 4) {
				// Bit patterns are compared rather than float values. floatToIntBits maps every
				// NaN to one pattern, so NaN equals NaN, while 0.0f and -0.0f have different bits
				// and count as unequal.
				if (Float.floatToIntBits(UNSAFE.getFloat(j)) != Float.floatToIntBits(bArray[i])) {
					return false;
				}
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		return true;
	}

	/**
	 * Only float operators are supported between these two vector types; this method and the long
	 * and double variants always throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector a, IVector b, IntBinaryOperator fn) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsLong(IVector a, IVector b, LongBinaryOperator fn) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsDouble(IVector a, IVector b, DoubleBinaryOperator fn) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Replaces each b element with fn applied to the old b element and the matching a element; for
	 * example, fn (x, y) -> x * y scales b by a. Unlike the arithmetic methods, it does not spin
	 * on the volatile getters itself when the first block and position fail validation. Instead it
	 * hands off to slowApplyAsFloat and returns, and its own finally still releases its fence
	 * after that call completes.
	 */
	@Override
	public void applyAsFloat(final IVector a, final IVector b, final FloatBinaryOperator fn) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				// slowApplyAsFloat acquires a second fence while this one is still held, and
				// re-reads both vectors from the start.
				slowApplyAsFloat(a, b, fn);
				return;
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				applyOperation(i, fn, j, bArray);
				applyOperation(i + 1, fn, j + 4, bArray);
				applyOperation(i + 2, fn, j + 8, bArray);
				applyOperation(i + 3, fn, j + 12, bArray);
			}
			if (end != largeEnd) { // Handle the tail left over by the unrolled loop.
				doRemains(i, fn, j, bArray, end);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Uses the same traversal as applyAsFloat but adds the volatile re-read loop for the block and
	 * position, so once a valid pair is found it always carries the operation through.
	 */
	protected void slowApplyAsFloat(final IVector a, final IVector b, final FloatBinaryOperator fn) {
		@SuppressWarnings("unused")
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> aBlocked = (IBlockVector<DirectFloatVectorBlock>) a;
			final ArrayFloatVector bAligned = (ArrayFloatVector) b;
			final int aCapacity = aBlocked.size();

			bAligned.checkIndex(0, aCapacity);

			DirectFloatVectorBlock aBlock = aBlocked.getBlock();
			long aPos = aBlocked.getPosition();
			if (!ABlockVector.validateBlock(aBlock, aPos)) {
				do {
					aBlock = aBlocked.getBlockVolatile();
					aPos = aBlocked.getPositionVolatile();
				} while (!ABlockVector.validateBlock(aBlock, aPos));
			}

			final long aPositions = getPos(aBlock, aPos, 2);
			final float[] bArray = bAligned.getUnderlying();
			final long end = getMaxPos(aPositions, aCapacity, 2);
			final long largeEnd = getMaxUnroll(aPositions, aCapacity, 2, 16);
			int i = 0;
			long j = aPositions;

			for (; j < largeEnd; i += 4, j += 16) {
				applyOperation(i, fn, j, bArray);
				applyOperation(i + 1, fn, j + 4, bArray);
				applyOperation(i + 2, fn, j + 8, bArray);
				applyOperation(i + 3, fn, j + 12, bArray);
			}
			if (end != largeEnd) { // Handle the tail left over by the unrolled loop.
				doRemains(i, fn, j, bArray, end);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Writes the result back into b. The old b[i] is the operator's first argument and the float
	 * read from a at address j is the second, so argument order matters for non-commutative
	 * operators such as subtraction.
	 */
	protected static void applyOperation(final int i, final FloatBinaryOperator fn, final long j,
			final float[] bArray) {
		bArray[i] = fn.applyAsFloat(bArray[i], UNSAFE.getFloat(j));
	}

	/**
	 * Processes the remaining elements one float at a time, advancing local copies of i and j; if
	 * j is already at or past end, it does nothing.
	 */
	protected static void doRemains(int i, final FloatBinaryOperator fn, long j, final float[] bArray, final long end) {
		for (; j < end; i++, j += 4) {
			applyOperation(i, fn, j, bArray);
		}
	}
}
