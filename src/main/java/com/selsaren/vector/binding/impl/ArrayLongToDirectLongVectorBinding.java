/*
 * Combines the long values of a heap-array source vector element by element into the off-heap
 * memory of a block-backed long destination vector. Each operation casts both vectors, checks the
 * destination for srcLen elements and reads a block and position pair that
 * ABlockVector.validateBlock accepts. It then turns that pair into a raw address with getPos and
 * walks it with UNSAFE, four longs per pass up to maxUnroll and then one at a time up to maxPos.
 * Source index i and address dstPos advance in lockstep, 1 element per 8 bytes, so the source
 * length alone fixes how much destination memory is touched.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of a {@link AVectorBinding} to bind a {@link ArrayLongVector} (source) to a {@link DirectLongVector}
 * (destination).
 */
public class ArrayLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index; sums wrap on overflow
	 * as Java long arithmetic does.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		
		// The casts throw ClassCastException when either vector is not of the type this binding
		// pairs, before any memory is read.
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		// The range is checked before the loops because the raw UNSAFE reads and writes below do
		// no bounds checks of their own.
		dst.checkIndex(0, srcLen);
		
		// Block and position are read as a pair and must pass validateBlock together; a failed
		// pair is re-read with the volatile getters until one passes, with no limit on retries.
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		// The backing array is indexed from 0 up to srcLen - 1, matching i below.
		final long[] srcArray = src.getUnderlying();
		
		// The shift of 3 reflects 8 bytes per long (1 << 3), so element k sits at dstPos + 8k.
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		// 32 is the byte stride of one unrolled pass: four longs of 8 bytes each.
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		// For srcLen 10 the range spans 80 bytes. If maxUnroll is the last whole 32-byte step,
		// this loop runs twice for elements 0-7 and the tail loop handles 8 and 9.
		while (dstPos < maxUnroll) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcArray[i]);
			// Offsets 8, 16 and 24 pair with source indices i + 1, i + 2 and i + 3 of the same
			// pass.
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + srcArray[i + 1]);
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + srcArray[i + 2]);
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		
		// The tail loop finishes the elements left after the last full group of four, one 8-byte
		// step at a time.
		while (dstPos < maxPos) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcArray[i]);
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Only positive source values are added: Math.max(0, x) turns negatives into 0. A source of -5
	 * leaves the destination unchanged, and a source of 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;

		while (dstPos < maxUnroll) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0L, srcArray[i]));
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.max(0L, srcArray[i + 1]));
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.max(0L, srcArray[i + 2]));
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.max(0L, srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}

		while (dstPos < maxPos) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0L, srcArray[i]));
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Only negative source values are added: Math.min(0, x) turns positives into 0. A source of 7
	 * changes nothing, and a source of -5 lowers the destination by 5.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0L, srcArray[i]));
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.min(0L, srcArray[i + 1]));
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.min(0L, srcArray[i + 2]));
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.min(0L, srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		
		while (dstPos < maxPos) {
			// Addition
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0L, srcArray[i]));
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index; the source
	 * itself is never written.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcArray[i]);
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - srcArray[i + 1]);
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - srcArray[i + 2]);
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		
		while (dstPos < maxPos) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcArray[i]);
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Subtracts only positive source values, since negatives become 0 through Math.max. For a
	 * destination of 10, a source of 4 gives 6 and a source of -4 leaves 10.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0L, srcArray[i]));
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.max(0L, srcArray[i + 1]));
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.max(0L, srcArray[i + 2]));
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.max(0L, srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		
		while (dstPos < maxPos) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0L, srcArray[i]));
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Subtracts only negative source values, so the destination grows. For a destination of 10, a
	 * source of -4 gives 10 - (-4) = 14, and a source of 4 leaves 10.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;

		while (dstPos < maxUnroll) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0L, srcArray[i]));
			UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.min(0L, srcArray[i + 1]));
			UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.min(0L, srcArray[i + 2]));
			UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.min(0L, srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}

		while (dstPos < maxPos) {
			// Subtraction
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0L, srcArray[i]));
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Overwrites each destination element with the source value without reading the old
	 * destination contents.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			// Simple Copy
			UNSAFE.putLong(dstPos, srcArray[i]);
			UNSAFE.putLong(dstPos + 8, srcArray[i + 1]);
			UNSAFE.putLong(dstPos + 16, srcArray[i + 2]);
			UNSAFE.putLong(dstPos + 24, srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		
		while (dstPos < maxPos) {
			// Simple Copy
			UNSAFE.putLong(dstPos, srcArray[i]);
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Sizes are compared before the casts, so vectors of different length return false without a
	 * ClassCastException.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {
		
		if (source.size() != destination.size()) {
			return false;
		}
		
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		// The end address is computed inline as srcLen * 8. The cast to long before the shift
		// keeps a large length from overflowing int arithmetic.
		final long maxUnroll = dstPos + ((long) srcLen << 3);
		
		int i = 0;
		// There is no unrolling here because the loop can return at the first differing element.
		while (dstPos < maxUnroll) {
			if (srcArray[i] != UNSAFE.getLong(dstPos)) {
				return false;
			}
			dstPos += 8;
			i++;
		}
		
		return true;
	}

	/**
	 * Only the long operator variant is supported by this binding; the int, double and float
	 * variants all throw.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The operator receives (destination value, source value) in that order, which matters when it
	 * is not commutative. For example, (a, b) -> a - b computes destination minus source.
	 */
	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		// Instead of spinning here, a failed validation hands the whole call to slowApplyAsLong,
		// which starts over, checking the range and reading the pair again.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 8);
			applyOperation(i + 2, operator, srcArray, dstPos + 16);
			applyOperation(i + 3, operator, srcArray, dstPos + 24);
			dstPos += 32;
			i += 4;
		}
		
		// The tail runs only when a remainder exists; if srcLen is a multiple of 4, maxPos equals
		// maxUnroll and the call is skipped.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	/**
	 * Does the same work as the fast path of applyAsLong, but retries with the volatile getters
	 * until validateBlock accepts a block and position pair. It is protected, so subclasses may
	 * override it.
	 */
	protected void slowApplyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
		
		final int srcLen = src.size();
		
		dst.checkIndex(0, srcLen);
		
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		
		final long[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		
		int i = 0;
		
		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 8);
			applyOperation(i + 2, operator, srcArray, dstPos + 16);
			applyOperation(i + 3, operator, srcArray, dstPos + 24);
			dstPos += 32;
			i += 4;
		}
		
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}
	
	/**
	 * Reads the long at the raw address, passes it with srcArray[i] to the operator and stores the
	 * result back at the same address; the address itself is not checked.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator, final long[] srcArray, final long dstPos) {
		UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos), srcArray[i]));
	}

	/**
	 * Handles the elements after the last full group of four. Each step moves 8 bytes and one
	 * index, stopping when the address reaches maxPos.
	 */
	protected static void doRemains(final int i, final LongBinaryOperator operator, final long[] srcArray, final long dstPos, final long maxPos) {
		// Working copies are needed because the parameters are final but must advance inside the
		// loop.
		int i_ = i;
		long dstPos_ = dstPos;
		while (dstPos_ < maxPos) {
			applyOperation(i_, operator, srcArray, dstPos_);
			dstPos_ += 8;
			i_++;
		}
	}
}
