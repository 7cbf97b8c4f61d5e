/*
 * Combines a block-backed long vector into a plain long-array vector element by element: adding,
 * subtracting, copying, comparing or applying a long operator. Each method casts the source to a
 * block vector over ArrayLongVector and the destination to ArrayLongVector, and calls checkIndex
 * on the destination with the source length. It then gets a block and position pair from the
 * source, turns the position into an offset inside the block, and walks the source length. Each
 * step reads a long from the block and writes or compares against the destination's backing array.
 * The int, double and float operator variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Adapter to perform binary operations between supported vector implementations.
 * 
 * <p>
 * The present implementations involve 2 vectors: source and destination, and performs an atomic
 * operation on each element. The result is either a modification of the destination vector
 * (plus/minus/aggregate) or is stored in a pre-allocated vector (copy).
 * </p>
 */
public class ArrayBlockLongToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// These casts throw ClassCastException when the caller passes other vector
		// implementations, before any element is read or written.
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		// Called before the destination array is touched, so anything it throws happens while the
		// destination is still unmodified; the loop below is bounded only by the source length.
		dst.checkIndex(0, srcLen);
		ArrayLongVector srcBlock = src.getBlock();
		// The first attempt uses the plain getters; the volatile getters are used only when
		// validateBlock rejects this pair. The retry loop has no bound and keeps spinning until a
		// pair passes.
		long srcPostion = src.getPosition();

		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		// Element i of the source lives at srcBlockAddr + i inside the block, so all reads below
		// are offsets from this value.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// Writes go straight into the backing array rather than through the vector's own
		// accessors.
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Plain long addition, which wraps on overflow; for example destination 5 and source 3
			// give 8.
			dstArray[i] += srcBlock.readLong(srcBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.max(0, v) lets only positive source values through; a source value of -4 leaves
			// the destination unchanged, while 7 adds 7.
			dstArray[i] += Math.max(0, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.min(0, v) lets only negative source values through; destination 10 with source
			// -3 becomes 7, and with source 5 stays 10.
			dstArray[i] += Math.min(0, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Plain long subtraction, wrapping on overflow; destination 10 minus source 4 gives 6.
			dstArray[i] -= srcBlock.readLong(srcBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Only positive source values are subtracted; destination 10 with source 4 becomes 6,
			// and with source -2 stays 10.
			dstArray[i] -= Math.max(0, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracting the clamped negative value raises the destination; destination 10 with
			// source -3 becomes 13, and with source 5 stays 10.
			dstArray[i] -= Math.min(0, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Overwrites only the first srcLen destination entries; any entries past the source
			// length keep their previous values.
			dstArray[i] = srcBlock.readLong(srcBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// The size test runs before the casts, so vectors of different sizes give false without
		// any cast being attempted.
		if (source.size() != destination.size()) {
			return false;
		}
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Returns at the first mismatching element; true is reached only when all srcLen pairs
			// match, and an empty source yields true.
			if (srcBlock.readLong(srcBlockAddr + i) != dstArray[i])
				return false;
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Only the long operator variant is supported, because both sides store longs.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		// Unlike the other methods, a rejected pair is not retried inline here. The whole
		// operation is handed to slowApplyAsLong, which repeats the casts, the checkIndex call and
		// the reads from scratch before looping.
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Both the fast path and the slow path call the same static helper, so the operand
			// order is defined in one place.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Takes the same steps as applyAsLong but always retries with the volatile getters until
	 * validateBlock accepts the pair. Overriding it changes only the path taken after the first
	 * validation fails.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Re-read block and position until they are consistent with each other
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	/**
	 * The current destination value is the left operand and the source value is the right one. For
	 * example, with (a, b) -> a - b, destination 10 and source 3 store 7; swapping the operands
	 * would give -7.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, ArrayLongVector srcBlock, int srcBlockAddr, long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], srcBlock.readLong(srcBlockAddr + i));
	}
}
