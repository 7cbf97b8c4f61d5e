/*
 * Element-wise operations from a source held as a block of doubles into a destination backed by a
 * plain double array: add, subtract, sign-filtered add or subtract, copy, bitwise equality and
 * caller-supplied double operators. Each supported method gets a fence from the base class, casts
 * both arguments to these concrete kinds and reads a block and position pair from the source. If
 * validateBlock rejects that pair, it re-reads both through the volatile getters until it passes,
 * then writes destination elements 0 to size-1. The fence is released in a finally block, and only
 * when acquireFence returned non-null. The int, long and float operator variants throw.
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
 * Callers must pass a source that is an IBlockVector of BufferDoubleVectorBlock and a destination
 * that is an ArrayDoubleVector; any other type fails at the casts with ClassCastException, after
 * the fence is acquired but still inside the try, so the fence is released.
 */
public class BufferDoubleToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// May return null, which is why every finally block checks before releasing.
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			int srcLen = src.size();
			// Called with the source length so the destination's range from index 0 is checked
			// before the loop writes, because the loop indexes the raw array directly.
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// A first pair from the plain getters is tried; only if validateBlock rejects it does
			// the loop re-read block and position together through the volatile getters, repeating
			// until a pair passes, so the loop spins with no limit while validation keeps failing.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Converts the long source position into the int offset inside the block; element i of
			// the source is then read at offset plus i.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Only indices below the source length change; any extra destination elements keep
				// their values, and an empty source leaves the destination untouched.
				dstArray[i] += srcBlock.readDouble(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Negative source values count as zero. Example: destination [1, 1] plus source
				// [3, -2] gives [4, 1]. A NaN source value still passes through Math.max and makes
				// that destination element NaN.
				dstArray[i] += Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Only negative source values are added. Example: destination [1, 1] with source
				// [3, -2] becomes [1, -1].
				dstArray[i] += Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Subtracts each source element from the destination element at the same index, so
				// the destination acts as the left operand.
				dstArray[i] -= srcBlock.readDouble(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Subtracts only positive source values. Example: destination [5, 5] with source
				// [3, -2] becomes [2, 5].
				dstArray[i] -= Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Subtracting the clamped negative value raises the destination. Example:
				// destination [5, 5] with source [3, -2] becomes [5, 7].
				dstArray[i] -= Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Overwrites the first srcLen destination elements; the destination is not
				// resized.
				dstArray[i] = srcBlock.readDouble(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Sizes are compared before any cast, so vectors of different lengths return false
			// even when their types do not match this binding.
			if (source.size() != destination.size()) {
				return false;
			}

			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Compares bit patterns rather than using ==, so NaN matches NaN (doubleToLongBits
				// maps every NaN to one pattern) while 0.0 and -0.0 are reported as different.
				if (Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i)) != Double.doubleToLongBits(dstArray[i])) {
					return false;
				}
			}
			// Reached when every index matched, including when both vectors are empty.
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only double operators are supported by this binding; this and the long and float variants
	 * throw without acquiring a fence.
	 */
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
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Unlike the other methods, a rejected first read does not spin here; the work is
			// handed to slowApplyAsDouble, which acquires its own fence and does the re-read loop,
			// and the return skips the loop below while the finally still releases this call's
			// fence.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Block is being changed concurrently: use the retrying path
				slowApplyAsDouble(source, destination, operator);
				return;
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same steps as applyAsDouble but always settles a valid block and position pair by re-reading
	 * through the volatile getters before applying the operator.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			double[] dstArray = dst.getUnderlying();
			for (int i = 0; i < srcLen; i++) {
				// Elements are processed in ascending index order, so an operator with side
				// effects sees them in that order.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The destination element is the operator's left argument and the source element its right.
	 * Example: with (a, b) -> a * b, destination [2, 3] and source [4, 5] become [8, 15].
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferDoubleVectorBlock srcBlock, int srcBlockAddr, double[] dstArray) {
		dstArray[i] = operator.applyAsDouble(dstArray[i], srcBlock.readDouble(srcBlockAddr + i));
	}

}
