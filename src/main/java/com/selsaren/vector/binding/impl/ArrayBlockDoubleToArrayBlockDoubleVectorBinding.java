/*
 * Runs element-wise operations from a source block vector into a destination block vector, both
 * backed by ArrayDoubleVector blocks. Every method follows the same path: cast both vectors, take
 * the element count from the source, let the destination check that range, obtain a (block,
 * position) pair for each vector that ABlockVector.validateBlock accepts, turn each position into
 * an int offset inside its block, then loop over the elements. The arithmetic methods add into the
 * destination, copyFrom overwrites it, and equals compares bit patterns. applyAsDouble tries once
 * without retrying and hands over to slowApplyAsDouble when a pair is rejected; the int, long and
 * float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** vector to vector binder  */
public class ArrayBlockDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the matching destination element. Example: source {1, -2} and
	 * destination {5, 5} give {6, 3}. Destination elements past the source length are left
	 * untouched.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		// The element count comes from the source alone and is cast to int because block offsets
		// and the loop index are ints.
		int srcLen = (int) src.size();

		// The destination is asked to check the range that starts at 0 and spans srcLen elements
		// before any block is read or written.
		dst.checkIndex(0, srcLen);

		// The cheap plain reads come first; the volatile reads are used only when validateBlock
		// rejects the pair.
		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Both fields are read again as a pair on each pass, because a block taken from one
			// read and a position from another may not belong together. There is no bound on the
			// retries.
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		// The destination pair is resolved on its own, with the same retry as the source.
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		// getBlockPosition turns each vector's long position into the int offset inside its block
		// where the vector's first element is stored.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// Element i of the source, at srcBlockAddr + i, pairs with the destination element at
		// dstBlockAddr + i.
		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addDouble(dstBlockAddr + i,srcBlock.readDouble(srcBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each source element. Example: source {3, -2} adds 3 and then
	 * 0.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// The int 0 is widened to 0.0. Math.max returns NaN when its input is NaN, so NaN
			// still reaches the destination.
			dstBlock.addDouble(dstBlockAddr + i,	Math.max(0,srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each source element. Example: source {3, -2} adds 0 and then
	 * -2.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addDouble(dstBlockAddr + i,	Math.min(0,srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts each source element by adding its negation.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addDouble(dstBlockAddr + i,	-srcBlock.readDouble(srcBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part. Example: source {3, -2} subtracts 3 and then 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addDouble(dstBlockAddr + i,	-Math.max(0,srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative part by adding -min(0, x). Example: source {3, -2} adds 0 and
	 * then 2.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addDouble(dstBlockAddr + i,	-Math.min(0,srcBlock.readDouble(srcBlockAddr + i)));
		}
	}

	/**
	 * Uses writeDouble instead of addDouble, so the destination values are replaced, not added to.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			dstBlock.writeDouble(dstBlockAddr + i,srcBlock.readDouble(srcBlockAddr + i));
		}
	}
	
	/**
	 * Sizes are compared first. This returns false before the casts run and before any block is
	 * resolved.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		if (source.size() != destination.size()) {
			return false;
		}
		
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// doubleToLongBits compares bit patterns, so 0.0 and -0.0 count as different, while
			// any two NaNs count as equal because that method maps every NaN to one canonical
			// value.
			if (Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i)) != Double
					.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only double operators are supported, because both blocks store doubles. The int, long and
	 * float variants always throw.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Sets each destination element to operator(destination value, source value). Unlike the other
	 * methods, a rejected pair is not retried here; the call is restarted in slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// No element has been written yet, so starting over in the slow path does not apply
			// the operator twice.
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// The source pair already read here is discarded, because the slow path resolves both
			// vectors again from the start.
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/** Slow path to ensure correct visibility in case of modification concurrent to the operation. */
	protected void slowApplyAsDouble(IVector source,
			IVector destination,
			DoubleBinaryOperator operator) {
		// Repeats the size read and the range check, then resolves both pairs with the volatile
		// retry loops used by the other methods.
		IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>)source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>)destination;

		int srcLen = (int) src.size();

		dst.checkIndex(0, srcLen);

		ArrayDoubleVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock,srcPostion));
		}

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock,dstPostion));
		}

		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Shared by the fast and slow paths. The destination element is the left operand. Example:
	 * with (a, b) -> a * b, a destination value of 2 and a source value of 3 store 6.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator,
			ArrayDoubleVector srcBlock, int srcBlockAddr,
			ArrayDoubleVector dstBlock, int dstBlockAddr) {
		dstBlock.writeDouble(dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcBlock.readDouble(srcBlockAddr + i)));
	}
}
