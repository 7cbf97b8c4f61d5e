package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectIntegerToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		// The fence is held for the whole traversal so the off-heap source memory read through
		// UNSAFE stays usable; the finally block releases it on every exit, including exceptions,
		// and skips release when none was acquired.
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			// Checking the destination for the whole source length up front is what lets the loops
			// below index dstArray without further bounds reasoning; the destination must hold at
			// least srcLength longs.
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			// The plain reads are tried first because they are cheaper; only when the block and
			// position do not validate together does the loop fall back to volatile reads, and it
			// spins until a consistent pair is seen, so this call can wait on a concurrent writer.
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			// The shift argument 2 means 4-byte int elements (1 << 2) and 16 is the byte stride of
			// one unrolled pass, so maxUnroll stops where fewer than four ints remain; for 10 ints
			// from pos p, max is p + 40 and the unrolled loop covers p to p + 32, leaving two ints
			// for the tail loop.
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Add the source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Each int read from off-heap memory is widened to long before the addition, so
				// the destination accumulates in 64-bit range; only the destination long itself
				// can overflow, and it wraps silently.
				dstArray[i] += UNSAFE.getInt(pos);
				dstArray[i+1] += UNSAFE.getInt(pos+4L);
				dstArray[i+2] += UNSAFE.getInt(pos+8L);
				dstArray[i+3] += UNSAFE.getInt(pos+12L);

				// Source addresses advance by 16 bytes (four ints) while the destination index
				// advances by 4, keeping source element k paired with dstArray[k].
				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] += UNSAFE.getInt(pos);

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Add the positive source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Negative source values contribute zero, so only positive values change the
				// destination.
				dstArray[i] += Math.max(0, UNSAFE.getInt(pos));
				dstArray[i+1] += Math.max(0, UNSAFE.getInt(pos+4L));
				dstArray[i+2] += Math.max(0, UNSAFE.getInt(pos+8L));
				dstArray[i+3] += Math.max(0, UNSAFE.getInt(pos+12L));

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] += Math.max(0, UNSAFE.getInt(pos));

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Add the negative source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Positive source values contribute zero, so only negative values change the
				// destination.
				dstArray[i] += Math.min(0, UNSAFE.getInt(pos));
				dstArray[i+1] += Math.min(0, UNSAFE.getInt(pos+4L));
				dstArray[i+2] += Math.min(0, UNSAFE.getInt(pos+8L));
				dstArray[i+3] += Math.min(0, UNSAFE.getInt(pos+12L));

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] += Math.min(0, UNSAFE.getInt(pos));

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Subtract the source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Subtraction of a widened int; for an int of Integer.MIN_VALUE the destination
				// grows by 2147483648 without int overflow.
				dstArray[i] -= UNSAFE.getInt(pos);
				dstArray[i+1] -= UNSAFE.getInt(pos+4L);
				dstArray[i+2] -= UNSAFE.getInt(pos+8L);
				dstArray[i+3] -= UNSAFE.getInt(pos+12L);

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] -= UNSAFE.getInt(pos);

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Subtract the positive source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Only positive source values are subtracted, so the destination can only decrease
				// or stay the same.
				dstArray[i] -= Math.max(0, UNSAFE.getInt(pos));
				dstArray[i+1] -= Math.max(0, UNSAFE.getInt(pos+4L));
				dstArray[i+2] -= Math.max(0, UNSAFE.getInt(pos+8L));
				dstArray[i+3] -= Math.max(0, UNSAFE.getInt(pos+12L));

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] -= Math.max(0, UNSAFE.getInt(pos));

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Subtract the negative source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// Subtracting a non-positive value means the destination can only increase or stay
				// the same.
				dstArray[i] -= Math.min(0, UNSAFE.getInt(pos));
				dstArray[i+1] -= Math.min(0, UNSAFE.getInt(pos+4L));
				dstArray[i+2] -= Math.min(0, UNSAFE.getInt(pos+8L));
				dstArray[i+3] -= Math.min(0, UNSAFE.getInt(pos+12L));

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] -= Math.min(0, UNSAFE.getInt(pos));

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	

	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);

			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Copy the source integers, four at a time
			int i = 0;
			for (; pos < maxUnroll; ) {
				// The destination is overwritten, not accumulated, with the sign-extended int;
				// destination entries past srcLength are left unchanged.
				dstArray[i] = UNSAFE.getInt(pos);
				dstArray[i+1] = UNSAFE.getInt(pos+4L);
				dstArray[i+2] = UNSAFE.getInt(pos+8L);
				dstArray[i+3] = UNSAFE.getInt(pos+12L);

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			for (; pos < max; ) {
				dstArray[i] = UNSAFE.getInt(pos);

				pos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * This binding always reports false, whatever the contents of the two vectors.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		// Comparison is not supported by this binding
		return false;
	}

	/**
	 * Only the long-producing operator is supported, since the destination stores longs.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {

		final Object fence = acquireFence();
		
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			// Unlike the other operations, this one does not spin here; it hands the whole call to
			// slowApplyAsLong, which takes its own fence and waits for a valid block.
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				// Cannot optimise without a valid block, fall back to the slow path.
				slowApplyAsLong(source, destination, operator);
				// Returning here still runs the finally block, so the fence taken by this method
				// is released while the nested call manages its own.
				return;
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Apply the operator, four elements at a time
			int i = 0;
			while (pos < maxUnroll) {
				applyOperation(i, operator, pos, dstArray);
				applyOperation(i+1, operator, pos+4L, dstArray);
				applyOperation(i+2, operator, pos+8L, dstArray);
				applyOperation(i+3, operator, pos+12L, dstArray);

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			if (max != maxUnroll) {
				doRemains(i, operator, pos, dstArray, max);
			} // else no remains !
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Applies the operator after waiting until the source block is valid.
	 */
	protected void slowApplyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {

		final Object fence = acquireFence();
				
		try {
			IBlockVector<DirectIntegerVectorBlock> srcVector = (IBlockVector<DirectIntegerVectorBlock>)source;
			ArrayLongVector dstVector = (ArrayLongVector)destination;
			
			final int srcLength = srcVector.size();
			dstVector.checkIndex(0, srcLength);
			
			DirectIntegerVectorBlock srcBlock = srcVector.getBlock();
			long position = srcVector.getPosition();
			// This path spins on volatile reads until the block and position validate together, so
			// it may wait on a concurrent writer.
			if (!ABlockVector.validateBlock(srcBlock, position)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					position = srcVector.getPositionVolatile();

				} while (!ABlockVector.validateBlock(srcBlock, position));
			}
			
			// We want to use the fastest swipe unroll as possible
			long pos = DirectIntegerToArrayLongVectorBinding.getPos(srcBlock, position, 2);
			
			final long[] dstArray = dstVector.getUnderlying();
			final long max = getMaxPos(pos, srcLength, 2);
			final long maxUnroll = DirectIntegerToArrayLongVectorBinding.getMaxUnroll(pos, srcLength, 2, 16);
			
			// Apply the operator, four elements at a time
			int i = 0;
			while (pos < maxUnroll) {
				applyOperation(i, operator, pos, dstArray);
				applyOperation(i+1, operator, pos+4L, dstArray);
				applyOperation(i+2, operator, pos+8L, dstArray);
				applyOperation(i+3, operator, pos+12L, dstArray);

				pos += 16L;
				i+=4;
			}
			
			// The unrolled loop above only covers a multiple of 4 elements,
			// so we need an extra loop to finish the work.
			if (max != maxUnroll) {
				doRemains(i, operator, pos, dstArray, max);
			} // else no remains !
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * The destination value is the left operand and the source int, widened to long, is the right
	 * one; swapping them changes the result for operators that are not commutative.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator, final long srcPos, final long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], UNSAFE.getInt(srcPos));
	}
	
	/**
	 * The srcPos argument is the address right after the last unrolled pass and i its matching
	 * destination index; the loop moves 4 bytes and one index per step until maxPos.
	 */
	protected static void doRemains(int i, LongBinaryOperator operator, long srcPos, long[] dstArray, final long maxPos) {
		for (; srcPos < maxPos; ) {
			DirectIntegerToArrayLongVectorBinding.applyOperation(i, operator, srcPos, dstArray);

			srcPos += 4L;
			++i;
		}
	}
	
}
