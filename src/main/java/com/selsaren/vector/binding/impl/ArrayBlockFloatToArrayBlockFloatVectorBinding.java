/*
 * Performs element-wise float operations from one block vector into another, where both vectors
 * are backed by ArrayFloatVector blocks. Each operation casts both vectors to
 * IBlockVector<ArrayFloatVector>, checks the destination against the source length, and fetches
 * each vector's block and position. When ABlockVector.validateBlock rejects a pair, the operation
 * re-reads it through the volatile getters until the pair is accepted. It then turns each position
 * into an offset with getBlockPosition and walks srcLen elements, using the same index in both
 * blocks. Additions go through addFloat and accumulate; copyFrom and applyAsFloat overwrite
 * through writeFloat; equals only reads.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Supports only float element access between two ArrayFloatVector-backed block vectors; the int,
 * long and double apply variants throw UnsupportedOperationException.
 */
public class ArrayBlockFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, so the destination
	 * keeps its old values plus the source values.
	 */
	@Override
	public void plus(IVector source, IVector destination) {

		// These casts are unchecked, so a vector that is not an IBlockVector fails here with
		// ClassCastException; a wrong block type would surface only at the first block access.
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		// The loop bound comes from the source alone, so a destination larger than the source
		// keeps its elements past srcLen untouched.
		final int srcLen = src.size();

		// The destination range is checked for the full source length before any block is read, so
		// nothing is written when this check fails.
		dst.checkIndex(0, srcLen);

		// The block and position are read as a pair and validated together, because each offset
		// below is only meaningful inside its own block.
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			// The loop only ends when validateBlock accepts a freshly re-read pair through the
			// volatile getters, so the call spins for as long as validation keeps failing.
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// The destination goes through the same re-read loop on its own, so its block may be
		// fetched after the source block.
		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		// Both offsets are derived once, and element i is then reached by adding i. For example,
		// with srcLen 3, a source offset of 10 and a destination offset of 4, indices 10, 11 and
		// 12 are read and indices 4, 5 and 6 are updated.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
		}

	}

	/**
	 * Same walk as plus, but only positive source values contribute; every other value is clamped
	 * to zero before being added.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Math.max(0f, x) turns -2.5 into 0 and leaves 3 as 3, so negative source elements
			// leave the destination unchanged.
			dstBlock.addFloat(dstBlockAddr + i, Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
		}

	}

	/**
	 * Mirrors plusPositiveValues: only negative source values are added.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Math.min(0f, x) turns 3 into 0 and leaves -2.5 as -2.5, so the destination can only
			// decrease or stay the same.
			dstBlock.addFloat(dstBlockAddr + i, Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
		}

	}

	/**
	 * Subtracts by adding the negated source element, since the block offers addFloat but the code
	 * uses no subtract call.
	 */
	@Override
	public void minus(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addFloat(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
		}

	}

	/**
	 * Subtracts only the positive part of each source element.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// With x = 3 this adds -3; with x = -2 the clamp gives 0, so the destination keeps its
			// value.
			dstBlock.addFloat(dstBlockAddr + i, -Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
		}

	}

	/**
	 * Subtracts only the negative part of each source element, which raises the destination by the
	 * magnitude of that part.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// With x = -2 this adds 2; with x = 3 the clamp gives 0 and nothing changes.
			dstBlock.addFloat(dstBlockAddr + i, -Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
		}

	}

	/**
	 * Overwrites the destination elements with the source elements, element by element.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// writeFloat replaces the value rather than accumulating it, unlike the plus and minus
			// variants.
			dstBlock.writeFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
		}

	}

	/**
	 * Returns true only when both vectors have the same size and every element matches bit for
	 * bit.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {

		// The size check runs before the casts and before checkIndex, so vectors of different
		// lengths return false without any block being read.
		if (source.size() != destination.size())
			return false;

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Float.floatToIntBits gives all NaNs one bit pattern, so NaN matches NaN here, while
			// 0.0f and -0.0f differ because their bits differ.
			if (Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i)) != Float
					.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Tries a single plain read of each block and position first; only when a pair fails
	 * validation does it hand the whole call to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		final ArrayFloatVector srcBlock = src.getBlock();
		final long srcPostion = src.getPosition();

		// On fallback, slowApplyAsFloat starts over with the original vectors, so it repeats the
		// size read and checkIndex and re-reads both pairs.
		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			slowApplyAsFloat(source, destination, operator);
			return;
		}

		final ArrayFloatVector dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();

		// Reaching this fallback means the source pair was already valid, but slowApplyAsFloat
		// fetches it again anyway, because the two pairs are taken in the same pass.
		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			slowApplyAsFloat(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// No element has been written before this loop, so a fallback above never leaves the
		// destination partly updated by this method.
		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}

	}

	/**
	 * Does the same work as the fast path, but uses the spinning re-read loops, so it waits until
	 * both pairs validate instead of falling back.
	 */
	protected void slowApplyAsFloat(final IVector source, final IVector destination,
			final FloatBinaryOperator operator) {

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;

		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!(ABlockVector.validateBlock(srcBlock, srcPostion))) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(srcBlock, srcPostion)));
		}

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!(ABlockVector.validateBlock(dstBlock, dstPostion))) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!(ABlockVector.validateBlock(dstBlock, dstPostion)));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Combines one element pair in place: the operator receives the destination value first and
	 * the source value second, and its result replaces the destination element.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, ArrayFloatVector srcBlock,
			int srcBlockAddr, ArrayFloatVector dstBlock, int dstBlockAddr) {
		// For example, with the operator (a, b) -> a - b, a destination value of 5 and a source
		// value of 2, the destination becomes 3; with the arguments swapped it would become -3.
		dstBlock.writeFloat(dstBlockAddr + i,
				operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), srcBlock.readFloat(srcBlockAddr + i)));
	}

}
