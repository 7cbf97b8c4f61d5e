/*
 * Combines integer elements of a source block vector whose block is an ArrayIntegerVector into a
 * destination block vector whose block is a BufferIntegerVectorBlock. It can add, subtract, keep
 * only the positive or negative parts, copy, compare, or apply an IntBinaryOperator. Each element
 * method follows the same path: cast both vectors, have the destination check the range from 0 for
 * the source's size, and settle a (block, position) pair for the source and then for the
 * destination. It then turns each position into an int offset with ABlockVector.getBlockPosition
 * and walks the elements pairwise. The long, double and float apply variants throw instead of
 * working.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between source implementing {@link IBlockVector} &
 * {@link ArrayIntegerVector}, destination {@link IBlockVector} &
 * {@link BufferIntegerVectorBlock}.
 */
public class ArrayBlockIntegerToBufferIntegerVectorBinding extends AVectorBinding {
	/**
	 * Adds each source element to the destination element at the same index. For a source of [2,
	 * -5] and a destination of [10, 10], the destination becomes [12, 5].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// These casts are unchecked. A vector that is not an IBlockVector fails here with
		// ClassCastException. A block of the wrong class fails only at the typed getBlock
		// assignments below, because generic arguments are erased.
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		// The source size alone sets how many elements are processed, so destination elements past
		// srcLen are left untouched. With a size of 0 the loop is skipped, but the blocks are
		// still read and validated.
		int srcLen = src.size();
		// The destination range check runs before any block is read, so a failure here leaves the
		// destination unchanged.
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The plain getters are tried first. Only when validateBlock rejects that pair are the
		// block and position re-read together through the volatile getters, in the same attempt,
		// until a pair passes. The retry has no bound, so this thread keeps spinning for as long
		// as the check fails.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		// The destination pair is settled the same way, but only after the source pair has been
		// settled.
		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		// Positions are long but element offsets are int. Element i of a vector sits at its offset
		// plus i inside its block.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Each step reads one source int and adds it into the destination in place through
			// addInt, so the old destination value stays part of the sum.
			dstBlock.addInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each source element. A source of 5 adds 5, while -3 becomes
	 * Math.max(0, -3) = 0 and leaves the destination element as it was.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each source element. A source of -4 is added as -4, while 7
	 * becomes Math.min(0, 7) = 0, so nothing is added for it.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts each source element by adding its negation. For destination 10 and source 3, the
	 * result is 10 + (-3) = 7. By Java's int rules, negating Integer.MIN_VALUE gives
	 * Integer.MIN_VALUE itself, and that is the value added.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part. A source of 6 adds -Math.max(0, 6) = -6, while a source of
	 * -2 adds 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative part, which raises the destination. A source of -4 adds
	 * -Math.min(0, -4) = 4, while a source of 9 adds 0.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values through writeInt, so
	 * their earlier contents are lost. Later destination elements stay as they were.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.writeInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Sizes are compared before any cast, so vectors of different sizes return false without a
		// range check or block read.
		if(source.size() != destination.size()) {
			return false;
		}
		
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Elements are compared at matching indexes, and the method returns at the first
			// difference. For [1, 2, 3] against [1, 9, 3], the loop stops at i = 1.
			if (srcBlock.readInt(srcBlockAddr + i) != dstBlock.readInt(dstBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}	

	/**
	 * Applies the operator to each pair, with the destination value as the first argument and the
	 * source value as the second. The result is stored in the destination.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Unlike the other methods, a pair rejected on the plain read is not retried here. The
		// whole call is handed to slowApplyAsInt, which repeats the size read, the range check and
		// both block reads with the volatile retry loop. If only the destination pair fails, a
		// source pair that already passed is read again there.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsInt(source, destination, operator);
			return;
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsInt(source, destination, operator);
			return;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Only int operators are supported for this pair of block types. The long, double and float
	 * variants always throw UnsupportedOperationException naming this class.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsInt that starts the work over from scratch. It spins on volatile reads
	 * for each side until validateBlock accepts the pair, then applies the operator to every
	 * element.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {
				// Spin until we can read the block fully.
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Apply an operation to the current raw we read
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator,
			ArrayIntegerVector srcBlock, int srcBlockAddr, BufferIntegerVectorBlock dstBlock,
			int dstBlockAddr) {
		// The destination value is read first and passed as the left operand. With operator (a, b)
		// -> a - b, destination 10 and source 3 store 7. The method keeps no state of its own, so
		// applyAsInt and slowApplyAsInt share it for every element.
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i),
				srcBlock.readInt(srcBlockAddr + i)));
	}
}
