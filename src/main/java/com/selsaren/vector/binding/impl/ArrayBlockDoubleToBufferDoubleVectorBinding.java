/*
 * Combines a source block vector whose block is an ArrayDoubleVector with a destination block
 * vector whose block is a BufferDoubleVectorBlock, one element at a time. Each operation casts
 * both arguments and asks the destination to check the range starting at 0 with the source length.
 * It then gets a block and position pair for each side that ABlockVector.validateBlock accepts,
 * turns each position into an in-block offset, and loops over the source length. The add and
 * subtract variants accumulate with addDouble, while copyFrom and the apply path overwrite with
 * writeDouble. applyAsDouble tries the pairs once and falls back to slowApplyAsDouble, while the
 * int, long and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Only double element operations are implemented; every other apply variant throws
 * UnsupportedOperationException.
 */
public class ArrayBlockDoubleToBufferDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// Only the cast to IBlockVector is checked here; if the block has the wrong type, the
		// ClassCastException comes later, when getBlock is assigned to the typed local.
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		// The check runs before any element is read or written, so if it throws, the destination
		// is left unchanged.
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The plain getBlock and getPosition pair is tried first. Only when validateBlock rejects
		// it does the loop reread both through the volatile getters, and it repeats until a pair
		// is accepted. The empty loop body has no limit or back-off, so the method blocks until
		// validateBlock accepts a pair.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Both assignments sit inside the condition, so the block and position used below are
			// exactly the pair that passed validation.
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		// The long position is reduced to an int offset within the block, and element i is then
		// read or written at offset plus i on each side.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// When the source is empty, srcLen is 0 and no element on either side is touched.
		for (int i = 0; i < srcLen; i++) {
			// addDouble accumulates into the destination instead of replacing it; a destination
			// value of 1.5 plus a source value of 2.0 leaves 3.5.
			dstBlock.addDouble(dstBlockAddr + i, srcBlock.readDouble(srcBlockAddr + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Math.max with zero drops negative inputs: a source value of -3.0 adds 0.0, while 2.0
			// adds 2.0. A NaN source still passes through as NaN.
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0.0d, srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Math.min with zero keeps only negative inputs: a source value of -3.0 adds -3.0,
			// while 2.0 adds 0.0.
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0.0d, srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Subtraction is done by adding the negated source value; a destination of 5.0 and a
			// source of 2.0 gives 3.0.
			dstBlock.addDouble(dstBlockAddr + i, -srcBlock.readDouble(srcBlockAddr + i));
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Only the positive part is subtracted. A source of 2.0 lowers the destination by 2.0,
			// while -3.0 adds -0.0 and leaves the value as it was.
			dstBlock.addDouble(dstBlockAddr + i, -Math.max(0.0d, srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Negating the negative part makes the destination grow: a source of -3.0 adds 3.0,
			// while 2.0 adds -0.0.
			dstBlock.addDouble(dstBlockAddr + i, -Math.min(0.0d, srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// writeDouble replaces the destination values in the range, and elements at or past
			// srcLen stay as they were.
			dstBlock.writeDouble(dstBlockAddr + i, srcBlock.readDouble(srcBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {

		// The lengths are compared first, so vectors of different sizes are unequal before any
		// block is fetched.
		if (source.size() != destination.size()) {
			return false;
		}

		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Comparing bit patterns rather than using == treats two NaN values as equal, because
			// doubleToLongBits collapses NaNs to a single form. It also treats 0.0 and -0.0 as
			// different.
			if (Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i)) != Double.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// No int version is offered here, so callers with these vector types must use
		// applyAsDouble.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// No long version is offered here.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Unlike the other operations, a rejected pair does not spin here. The whole call restarts
		// in slowApplyAsDouble, which is clean because nothing has been written yet.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The source pair already fetched is discarded, and the slow path fetches both sides again
		// from scratch.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// The operator gets the current destination value as its first argument and the source
			// value as its second, so (a, b) -> a - b stores destination minus source.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		// No float version is offered here.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slowly call after failed optimistic lock
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// Repeats the cast, range check and block lookup from the start, but waits on the volatile
		// getters as the other operations do instead of giving up.
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
			}
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayDoubleVector srcBlock, int srcBlockAddr,
			BufferDoubleVectorBlock dstBlock, int dstBlockAddr) {
		// The destination element is read before it is overwritten, so the operator sees the value
		// from before this step. Both the fast and slow apply paths share this helper.
		dstBlock.writeDouble(dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcBlock.readDouble(srcBlockAddr + i)));
	}

}
