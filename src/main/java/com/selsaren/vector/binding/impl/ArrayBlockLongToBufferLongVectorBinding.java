/*
 * Element-wise long arithmetic runs here from a block vector with ArrayLongVector blocks (the
 * source) into a block vector with BufferLongVectorBlock blocks (the destination). Every operation
 * casts both arguments and checks the destination against the source length. It then takes a block
 * and position pair for each side, re-reading through the volatile getters until validateBlock
 * accepts the pair. Next it turns each position into an offset inside its block and loops over the
 * source length. The plus and minus variants accumulate with addLong, while copyFrom and
 * applyAsLong overwrite with writeLong. The int, double and float apply variants throw
 * UnsupportedOperationException.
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
 * Declares no fields of its own, so each call works only on the two vectors passed in and the
 * blocks it reads from them.
 */
public class ArrayBlockLongToBufferLongVectorBinding extends AVectorBinding {


	@Override
	public void plus(IVector source, IVector destination) {
		// Unchecked casts: an argument that is not an IBlockVector fails here, but a wrong block
		// type only fails with ClassCastException when getBlock's result is assigned to the
		// concrete block variable below.
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		int srcLen = src.size();
		// The destination is checked for the range starting at 0 with the source's length before
		// any element is touched. A longer destination is allowed, and its elements past srcLen
		// are left as they were.
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The plain reads are used when validateBlock accepts them. Otherwise block and position
		// are re-read through the volatile getters in a busy loop with no bound or backoff until
		// validateBlock accepts the pair.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The destination pair is settled separately after the source pair, and no lock spans
		// both, so each pair is only checked on its own.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		// Vector element i sits at offset + i inside its block. For example, with source offset 4
		// and destination offset 10, element 2 is read from source slot 6 and added into
		// destination slot 12.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// With srcLen 0 the loop body never runs and the destination is unchanged.
		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addLong(dstBlockAddr + i,
					srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Only non-negative source values contribute: a source value of -5 adds 0, and 7 adds
			// 7.
			dstBlock.addLong(dstBlockAddr + i,
					Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Only non-positive source values contribute: 7 adds 0, and -5 adds -5.
			dstBlock.addLong(dstBlockAddr + i,
					Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}
	
	@Override
	public void minus(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Subtraction is done by adding the negated value. Negating Long.MIN_VALUE yields
			// Long.MIN_VALUE again under two's-complement long arithmetic.
			dstBlock.addLong(dstBlockAddr + i,
					-srcBlock.readLong(srcBlockAddr + i));
		}
	}
	
	
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Positive source values are subtracted and the rest ignored: 7 adds -7, and -5 adds
			// 0.
			dstBlock.addLong(dstBlockAddr + i,
					-Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Negative source values are subtracted, so the destination grows: -5 adds 5, and 7
			// adds 0.
			dstBlock.addLong(dstBlockAddr + i,
					-Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst=
				(IBlockVector<BufferLongVectorBlock>) destination; 

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		
		for (int i = 0; i < srcLen; ++i) {
			// writeLong replaces the destination value instead of accumulating into it, so the
			// first srcLen destination elements end up equal to the source.
			dstBlock.writeLong(dstBlockAddr + i,
					srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Vectors of different length are unequal without any cast or block read, so the later
		// checkIndex only ever sees matching lengths.
		if (source.size() != destination.size()) {
			return false;
		}

		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		
		// Elements are compared pairwise as longs, and the method returns false at the first
		// mismatch. An empty pair of vectors reaches the final return and counts as equal.
		for (int i = 0; i < srcLen; ++i) {
			long srcValue = srcBlock.readLong(srcBlockAddr + i);
			long dstValue = dstBlock.readLong(dstBlockAddr + i);

			if (srcValue != dstValue) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// The int, double and float variants refuse work for this long-to-long pairing instead of
		// converting values.
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Unlike the other operations, a failed first validation does not spin here. The whole
		// call is handed to slowApplyAsLong, which repeats the casts, the destination check and
		// both block reads from the start.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// Even when the source pair was accepted, the slow path re-reads it, so the two pairs used
		// come from the same slow-path pass.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}
		
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// Both this fast loop and the slow path go through applyOperation, so they compute the
		// same result for each element.
		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	/**
	 * Slow path: spins until both block and position are consistent, then applies the operator.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

		// Same preparation as the other operations, except that this path always waits on
		// validateBlock instead of bailing out.
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(
					srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(
					dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}

		// Offsets are computed only after both pairs are accepted, so they match the blocks that
		// the loop below writes to.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * The destination value is the operator's left operand and the source value the right one, and
	 * the result overwrites the destination slot. For example, with (a, b) -> a - b, a destination
	 * value of 10 and a source value of 3, slot dstBlockAddr + i becomes 7; swapping operands
	 * would give -7.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, 
			ArrayLongVector srcBlock, int srcBlockAddr, BufferLongVectorBlock dstBlock, int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr+ i,
				operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i),
						srcBlock.readLong(srcBlockAddr + i)));
	}


}
