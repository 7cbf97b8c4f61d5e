/*
 * Adds, subtracts, copies or combines the elements of a float array vector into a block-based
 * double vector, writing through a BufferDoubleVectorBlock at an offset inside that block. Each
 * method reads the destination's block and position as a pair and checks them with
 * ABlockVector.validateBlock; if the plain getters give a pair that fails, it rereads both through
 * the volatile getters until a pair passes. The int offset from getBlockPosition is the base for
 * element i. Accumulating methods call addDouble, subtraction adds a negated value, and copyFrom
 * and the operator form use writeDouble. Only applyAsDouble among the operator forms runs.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToBufferDoubleVectorBinding extends AVectorBinding {

  @SuppressWarnings("unchecked")
	@Override
	public void plus(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		// The cast goes through the raw IBlockVector type, hence the rawtypes and unchecked
		// suppressions; the block type is not checked at the cast, so a block of another type
		// fails with ClassCastException only when getBlock's result is assigned.
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		// checkIndex gets the whole source range before the block is read or any element changes;
		// an empty source writes nothing.
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		// Block and position are validated together and used together, so both must come from the
		// same round of reads.
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// The loop has no bound and no pause: it keeps rereading both values through the
			// volatile getters for as long as validateBlock rejects the pair.
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		// The long position becomes an int offset inside dstBlock; if it maps to offset 8, source
		// index 3 lands at offset 11.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Each float widens exactly to double before addDouble adds it to the stored value.
			dstBlock.addDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Negative sources contribute 0: src 2.5f adds 2.5, src -2.5f adds 0, and a NaN source
			// still passes through.
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0f, srcArray[i]));
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Positive sources contribute 0: src -2.5f adds -2.5, src 2.5f adds 0.
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0f, srcArray[i]));
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Subtraction is done by adding the negated float; negation is exact, so src 2.5f adds
			// -2.5, the same as subtracting 2.5.
			dstBlock.addDouble(dstBlockAddr + i, -srcArray[i]);
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// src 3f adds -3; src -3f adds -0.0, which leaves the element unchanged.
			dstBlock.addDouble(dstBlockAddr + i, -Math.max(0f, srcArray[i]));
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Negating the negative part raises the element: src -3f adds 3, src 3f adds -0.0 and
			// changes nothing.
			dstBlock.addDouble(dstBlockAddr + i, -Math.min(0f, srcArray[i]));
		}
	}

  @SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("rawtypes")
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// writeDouble overwrites instead of adding; offsets past the source length keep their
			// old values.
			dstBlock.writeDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		/*
		 * Force a slow way calculation if the current values cannot be validated.
		 */
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// The fast path takes one plain read; when it fails, the slow path starts over with
			// its own checkIndex call and a fresh plain read before falling back to the volatile
			// reread loop.
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Every element uses the same validated block and offset read once before the loop.
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@SuppressWarnings("unchecked")
  protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// Same unbounded reread as the other methods: it returns only after validateBlock accepts
		// a block and position read together.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	protected static void applyOperation(int i, DoubleBinaryOperator operator, final float[] srcArray, final BufferDoubleVectorBlock dstBlock,
			final int dstBlockAddr) {
		// The current element is read, passed to the operator as the first operand with the
		// widened source value as the second, and the result written back; unlike addDouble these
		// are separate read and write calls. With (a, b) -> a * b, stored 4.0 and src 1.5f give
		// 6.0.
		dstBlock.writeDouble(dstBlockAddr + i, operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcArray[i]));
	}

}
