/*
 * Runs element-wise operations from a block vector of floats (the source) into a block vector
 * whose block is a double buffer (the destination). Each float is widened to double and then
 * added, written, or combined into the matching destination element. Every supported operation
 * follows the same path: cast both arguments and check that the destination can take the source's
 * length from index 0. It then reads each vector's block and position, re-reading through the
 * volatile getters until validateBlock accepts the pair. Finally it turns each position into an
 * in-block offset and loops over the source's elements.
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

/**
 * Has no fields, so each call works only on the two vectors passed in and needs no call order.
 */
public class ArrayBlockFloatToBufferDoubleVectorBinding extends AVectorBinding {

	public ArrayBlockFloatToBufferDoubleVectorBinding() {
		super();
	}

	@Override
	public void plus(IVector source, IVector destination) {
		// The casts to IBlockVector are checked, but the block type parameter is erased, so a
		// vector over some other block type fails only when getBlock's result is assigned below,
		// with a ClassCastException.
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		// Only the source length drives the loop; destination elements at index srcLen and beyond
		// are never touched, so a longer destination keeps its tail.
		int srcLen = src.size();
		// The range starting at 0 with srcLen elements is checked on the destination before any
		// block is read or written, so the loop never has to test bounds itself.
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The plain getters are tried first; only when validateBlock rejects that pair does the
		// code switch to the volatile getters. It keeps re-reading both block and position
		// together until they validate, with no bound on the number of tries.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		// getBlockPosition turns the long position into an int offset inside the block. Element i
		// of each vector sits at its offset plus i, so with a source offset of 8, i = 3 reads
		// block index 11.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// addDouble accumulates rather than overwrites. For example, a destination element of 1.5
		// plus a source float of 2.0f becomes 3.5.
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (srcBlock.readFloat(srcBlockAddr + i)));
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (Math.max(0F, srcBlock.readFloat(srcBlockAddr + i))));
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (Math.min(0F, srcBlock.readFloat(srcBlockAddr + i))));
	}

	/**
	 * Returns false for any pair of arguments, without reading either vector.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (-srcBlock.readFloat(srcBlockAddr + i)));
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (-Math.max(0F, srcBlock.readFloat(srcBlockAddr + i))));
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.addDouble(dstBlockAddr + i, (-Math.min(0F, srcBlock.readFloat(srcBlockAddr + i))));
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++)
			dstBlock.writeDouble(dstBlockAddr + i, (srcBlock.readFloat(srcBlockAddr + i)));
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Only double combination is supported for this pair of vectors; the int, long and float
		// variants all throw.
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Here a failed first read does not retry in place. Instead the whole call is handed to
		// slowApplyAsDouble, which repeats the cast and the length check and then retries with the
		// volatile getters.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Fall back to the slow version
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The source block already read is discarded here as well; the slow path reads both
		// vectors again from scratch.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// Fall back to the slow version
			slowApplyAsDouble(source, destination, operator);
			return;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// Each element is read, combined and written in one step by applyOperation, so the
		// operator sees destination values as they stood before this call.
		for (int i = 0; i < srcLen; i++)
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}


	// ======================================================================================================================
	// SLOW VERSION METHODS
	// ======================================================================================================================
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {

		// Performs the same work as applyAsDouble, but uses the retry-until-valid reads of the
		// other operations instead of giving up on a failed first read. The fast path reaches this
		// method only after one of its plain reads fails.
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// Same loop as the fast path. Both paths therefore give the same result once valid blocks
		// and positions have been obtained.
		for (int i = 0; i < srcLen; i++)
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
	}

	// ======================================================================================================================
	// OPERATION METHODS
	// ======================================================================================================================

	protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector srcBlock,
			int srcBlockAddr, BufferDoubleVectorBlock dstBlock, int dstBlockAddr) {
		// The operator receives the current destination value as its left operand and the widened
		// source float as its right, and its result replaces the destination element. With (a, b)
		// -> a * b, a destination of 2.0 and a source of 3f gives 6.0. The method is static, so it
		// relies only on its arguments.
		dstBlock.writeDouble(dstBlockAddr + i, operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), 
				(double)srcBlock.readFloat(srcBlockAddr + i)) );
	}
}
