/*
 * Adds, subtracts, copies, compares or combines values element by element from a long-array vector
 * into a block-backed long vector. Every supported operation takes the same path. It casts both
 * arguments and bounds-checks the destination for the source length. It then reads the
 * destination's block and position, and spins on the volatile getters until validateBlock accepts
 * the pair. Source element i then pairs with slot getBlockPosition(position) + i of that block.
 * The plus and minus variants accumulate through addLong, while copyFrom and the operator paths
 * overwrite through writeLong.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no state of its own, so one instance can serve any number of calls; each method works only
 * on the two vectors it is given.
 */
public class ArrayLongToBufferLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// Both casts throw ClassCastException unless the source is an ArrayLongVector and the
		// destination is block-backed over BufferLongVectorBlock.
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		// The range check runs before any block access, so a destination shorter than the source
		// fails here and nothing is written.
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		// A first read through the plain getters; the volatile getters are only used when this
		// pair is rejected.
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		// Converts the vector's long position into the int offset inside the block where this
		// vector's element 0 lives.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// With an empty source the loop does not run and the destination is left untouched.
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negative source values add zero, so a source of [3, -2] adds 3 and 0 to the two
			// destination slots.
			dstBlock.addLong(dstBlockAddr + i, Math.max(0L, srcArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Only negative values pass through: a source of [3, -2] adds 0 and -2.
			dstBlock.addLong(dstBlockAddr + i, Math.min(0L, srcArray[i]));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Subtraction is done as adding the negated value, so destination 10 with source 4
			// becomes 10 + (-4) = 6; negating Long.MIN_VALUE yields Long.MIN_VALUE under Java's
			// two's-complement rules.
			dstBlock.addLong(dstBlockAddr + i, -srcArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// A source of [5, -3] subtracts 5 and 0, so only positive values lower the
			// destination.
			dstBlock.addLong(dstBlockAddr + i, -Math.max(0L, srcArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negating the clamped value turns a source of -3 into +3 and a source of 5 into 0, so
			// subtracting negatives raises the destination.
			dstBlock.addLong(dstBlockAddr + i, -Math.min(0L, srcArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// writeLong overwrites the slot, unlike the addLong accumulation used by the plus and
			// minus methods.
			dstBlock.writeLong(dstBlockAddr + i, srcArray[i]);
		}
	}


	@Override
	public boolean equals(IVector source, IVector destination) {

		// Unequal sizes return false before any cast, so this check is the only place a
		// wrong-sized pair is rejected without reaching checkIndex.
		if (source.size() != destination.size()) {
			return false;
		}

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final long[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// Returns false at the first slot that differs; two empty vectors compare equal.
		for (int i = 0; i < srcLen; i++) {
			if (srcArray[i] != dstBlock.readLong(dstBlockAddr + i)) {
				return false;
			}
		}

		return true;

	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Only the long operator is supported for this pair of vector types; the int, double and
		// float variants throw.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector src, IVector dst, LongBinaryOperator operator) {
		ArrayLongVector src2 = (ArrayLongVector) src;
		IBlockVector<BufferLongVectorBlock> dst2 = (IBlockVector<BufferLongVectorBlock>) dst;

		final int srcLen = src2.size();
		dst2.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst2.getBlock();
		long dstPostion = dst2.getPosition();

		// Block and position are out of sync: fall back to the path that waits for a consistent pair
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// Hands over the original arguments, so the slow path redoes the casts and the range
			// check before it spins for a valid block.
			slowApplyAsLong(src, dst, operator);
			return;
		}
		
		final long[] srcArray = src2.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Each element is read, combined and written back through the same block, one slot at
			// a time.
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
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
	 * Repeats the fast path but waits on the volatile getters for an accepted block and position
	 * instead of bailing out.
	 */
	protected void slowApplyAsLong(IVector src, IVector dst, LongBinaryOperator operator) {
		ArrayLongVector src2 = (ArrayLongVector) src;
		IBlockVector<BufferLongVectorBlock> dst2 = (IBlockVector<BufferLongVectorBlock>) dst;

		final int srcLen = src2.size();
		dst2.checkIndex(0, srcLen);

		BufferLongVectorBlock dstBlock = dst2.getBlock();
		long dstPostion = dst2.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst2.getBlockVolatile(), dstPostion = dst2.getPositionVolatile()));
		}

		final long[] srcArray = src2.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	protected static void applyOperation(int i, LongBinaryOperator operator, final long[] srcArray, BufferLongVectorBlock dstBlock, final int dstBlockAddr) {
		// The operator receives the current destination value first and the source value second,
		// and its result replaces the destination slot; with (a, b) -> a * b, destination 4 and
		// source 3 become 12.
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcArray[i]));
	}
}
