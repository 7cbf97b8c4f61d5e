/*
 * Adds, subtracts or copies the elements of a block-backed int vector into a block-backed long
 * vector, widening each int to long. Each operation checks that the destination can hold
 * source-size elements from index 0. It then fetches each vector's block and position, re-reading
 * them with volatile reads until the pair passes validateBlock. Next it turns both positions into
 * in-block offsets and walks the elements by index. applyAsLong tries a single plain read first
 * and hands off to slowApplyAsLong, which spins, when that read does not validate. Both paths
 * share applyOperation for the per-element work.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Keeps no fields of its own, so each call works only on the two vectors passed in and on the
 * operator, if one is given.
 */
public class ArrayBlockIntegerToBufferLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// The generic casts are unchecked. A non-block vector fails here with ClassCastException.
		// A block of the wrong element type fails only when getBlock's result is assigned to the
		// typed local below.
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		// The loop length comes from the source alone. A longer destination keeps its entries past
		// srcLen untouched.
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		// The block and the position are read separately, so another thread may change one between
		// the two reads. The cheap non-volatile pair is tried first, and the volatile loop runs
		// only if that pair is rejected.
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Both assignments sit inside the condition, so every pass re-reads the block and the
			// position together. The loop has no exit other than validation and busy-spins until
			// the pair is accepted.
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		// getBlockPosition reduces the vector's long position to an int offset inside its block.
		// Element i then lives at offset plus i in both blocks.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// The int is widened before addLong, so the destination accumulates in 64 bits. For
			// example, destination 5 plus source -3 gives 2.
			dstBlock.addLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr+i));
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		// The destination goes through the same fetch-and-validate step as the source,
		// independently of it.
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Math.max(0, v) turns negative sources into 0. A source of -4 adds nothing, while 7
			// adds 7.
			dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
		}

	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Math.min(0, v) drops positive sources. A source of 7 adds 0, while -4 adds -4.
			dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negation happens on the int before widening. For Integer.MIN_VALUE it stays
			// -2147483648, and that value is added.
			dstBlock.addLong(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr+i));
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Only positive sources are subtracted. A source of 9 adds -9, while -9 becomes max 0
			// and adds 0.
			dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Only negative sources take effect, and negating them makes the addition positive. A
			// source of -6 adds 6. Integer.MIN_VALUE negates to itself, as in minus.
			dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// writeLong overwrites the destination instead of accumulating. The previous value is
			// lost, and the result is the widened int, so -1 becomes -1L.
			dstBlock.writeLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr+i));
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Int, double and float operators are rejected for this pairing. Only applyAsLong does any
		// work.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// On a rejected source pair the fast path gives up at once. slowApplyAsLong starts
			// over, re-reading the size, re-running checkIndex and re-fetching both vectors.
			slowApplyAsLong(source, destination, operator);
			return;
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// A rejected destination pair also restarts from the beginning, so the source block is
			// fetched again too.
			slowApplyAsLong(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Each element goes through applyOperation with the current destination value as the
			// left operand. The operator's result replaces that value.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Repeats the fast path of applyAsLong, except that an invalid block/position pair leads to
	 * spinning on volatile reads instead of returning. It therefore only returns after the
	 * operator has been applied to every element.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
		final int srcLen = src.size();
		// Make sure to verify the boundaries
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
				// Constantly retry
			}
		}
		BufferLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// Constantly retry
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Reads the long at dstBlockAddr plus i and the int at srcBlockAddr plus i, widening the int.
	 * It calls operator.applyAsLong(destination, source) and writes the result back to the same
	 * destination slot. With (a, b) -> a * b, destination 3 and source 4, the slot becomes 12.
	 * Being static, it serves both the fast and slow paths.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector srcBlock, int srcBlockAddr, BufferLongVectorBlock dstBlock,
			int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr+i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr+i), srcBlock.readInt(srcBlockAddr+i)));
	}

}
