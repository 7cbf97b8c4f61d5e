/*
 * Implements the element-wise operations of AVectorBinding for an int-array source and a
 * destination held in a BufferIntegerVectorBlock, and changes the destination in place. Each
 * operation casts the vectors and calls checkIndex on the destination with 0 and the source size.
 * It then reads the destination's block and position; if ABlockVector.validateBlock rejects that
 * pair, it busy-waits, re-reading both through the volatile getters until a pair validates. The
 * start from getBlockPosition is offset by the element index for each addInt, writeInt or readInt
 * call. applyAsInt does not wait itself and hands a failed validation to slowApplyAsInt.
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
 * Class to implement operator calls for BufferVector as destination and
 * ArrayVector as source.
 */
public class ArrayIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		// This generic cast is unchecked, so a vector holding another block type is only caught
		// when getBlock's result is assigned to a BufferIntegerVectorBlock below.
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		// This is checked before the block is even read, so if it throws, nothing is written.
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		// The plain getters are tried first. If validateBlock rejects the pair, the loop below
		// re-reads both through the volatile getters, assigning them inside its condition, so the
		// block and position used afterwards are always the pair that validated last, never a mix.
		// It spins with no pause and no limit until that happens.
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		// Only the destination side is validated; the source array is used directly.
		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// getBlockPosition turns the long position into an int start inside dstBlock, and source
		// element i maps to the slot at start + i, so srcLen consecutive slots are touched.
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negative sources pass 0, e.g. Math.max(0, -4) = 0, so those slots are added nothing.
			dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Only negative sources pass through: -4 is added as -4, and any non-negative source
			// is added as 0.
			dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcArray[i]));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Subtraction is done by adding the negated value. For Integer.MIN_VALUE the negation
			// wraps to itself, and in int arithmetic adding it gives the same result as
			// subtracting it.
			dstBlock.addInt(dstBlockAddr + i, -srcArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negating Math.min(0, s) passes the magnitude of a negative source, so -4 is passed
			// as 4; for Integer.MIN_VALUE the negation wraps back to Integer.MIN_VALUE.
			dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// writeInt is used here instead of addInt, so whatever the slots held before does not
			// affect the result.
			dstBlock.writeInt(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Sizes are compared before any cast or block access, and unequal lengths return false at
		// once.
		if (source.size() != destination.size()) {
			return false;
		}

		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Reads the destination slot at start + i and returns at the first mismatch.
			if (srcArray[i] != dstBlock.readInt(dstBlockAddr + i)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// This method does not wait on a rejected block and position. slowApplyAsInt starts
			// over, re-reading both and spinning if needed. The return keeps the fast loop from
			// running on the rejected pair.
			slowApplyAsInt(source, destination, operator);
			return;
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Each slot becomes operator(current slot value, source value): with Integer::sum, a
			// slot of 10 and a source of 3 give 13.
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
	 *
	 * @param source
	 *            The source vector
	 * @param destination
	 *            The destination vector
	 * @param operator
	 *            The {@link IntBinaryOperator} to be applied
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Repeats the cast, the index check and the block read from scratch, and only then takes
		// the spinning path. Once it has a valid block and position, it applies the same
		// per-element update as applyAsInt.
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferIntegerVectorBlock dstBlock = dst.getBlock();
		// These are fresh reads. If the pair has become valid since applyAsInt checked it, the
		// spin loop below is skipped.
		long dstPostion = dst.getPosition();

		// slow check
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// spin lock !
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
				// nothing
			}
		}

		int[] srcArray = src.getUnderlying();

		// fast loop
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Method create to be called in the for loop in the applyAsInt method
	 * @param i index
	 * @param operator the operation
	 * @param srcArray the source array
	 * @param dstBlock the destination block
	 * @param dstBlockAddr the destination block's address
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, int[] srcArray, BufferIntegerVectorBlock dstBlock, int dstBlockAddr) {
		// The slot is read, combined with the slot as the left operand, and written back; the read
		// and the write are separate calls on dstBlock.
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), srcArray[i]));
	}

}
