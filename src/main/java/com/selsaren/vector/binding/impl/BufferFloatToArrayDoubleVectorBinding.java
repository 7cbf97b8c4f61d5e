/*
 * Element-wise arithmetic that reads floats from a block of a buffer-backed source vector and
 * updates a double array destination in place, reading the source only. Each working method
 * acquires a fence, casts both vectors and checks the destination against the source size. It then
 * resolves a valid block and position, turns the position into an int block address and loops over
 * the source elements. A non-null fence is released in a finally block. applyAsDouble tries the
 * block once and hands off to slowApplyAsDouble when it does not validate, while applyAsInt,
 * applyAsLong and applyAsFloat throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between a double array vector and a block of a float buffer vector.
 * 
 */
public class BufferFloatToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float to the matching destination double; the float widens to double
	 * exactly, so 0.1f added to 1.0 gives slightly more than 1.1 rather than the double nearest
	 * 1.1.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is held for the whole operation and released in the finally block only when
		// non-null, so a failing cast, size check or read still releases it.
		Object fence = acquireFence();
		try {
			// A source that is not an IBlockVector or a destination that is not an
			// ArrayDoubleVector fails here with ClassCastException before any element is written.
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			// The check runs before any write, so anything it rejects leaves the destination
			// unchanged; only the source size drives the loop, so destination elements from index
			// srcLen on are never touched.
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			// The first read uses the plain getters; the volatile getters are used only when this
			// pair fails validation.
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Re-reads block and position together until validateBlock accepts the pair; there
				// is no retry limit, so this spins for as long as the pair stays invalid.
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Element i of the source is read at srcBlockAddr + i within the block.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] += srcBlock.readFloat(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only positive parts: Math.max(0, f) promotes 0 to float, so with destination 1.0 a
	 * source of -2.5f leaves 1.0 and a source of 3.0f gives 4.0; a NaN source still yields NaN
	 * because Math.max propagates NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] += (double) Math.max(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only negative parts through Math.min(0, f): with destination 1.0 a source of -2.5f
	 * gives -1.5 and a source of 3.0f leaves 1.0.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] += (double) Math.min(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Subtracts each widened source float, so destination 5.0 with source 1.5f becomes 3.5.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] -= srcBlock.readFloat(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive parts: destination 5.0 with source 2.0f becomes 3.0, with source
	 * -2.0f it stays 5.0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] -= (double) Math.max(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0, f) raises the destination by the magnitude of negative sources: 5.0
	 * with -2.0f becomes 7.0, with 3.0f it stays 5.0.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] -= (double) Math.min(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements; the widening is exact, so each stored
	 * double equals its source float.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] = srcBlock.readFloat(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Never reports the vectors as equal
		return false;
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
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Stores operator(destinationValue, sourceValue) into each destination element, so a multiply
	 * operator with destination 2.0 and source 1.5f stores 3.0.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// An invalid first read sends the whole call to slowApplyAsDouble, which starts
				// over from the casts and size check and acquires its own fence; this return still
				// runs the finally block below, so this fence is released after the slow path
				// finishes.
				this.slowApplyAsDouble(source, destination, operator);
				return;
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Same pass as applyAsDouble, except that an invalid block is not handed off but retried on
	 * the volatile getters until it validates.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			double[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	/**
	 * The left operand is the current destination element and the right is the widened source
	 * float, so a subtracting operator computes destination minus source before the result
	 * replaces the element.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferFloatVectorBlock srcBlock, int srcBlockAddr, double[] dstArray) {
		dstArray[i] = operator.applyAsDouble(dstArray[i], srcBlock.readFloat(srcBlockAddr + i));
	}
}
