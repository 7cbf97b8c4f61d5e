/*
 * Element-wise arithmetic and comparison between floats read from a block of a buffer-backed
 * source vector and a float array destination, all done in float precision. Each working method
 * acquires a fence, casts both vectors and checks the destination against the source size. It then
 * resolves a valid block and position, derives an int block address and loops over the source
 * elements, releasing a non-null fence in a finally block. equals checks sizes before casting and
 * then compares bit patterns. applyAsFloat tries the block once and falls back to
 * slowApplyAsFloat, while applyAsInt, applyAsLong and applyAsDouble throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between a float array vector and a block of a float buffer vector.
 * 
 */
public class BufferFloatToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float to the destination float; the compound assignment stays in float
	 * precision, so 16777216f plus 1f remains 16777216f.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// Released in the finally block only when non-null, so a failing cast, size check or read
		// still releases the fence.
		Object fence = acquireFence();
		try {
			// A source that is not an IBlockVector or a destination that is not an
			// ArrayFloatVector fails here with ClassCastException before any element changes.
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

			// Compute common size
			int srcLen = src.size();
			// Runs before any write; the loop uses only the source size, so destination elements
			// from index srcLen on keep their values.
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Retries with the volatile getters until block and position validate together;
				// with no retry limit the loop spins while the pair stays invalid.
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Source element i lives at srcBlockAddr + i in the block.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			float[] dstArray  = dst.getUnderlying();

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
	 * Math.max(0, f) is float max here, so no cast is needed; destination 1.0f with source -2.5f
	 * stays 1.0f, with 3.0f it becomes 4.0f, and a NaN source gives NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] += Math.max(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only negative parts: destination 1.0f with source -2.5f becomes -1.5f, with source 3.0f
	 * it stays 1.0f.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] += Math.min(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Subtracts each source float in float precision, so 5.0f minus 1.5f gives 3.5f.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray  = dst.getUnderlying();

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
	 * Subtracts only positive parts: 5.0f with source 2.0f becomes 3.0f, with source -2.0f it
	 * stays 5.0f.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] -= Math.max(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0, f) raises the destination by the magnitude of negative sources: 5.0f
	 * with -2.0f becomes 7.0f, with 3.0f it stays 5.0f.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				dstArray[i] -= Math.min(0, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Copies the first srcLen source floats unchanged; later destination elements are left as they
	 * were.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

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

	/**
	 * Compares bit patterns via Float.floatToIntBits, which maps every NaN to one value, so two
	 * NaNs compare equal while 0.0f and -0.0f compare unequal; two empty vectors compare equal.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		
		Object fence = acquireFence();
		try {
			// Compute common size
			if(source.size() != destination.size()) return false;
				
			// Unequal sizes have already returned false, so these casts run only for vectors of
			// the same size.
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;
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
			float[] dstArray = dst.getUnderlying();

			// Pass each element
			for (int i = 0; i < srcLen; i++) {
				// The first differing element returns false at once; the finally block still
				// releases the fence.
				if(!(Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i))==Float.floatToIntBits(dstArray[i]))) return false;
				
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

		// Reached only when all srcLen element pairs matched bit for bit.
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
	 * Stores operator(destinationValue, sourceValue) into each destination element, so a max
	 * operator with destination 1.0f and source 2.0f stores 2.0f.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

			// Compute common size
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Compute the block position
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Validate block
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The slow path redoes the casts, size check and block lookup under its own fence;
				// this return still runs the finally block, releasing this fence afterwards.
				this.slowApplyAsFloat(source, destination, operator);
				return;
			}
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Fence destination
			float[] dstArray = dst.getUnderlying();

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
	 * Same pass as applyAsFloat, but an invalid block is retried on the volatile getters until it
	 * validates instead of being handed off.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			ArrayFloatVector dst = (ArrayFloatVector) destination;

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
			float[] dstArray = dst.getUnderlying();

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
	 * This overload is chosen for a FloatBinaryOperator; the destination value is the left
	 * operand, so a subtracting operator with destination 5.0f and source 2.0f stores 3.0f.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, BufferFloatVectorBlock srcBlock, int srcBlockAddr, float[] dstArray) {
		dstArray[i] = operator.applyAsFloat(dstArray[i], srcBlock.readFloat(srcBlockAddr + i));
	}
	
}
