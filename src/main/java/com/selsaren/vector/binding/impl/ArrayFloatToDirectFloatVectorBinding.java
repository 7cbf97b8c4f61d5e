/*
 * Applies element-wise arithmetic, copying, comparison and caller-supplied float operations from
 * an on-heap float array into an off-heap float destination reached through a block and a
 * position. Each supported operation takes the same path: cast both vectors, range-check the
 * destination against the source length, get a block/position pair that ABlockVector.validateBlock
 * accepts, turn that pair into a raw address, and then walk the array and the memory together. The
 * walk is an unrolled loop of four floats per 16-byte step, followed by a tail loop of one float
 * at a time up to the end address. The destination is changed in place, and the source size alone
 * decides how many elements are touched.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding from an on-heap float array vector to an off-heap direct float vector.
 */
public class ArrayFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, so dst[k] becomes
	 * dst[k] + src[k] for every k below the source size; for example, dst 1.5 and src 2.0 give
	 * 3.5.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// These casts fix the pairing this binding handles. Any other vector type fails here with
		// a ClassCastException before any memory is touched.
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		// The destination is range-checked for the source length before any raw access, because
		// the loops below write srcLen floats with no further bounds checks.
		dst.checkIndex(0, srcLen);

		// The plain getters are tried first, and volatile reads happen only in the retry loop when
		// that first pair fails validation.
		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// Spin until a consistent block/position pair is read
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// Block and position are re-read together on each pass, so the pair used below always
			// comes from the same pass. The loop's only exit is a successful validation.
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		// This turns the validated pair into the absolute address of the first destination float.
		// The argument 2 is the same shift that equals applies as srcLen << 2 to get a byte
		// length, which is 4 bytes per float.
		long dstPos = getPos(dstBlock, dstPostion, 2);

		// maxPos bounds the whole run, and maxUnroll bounds the four-at-a-time loop. Whatever lies
		// between the two is left for the tail loop.
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		// For example, with srcLen 10 the run is 40 bytes; if maxUnroll sits 32 bytes in, the
		// unrolled loop covers 8 floats and the tail covers the last 2.
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		// i indexes the source array and dstPos is the destination address. They advance in
		// lockstep, one element for every 4 bytes.
		int i = 0;
		while(dstPos < maxUnroll) {
			// Each of these four lines reads the current destination float, adds the source
			// element and writes the sum back, at byte offsets 0, 4, 8 and 12, which match i to
			// i+3.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcArray[i]);
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) + srcArray[i+1]);
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) + srcArray[i+2]);
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) + srcArray[i+3]);
			// 16 bytes are four floats, which matches i += 4 on the next line.
			dstPos += 16;
			i += 4;
		}

		// The tail loop finishes the elements that the unrolled loop could not cover in whole
		// groups of four.
		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcArray[i]);
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Adds only the positive part of each source element, since Math.max(0F, x) turns negatives
	 * into zero: src -2 leaves dst unchanged, while src 3 adds 3. A NaN source element still
	 * propagates, because Math.max returns NaN when either argument is NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0F, srcArray[i]));
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) + Math.max(0F, srcArray[i+1]));
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) + Math.max(0F, srcArray[i+2]));
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) + Math.max(0F, srcArray[i+3]));
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0F, srcArray[i]));
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Adds only the negative part, since Math.min(0F, x) turns positives into zero: dst 5 with src
	 * -3 becomes 2, and dst 5 with src 4 stays 5.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0F, srcArray[i]));
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) + Math.min(0F, srcArray[i+1]));
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) + Math.min(0F, srcArray[i+2]));
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) + Math.min(0F, srcArray[i+3]));
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0F, srcArray[i]));
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index, in place, with
	 * the same unrolled-then-tail traversal as plus.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcArray[i]);
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) - srcArray[i+1]);
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) - srcArray[i+2]);
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) - srcArray[i+3]);
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcArray[i]);
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Subtracts only the positive part of each source element, so negatives contribute zero: dst 5
	 * with src 2 gives 3, and dst 5 with src -2 stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0F, srcArray[i]));
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) - Math.max(0F, srcArray[i+1]));
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) - Math.max(0F, srcArray[i+2]));
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) - Math.max(0F, srcArray[i+3]));
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0F, srcArray[i]));
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Subtracting the negative part raises the destination: dst 5 with src -3 gives 5 - (-3) = 8,
	 * while positive source values leave it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0F, srcArray[i]));
			UNSAFE.putFloat(dstPos + Float.BYTES, UNSAFE.getFloat(dstPos + Float.BYTES) - Math.min(0F, srcArray[i+1]));
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), UNSAFE.getFloat(dstPos + (2 * Float.BYTES)) - Math.min(0F, srcArray[i+2]));
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), UNSAFE.getFloat(dstPos + (3 * Float.BYTES)) - Math.min(0F, srcArray[i+3]));
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0F, srcArray[i]));
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Overwrites the first srcLen destination floats with the source values. Unlike the arithmetic
	 * methods, it never reads the old destination contents.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			UNSAFE.putFloat(dstPos, srcArray[i]);
			UNSAFE.putFloat(dstPos + Float.BYTES, srcArray[i+1]);
			UNSAFE.putFloat(dstPos + (2 * Float.BYTES), srcArray[i+2]);
			UNSAFE.putFloat(dstPos + (3 * Float.BYTES), srcArray[i+3]);
			dstPos += 16;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, srcArray[i]);
			dstPos += Float.BYTES;
			i++;
		}
	}

	/**
	 * Compares the two vectors element by element by bit pattern and returns false at the first
	 * difference.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		// Unequal sizes return false before any cast or range check, so mismatched vector types of
		// different lengths are reported unequal instead of throwing.
		if (source.size() != destination.size()) {
			return false;
		}

		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		// There is no unrolling here, and the end address is the start plus srcLen * 4 bytes, so
		// srcLen 10 ends 40 bytes past dstPos. srcLen is widened to long before the shift, so the
		// byte count cannot overflow int.
		final long maxUnroll = dstPos + ((long) srcLen << 2);

		int i = 0;
		while(dstPos < maxUnroll) {
			// floatToIntBits folds every NaN into one canonical pattern, so NaN matches NaN, while
			// 0.0F and -0.0F differ. That makes this comparison stricter than == for zeros and
			// looser than == for NaN.
			if (Float.floatToIntBits(srcArray[i]) != Float.floatToIntBits(UNSAFE.getFloat(dstPos))) return false;
			dstPos += Float.BYTES;
			i++;
		}

		return true;
	}

	/**
	 * Only the float operator is supported for this float-to-float pairing, and the int, long and
	 * double variants always throw.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each destination element with operator(currentDestination, sourceElement), index by
	 * index, for the first srcLen elements.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Block and position are read once, without any retry, and this method never spins itself.
		final DirectFloatVectorBlock dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();

		// Inconsistent block/position: fall back to the path that re-reads them
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// Nothing has been written yet, so running the whole operation in slowApplyAsFloat,
			// which repeats the casts and range check and spins until the pair validates, gives
			// the same result.
			slowApplyAsFloat(source, destination, operator);
			return;
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + Float.BYTES);
			applyOperation(i + 2, operator, srcArray, dstPos + (2 * Float.BYTES));
			applyOperation(i + 3, operator, srcArray, dstPos + (3 * Float.BYTES));

			dstPos += 16;
			i += 4;
		}

		// The tail is entered only when the unrolled loop stopped short of maxPos, and doRemains
		// is skipped when the two bounds coincide.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	/**
	 * Performs the same traversal as applyAsFloat but gets its block/position pair with the
	 * spinning validation used by the arithmetic methods, so it never gives up on an inconsistent
	 * pair.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while(!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))){}
		}

		final float[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while(dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + Float.BYTES);
			applyOperation(i + 2, operator, srcArray, dstPos + (2 * Float.BYTES));
			applyOperation(i + 3, operator, srcArray, dstPos + (3 * Float.BYTES));

			dstPos += 16;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	/**
	 * This is the single-element step. The operator gets the current destination float first and
	 * the source element second, so a non-commutative operator such as (a, b) -> a - b computes
	 * dst - src.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, float[] srcArray, long dstPos) {
		UNSAFE.putFloat(dstPos, operator.applyAsFloat(UNSAFE.getFloat(dstPos), srcArray[i]));
	}

	/**
	 * This tail loop is shared by both apply paths. dstPos and i are parameters passed by value,
	 * so advancing them here leaves the caller's copies unchanged.
	 */
	protected static void doRemains(int i, FloatBinaryOperator operator, float[] srcArray, long dstPos, long maxPos) {
		while(dstPos < maxPos) {
			applyOperation(i, operator, srcArray, dstPos);
			dstPos += Float.BYTES;
			i++;
		}
	}

}
