/*
 * Applies element-wise arithmetic from a heap double array into a destination vector whose doubles
 * are read and written by raw address through UNSAFE, in place and 8 bytes per element. Every
 * operation follows the same path: cast the two vectors, check that the source length fits the
 * destination, take a block and position pair that ABlockVector.validateBlock accepts, then walk
 * the addresses. Each walk runs an unrolled loop of four elements per pass, then a single-element
 * tail loop. The source length alone sets how many destination elements are touched. Only the
 * double-valued operator variant is supported; the int, long and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} implementation for arithmetic vector operations from an array of doubles
 * to a direct vector of doubles.
 * 
 */
public class ArrayDoubleToDirectDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// Both casts fail with ClassCastException if the source is not an ArrayDoubleVector or the
		// destination is not a block vector. This pairing of kinds is the only one the class
		// handles.
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		// The bounds check runs before any memory is touched, so a destination shorter than the
		// source fails here and no element is written. A longer destination keeps its extra
		// elements unchanged.
		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// If the plain reads of block and position give a pair that validateBlock rejects, the
		// loop re-reads both through their volatile getters until a pair passes. Both values are
		// re-read together so the block and the position always come from the same read.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
		    while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		// The backing array is indexed directly, so source element k is srcArray[k] with no bounds
		// logic beyond what Java arrays give.
		double[] srcArray = src.getUnderlying();
		
		// The shift of 3 is the log2 of the 8 bytes per double, matching the 8-byte steps below.
		// dstPos is the absolute address of destination element 0.
		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		// Each unrolled pass uses 32 bytes, which is four doubles. For a 10-element source, two
		// passes cover elements 0 to 7 and the tail loop below finishes elements 8 and 9.
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		// The address dstPos plus 8k always pairs with srcArray[i + k], because dstPos and i
		// advance in step: 32 bytes for 4 indices here, and 8 bytes for 1 index in the tail.
		while (dstPos < maxUnroll) {
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     + srcArray[i]    );
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) + srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		// The tail loop picks up whatever the unrolled loop left, from its last position up to
		// maxPos. It does nothing when the length is a multiple of four.
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcArray[i]);
			dstPos += 8;
			i += 1;
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Math.max(0, x) turns negative entries into 0, so only positive values are added. A
			// NaN entry still propagates, and -0.0 becomes 0.0.
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     + Math.max(0,srcArray[i]    ));
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) + Math.max(0,srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.max(0,srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.max(0,srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0,srcArray[i]));
			dstPos += 8;
			i += 1;
		}

	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Math.min(0, x) keeps only the negative entries; positive ones add 0. For example,
			// destination 5 with source -2 gives 3, and with source 4 it stays 5.
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     + Math.min(0,srcArray[i]    ));
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) + Math.min(0,srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.min(0,srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.min(0,srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0,srcArray[i]));
			dstPos += 8;
			i += 1;
		}

	}


	@Override
	public void minus(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Subtraction keeps the destination on the left, so each element becomes destination
			// minus source, not the reverse.
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     - srcArray[i]    );
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) - srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcArray[i]);
			dstPos += 8;
			i += 1;
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Only positive source values are subtracted. For example, destination 5 with source 3
			// gives 2, and with source -2 it stays 5.
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     - Math.max(0,srcArray[i]    ));
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) - Math.max(0,srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.max(0,srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.max(0,srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0,srcArray[i]));
			dstPos += 8;
			i += 1;
		}

	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Subtracting min(0, x) adds the size of each negative entry. For example, destination
			// 5 with source -2 gives 7, while source 3 leaves 5.
			UNSAFE.putDouble(dstPos    , UNSAFE.getDouble(dstPos)     - Math.min(0,srcArray[i]    ));
			UNSAFE.putDouble(dstPos + 8 , UNSAFE.getDouble(dstPos + 8) - Math.min(0,srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.min(0,srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.min(0,srcArray[i + 3]));
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0,srcArray[i]));
			dstPos += 8;
			i += 1;
		}

	}
	

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Copying writes without reading the old destination value, so the prior contents of
			// the first srcLen elements are discarded.
			UNSAFE.putDouble(dstPos    , srcArray[i]);
			UNSAFE.putDouble(dstPos + 8 , srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16, srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24, srcArray[i + 3]);
			dstPos += 32;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putDouble(dstPos, srcArray[i]);
			dstPos += 8;
			i += 1;
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {

		// The size comparison comes before the casts, so vectors of different length return false
		// without a cast being tried.
		if (source.size() != destination.size())
			return false;

		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		// The end address is computed here as srcLen times 8 bytes, for example 10 elements span
		// 80 bytes. The cast to long happens before the shift so large lengths do not overflow
		// int. There is no unrolling; the loop stops at the first mismatch.
		long maxUnroll = dstPos + ((long) srcLen << 3);
		int i = 0;

		while (dstPos < maxUnroll) {
			// Comparing doubleToLongBits results means two NaN values count as equal, while 0.0
			// and -0.0 count as different, unlike the == operator.
			if (Double.doubleToLongBits(srcArray[i]) != Double.doubleToLongBits(UNSAFE.getDouble(dstPos)))
				return false;
			dstPos += 8;
			i += 1;
		}

		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Only the double-valued operator form is implemented for a double-to-double pairing; the
		// int, long and float forms always throw.
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();
		int i = 0;

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// Unlike the other operations, an invalid first snapshot does not spin here; the work is
		// handed to slowApplyAsDouble, which reads the block and position again from the start and
		// then retries.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsDouble(source, destination, operator);
			return; 
		}
		double[] srcArray = src.getUnderlying();
		
		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);		

		while (dstPos < maxUnroll) {
			// Each call passes the current destination value as the operator's left argument and
			// the source value as its right, then stores the result at the same address.
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i+1, operator, srcArray, dstPos+8);
			applyOperation(i+2, operator, srcArray, dstPos+16);
			applyOperation(i+3, operator, srcArray, dstPos+24);
			dstPos += 32;
			i += 4;
		}

		// The tail runs only when the unrolled bound falls short of the end address, that is when
		// the length is not a multiple of four.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	
	/* ---- slow methods ------------------------------------------------------------------------------------------------- */

	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// Repeats the whole fast path, including the cast and bounds check, but waits on the
		// volatile reads until validateBlock accepts a block and position pair. Being protected, a
		// subclass can replace this fallback.
		ArrayDoubleVector src = (ArrayDoubleVector)source;
		IBlockVector<DirectDoubleVectorBlock> dst = ((IBlockVector<DirectDoubleVectorBlock>)destination);
		int srcLen = src.size();
		int i = 0;

		dst.checkIndex(0, srcLen);

		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
        }
		double[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i+1, operator, srcArray, dstPos+8);
			applyOperation(i+2, operator, srcArray, dstPos+16);
			applyOperation(i+3, operator, srcArray, dstPos+24);
			dstPos += 32;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	/**
	 * Reads one double at dstPos, combines it as operator(destination, srcArray[i]), and writes
	 * the result back. The caller must pass an address that lies inside the checked destination
	 * range.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, double[] srcArray, long dstPos) {
		UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos),
				srcArray[i]));
	}

	/**
	 * Processes one element per step, from dstPos up to but not including maxPos. Index i must be
	 * the source index that pairs with dstPos when the call starts, since both advance together.
	 */
	protected static void doRemains(int i, DoubleBinaryOperator operator, double[] srcArray, long dstPos, long maxPos) {
		// treat remains.
		while (dstPos < maxPos) {
			applyOperation(i, operator, srcArray, dstPos);
			dstPos += 8;
			i += 1;
		}
	}

}
