/*
 * Applies element-wise arithmetic, copy, comparison and float operator updates from a vector
 * backed by a plain float array into a vector whose data sits in a buffer block at a stored
 * position. Each operation casts both arguments, checks the destination range for the source
 * length, and obtains a block and position pair that ABlockVector.validateBlock accepts. It then
 * turns that position into an offset inside the block and walks the source array, reading or
 * writing the destination at offset + i. The int, long and double operator variants throw;
 * applyAsFloat either runs inline or hands off to slowApplyAsFloat.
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
 * Binding from an {@link ArrayFloatVector} to a vector backed by a {@link BufferFloatVectorBlock}
 * 
 */
public class ArrayFloatToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element into the destination element at the same index through addFloat, so
	 * existing destination values are accumulated, not replaced; for example, destination [1, 1]
	 * plus source [2, 3] gives [3, 4].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		// The destination range starting at 0 and spanning the source length is checked before any
		// block access, because the loop below is driven only by the source length.
		dst.checkIndex(0, srcLen);

		// The cheaper plain reads are tried first. Only if that pair fails validation does the
		// loop re-read the volatile accessors, which can see a block and position published by
		// another thread, and it spins until validateBlock accepts a pair read together.
		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		// The long position is reduced to an int offset inside the block, and source element i
		// maps to block slot offset + i.
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Adds only the positive part of each source element: for source [-2, 3], the amounts added
	 * are 0 and 3. Math.max returns NaN for a NaN element, so NaN still reaches the destination.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, Math.max(0F, srcArray[i]));
		}
	}

	/**
	 * Adds only the negative part of each source element: for source [-2, 3], the amounts added
	 * are -2 and 0, since Math.min(0F, 3) is 0.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, Math.min(0F, srcArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated source element, so destination [5] minus source [2] becomes
	 * 5 + (-2) = 3.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, -srcArray[i]);
		}
	}

	/**
	 * Subtracts only the positive part: for source [-2, 3], the amounts added are -0 and -3, so
	 * negative source values leave the destination unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, -Math.max(0F, srcArray[i]));
		}
	}

	/**
	 * Subtracts only the negative part, which raises the destination: a source value of -2 gives
	 * -Math.min(0F, -2) = 2, which is added, while 3 gives -0.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, -Math.min(0F, srcArray[i]));
		}
	}

	/**
	 * Overwrites destination slots with writeFloat instead of accumulating, so earlier destination
	 * contents in the checked range are ignored.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.writeFloat(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Compares element by element using bit patterns, not the == operator, after first rejecting
	 * vectors of different sizes.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		// Because the sizes must match here, the checkIndex call below covers exactly the whole
		// destination.
		if (source.size() != destination.size()) {
			return false;
		}
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		// floatToIntBits folds every NaN into one bit pattern, so NaN matches NaN, but 0F and -0F
		// have different patterns and are reported as unequal even though 0F == -0F is true. The
		// method returns at the first mismatch.
		for (int i = 0; i < srcLen; i++) {
			// consider NaN equals
			if (Float.floatToIntBits(srcArray[i]) != Float.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only float operators are supported for this pair of vector types; this method and the long
	 * and double variants throw UnsupportedOperationException without touching either vector.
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Combines each destination element with the matching source element through the operator and
	 * writes the result back in place.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		// Unlike the other operations, this one does not spin inline. It delegates the whole
		// operation to slowApplyAsFloat, which repeats the casts and the range check before its
		// own retry loop, then returns so no element is processed twice.
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			slowApplyAsFloat(source, destination, operator);
			return;
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * slow path, used when the destination block is not valid yet
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

		// The range is checked again because this protected method re-reads everything from the
		// arguments and does not rely on any state from applyAsFloat.
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferFloatVectorBlock dstBlock = dst.getBlock();
		long dstPosition = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			// slow initial path
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
				// Nop
			}
		}

		final float[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Reads the destination value as the left operand and the source value as the right operand.
	 * For example, with the operator (a, b) -> a - b, destination 5 and source 2, it writes 3.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, final float[] srcArray, BufferFloatVectorBlock dstBlock,
			int dstBlockAddr) {
		dstBlock.writeFloat(dstBlockAddr + i, operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), srcArray[i]));
	}
}
