/*
 * Combines an integer vector made of array-backed blocks (the source) into an integer vector held
 * in native memory (the destination), element by element, writing the results into the
 * destination. Each public operation follows the same path. It casts both vectors to block vectors
 * and checks the destination range against the source size. It then reads a block and position
 * pair for each side and re-reads it until it validates, and turns the positions into a source
 * element index and a destination byte address. A loop handling four ints per pass walks the
 * range, and a single-step loop finishes what is left. Only the int operator variant is supported;
 * the long, double and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * 
 * Source class : ArrayBlockIntegerVector
 * Destination class : DirectIntegerVector
 * 
 * bit shift value : 2<br/>
 * 
 */ 
public class ArrayBlockIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int to the destination int at the same index and writes the sum back; Java
	 * int addition wraps, so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector source, IVector destination) {
		// A vector that is not an IBlockVector fails here with ClassCastException; one holding
		// another block type passes this unchecked cast and fails later, when the getBlock result
		// is assigned to the typed local.
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		// The source size alone fixes how many elements are processed; the destination is only
		// checked for the range 0 to srcLen, not compared for equal size.
		int srcLen = src.size();
		// Runs before any native write, and the UNSAFE calls below do no bounds checks of their
		// own.
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The pair is first read through plain getters; only when it fails validateBlock does the
		// loop re-read both through the volatile getters, block first and then position, spinning
		// with no pause or limit until a pair validates.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		// The destination pair gets the same read-then-spin treatment, independently of the source
		// pair.
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		// The source is addressed by element index inside its block (readInt takes srcBlockAddr +
		// i), while the destination is addressed by raw native byte address, so i steps by 1 while
		// dstPos steps by 4.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// The 2 passed here and below is the shift for 4-byte ints: 1 << 2 = 4 bytes per element,
		// matching the +4L, +8L and +12L offsets.
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		// 16 is the byte stride of one unrolled pass, four ints of 4 bytes; maxUnroll bounds the
		// four-at-a-time loop and maxPos bounds the whole range.
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		// Each pass reads, adds and writes four consecutive ints; source index and destination
		// address stay in step because i advances by 4 exactly when dstPos advances by 16.
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + srcBlock.readInt(srcBlockAddr + i));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + srcBlock.readInt(srcBlockAddr + i + 1));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + srcBlock.readInt(srcBlockAddr + i + 2));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + srcBlock.readInt(srcBlockAddr + i + 3));
			dstPos += 16L;
			i += 4;
		}
		// Finishes the elements left after the unrolled loop, one int per pass, until dstPos
		// reaches maxPos.
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + srcBlock.readInt(srcBlockAddr + i));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Adds only the positive part of each source value: Math.max(0, x) turns negatives into 0, so
	 * with destination 5 a source of 3 gives 8 and a source of -3 leaves 5.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + Math.max(0, srcBlock.readInt(srcBlockAddr + i + 1)));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + Math.max(0, srcBlock.readInt(srcBlockAddr + i + 2)));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + Math.max(0, srcBlock.readInt(srcBlockAddr + i + 3)));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			dstPos += 4L;
			i++;
		}
	}

	
	/**
	 * Adds only the negative part: Math.min(0, x) turns positives into 0, so with destination 5 a
	 * source of -3 gives 2 and a source of 3 leaves 5.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + Math.min(0, srcBlock.readInt(srcBlockAddr + i + 1)));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + Math.min(0, srcBlock.readInt(srcBlockAddr + i + 2)));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + Math.min(0, srcBlock.readInt(srcBlockAddr + i + 3)));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts each source int from the destination int at the same index (destination minus
	 * source, not the reverse); it wraps like plus, so Integer.MIN_VALUE minus 1 stores
	 * Integer.MAX_VALUE.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - srcBlock.readInt(srcBlockAddr + i));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - srcBlock.readInt(srcBlockAddr + i + 1));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - srcBlock.readInt(srcBlockAddr + i + 2));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - srcBlock.readInt(srcBlockAddr + i + 3));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - srcBlock.readInt(srcBlockAddr + i));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts only positive source values: a destination of 5 becomes 2 with a source of 3 and
	 * stays 5 with a source of -3.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - Math.max(0, srcBlock.readInt(srcBlockAddr + i + 1)));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - Math.max(0, srcBlock.readInt(srcBlockAddr + i + 2)));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - Math.max(0, srcBlock.readInt(srcBlockAddr + i + 3)));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts only negative source values, which therefore raise the destination: 5 minus min(0,
	 * -3) is 8, while a source of 3 leaves 5.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - Math.min(0, srcBlock.readInt(srcBlockAddr + i + 1)));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - Math.min(0, srcBlock.readInt(srcBlockAddr + i + 2)));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - Math.min(0, srcBlock.readInt(srcBlockAddr + i + 3)));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Overwrites destination ints with source ints without reading the destination first, so
	 * unlike the arithmetic operations the old destination values play no part.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		int i = 0;
		while (dstPos < maxUnroll) {
			UNSAFE.putInt(dstPos, srcBlock.readInt(srcBlockAddr + i));
			UNSAFE.putInt(dstPos + 4L, srcBlock.readInt(srcBlockAddr + i + 1));
			UNSAFE.putInt(dstPos + 8L, srcBlock.readInt(srcBlockAddr + i + 2));
			UNSAFE.putInt(dstPos + 12L, srcBlock.readInt(srcBlockAddr + i + 3));
			dstPos += 16L;
			i += 4;
		}
		while (dstPos < maxPos) {
			UNSAFE.putInt(dstPos, srcBlock.readInt(srcBlockAddr + i));
			dstPos += 4L;
			i++;
		}
	}

	/**
	 * Compares in source order and returns false at the first differing int; there is no unrolling
	 * here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(IVector source, IVector destination) {
		// Unequal sizes return false before any cast, so such a pair never reaches the casts or
		// checkIndex.
		if (source.size() != destination.size()) {
			return false;
		}
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		// The end address is computed inline rather than through getMaxPos: srcLen 10 gives 10 <<
		// 2 = 40 bytes, so the loop compares 10 ints; the long cast keeps the shift from
		// overflowing int for large sizes.
		long maxUnroll = dstPos + ((long) srcLen << 2);
		int i = 0;
		while (dstPos < maxUnroll) {
			if (srcBlock.readInt(srcBlockAddr + i) != UNSAFE.getInt(dstPos)) {
				return false;
			}
			dstPos += 4L;
			i++;
		}
		// Reached only when every one of the srcLen pairs matched, which includes the case srcLen
		// 0.
		return true;
	}

	/**
	 * Applies the operator as operator(destination value, source value) and stores the result in
	 * the destination; for example (a, b) -> a - b reproduces minus.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Unlike the other operations, a pair that fails validation is not retried here: the whole
		// call restarts in slowApplyAsInt, which reads both pairs again and spins there; nothing
		// has been written yet, so no element is applied twice.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsInt(source, destination, operator);
			return;
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsInt(source, destination, operator);
			return;
		}
	
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		
		int i = 0;
		// Each pass hands four consecutive elements to applyOperation, pairing index i + k with
		// address dstPos + 4k.
		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4L);
			applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8L);
			applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12L);
			dstPos += 16L;
			i += 4;
		}
		// doRemains is skipped when the unrolled loop already stopped at maxPos; its own loop
		// would run zero times in that case anyway.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
		}
	}

	/**
	 * Only the int operator is supported for this source and destination pair; this variant and
	 * the next two throw UnsupportedOperationException carrying the class name.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Performs the same pass as applyAsInt, except that an invalid block and position pair is
	 * re-read through the volatile getters until it validates instead of being sent elsewhere.
	 */
	@SuppressWarnings("unchecked")
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
		}
		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}	
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		long dstPos = getPos(dstBlock, dstPostion, 2);
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);
		
		int i = 0;
		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4L);
			applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8L);
			applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12L);
			dstPos += 16L;
			i += 4;
		}
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
		}
	}

	/**
	 * Handles one element: it reads the destination int at dstPos and the source int at index
	 * srcBlockAddr + i, then writes operator(destination, source) back to dstPos. The operator can
	 * run any code, and if it throws, elements already handled stay written.
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector srcBlock, int srcBlockAddr, long dstPos) {
		UNSAFE.putInt(dstPos, operator.applyAsInt(UNSAFE.getInt(dstPos), srcBlock.readInt(srcBlockAddr + i)));
	}
	
	/**
	 * Walks the tail one element at a time; i and dstPos are local copies, so the caller's
	 * variables are unchanged after the call.
	 */
	protected static void doRemains(int i, IntBinaryOperator operator, ArrayIntegerVector srcBlock, int srcBlockAddr, long dstPos, long maxPos) {
		while (dstPos < maxPos) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			dstPos += 4;
			i++;
		}
	}

}
