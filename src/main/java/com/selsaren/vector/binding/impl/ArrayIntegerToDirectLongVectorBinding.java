/*
 * Combines a Java int array, element by element, into longs stored in off-heap memory that are
 * read and written through UNSAFE by raw address. Every arithmetic method follows the same path:
 * cast both vectors, range-check the destination for the source length, obtain a block and
 * position that ABlockVector.validateBlock accepts, and turn them into a start address with
 * getPos. It then walks a four-element unrolled loop followed by a one-element tail. applyAsLong
 * and slowApplyAsLong share applyOperation and doRemains, so a caller-supplied LongBinaryOperator
 * drives the same walk; equals always returns false, and the int, double and float apply variants
 * throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding whose source must be an ArrayIntegerVector and whose destination must be an IBlockVector
 * of DirectLongVectorBlock; any other pairing fails at the casts with ClassCastException.
 */
public class ArrayIntegerToDirectLongVectorBinding extends AVectorBinding {
	/**
	 * Adds each source int into the matching destination long in place; the int is promoted to
	 * long before the addition, so a source of Integer.MIN_VALUE added to 0L stores -2147483648
	 * rather than wrapping in int range.
	 */
	@Override
	public void plus(IVector source,IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		// Checks the destination range covering the whole source before any raw write, since the
		// loops below address memory directly with no per-element bounds check.
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		// The plain getters are tried first; only when validateBlock rejects that pair are the
		// volatile getters read, repeating with no limit until a pair is accepted, so both values
		// fed to getPos come from one accepted read.
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		// maxPos ends the tail loop and maxUnroll ends the four-at-a-time loop; both are computed
		// from the same start address, and dstPos carries over from one loop into the next.
		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, logSize,32);

		// i and dstPos advance in step, one int per 8-byte long, so i always equals (dstPos -
		// start) / 8; after two unrolled passes dstPos is start + 64 and i is 8.
		int i=0;

		// Each pass updates four longs at offsets 0, 8, 16 and 24 and consumes srcArray[i] through
		// srcArray[i+3].
		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)+   srcArray[i  ]);
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)+ srcArray[i+1]);
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)+srcArray[i+2]);
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)+srcArray[i+3]);
			dstPos+=32;
			i+=4;
		}

		// Tail loop handles the elements the unrolled loop left, one long per step, starting where
		// the unrolled loop stopped.
		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)+srcArray[i]);
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Adds only the positive part of each source int: Math.max(0, v) turns -5 into 0 so that long
	 * is left unchanged, while 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen,logSize,32);

		int i=0;

		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)+   Math.max(0,srcArray[i  ]));
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)+ Math.max(0,srcArray[i+1]));
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)+Math.max(0,srcArray[i+2]));
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)+Math.max(0,srcArray[i+3]));
			dstPos+=32;
			i+=4;
		}

		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)+Math.max(0,srcArray[i]));
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Adds only the negative part of each source int: Math.min(0, v) turns 7 into 0 and keeps -5,
	 * so a stored 10 becomes 5.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen,logSize,32);

		int i=0;

		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)+   Math.min(0,srcArray[i  ]));
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)+ Math.min(0,srcArray[i+1]));
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)+Math.min(0,srcArray[i+2]));
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)+Math.min(0,srcArray[i+3]));
			dstPos+=32;
			i+=4;
		}

		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)+Math.min(0,srcArray[i]));
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Subtracts each source int from the matching destination long, with the same fetch, range
	 * check and loop layout as plus.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen,logSize,32);

		int i=0;

		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)-   srcArray[i  ]);
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)- srcArray[i+1]);
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)-srcArray[i+2]);
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)-srcArray[i+3]);
			dstPos+=32;
			i+=4;
		}

		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)-srcArray[i]);
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Subtracts only positive source values: a source of 7 takes a stored 10 to 3, and a source of
	 * -5 contributes Math.max(0, -5) = 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen,logSize,32);

		int i=0;

		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)-   Math.max(0,srcArray[i  ]));
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)- Math.max(0,srcArray[i+1]));
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)-Math.max(0,srcArray[i+2]));
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)-Math.max(0,srcArray[i+3]));
			dstPos+=32;
			i+=4;
		}

		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)-Math.max(0,srcArray[i]));
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Subtracts only negative source values, which raises the stored long: a source of -5 turns a
	 * stored 10 into 15, and positive sources contribute 0.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector)source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

		final int srcLen=src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos=getPos(dstBlock,dstPostion,logSize);

		final long maxPos=getMaxPos(dstPos,srcLen,logSize);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen,logSize,32);

		int i=0;

		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   UNSAFE.getLong(dstPos)-   Math.min(0,srcArray[i  ]));
			UNSAFE.putLong(dstPos+8, UNSAFE.getLong(dstPos+8)- Math.min(0,srcArray[i+1]));
			UNSAFE.putLong(dstPos+16,UNSAFE.getLong(dstPos+16)-Math.min(0,srcArray[i+2]));
			UNSAFE.putLong(dstPos+24,UNSAFE.getLong(dstPos+24)-Math.min(0,srcArray[i+3]));
			dstPos+=32;
			i+=4;
		}

		while (dstPos<maxPos){
			UNSAFE.putLong(dstPos,UNSAFE.getLong(dstPos)-Math.min(0,srcArray[i]));
			dstPos+=8;
			i++;
		}
	}

	/**
	 * Overwrites the destination longs with the source ints instead of combining them; each int is
	 * sign-extended, so -1 is stored as -1L, not 4294967295.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final int[] srcArray = src.getUnderlying();
		long dstPos = getPos(dstBlock, dstPostion, logSize);  // pos of start

		final long maxPos = getMaxPos(dstPos, srcLen, logSize); // Pos of end

		final long maxUnroll = getMaxUnroll(dstPos, srcLen, logSize,32); //Pos of end of unrolled loop

		int i = 0;
		while (dstPos<maxUnroll){
			UNSAFE.putLong(dstPos,   srcArray[i]);
			UNSAFE.putLong(dstPos+8, srcArray[i+1]);
			UNSAFE.putLong(dstPos+16,srcArray[i+2]);
			UNSAFE.putLong(dstPos+24,srcArray[i+3]);
			dstPos+=32;
			i+=4;
		}

		while (dstPos < maxPos) {
			UNSAFE.putLong(dstPos, srcArray[i]);
			dstPos += 8;
			i++;
		}
	}

	/**
	 * Always reports false, whatever the two vectors hold.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException naming the runtime class; within this binding only
	 * applyAsLong takes an operator.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	/**
	 * Applies operator to each pair of stored long and source int and stores the result back at
	 * the same address.
	 */
	@Override
	public void applyAsLong(
			final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		final DirectLongVectorBlock dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();
		// Single attempt with the plain getters; if validateBlock rejects them, the whole
		// operation is redone by slowApplyAsLong, which retries with the volatile getters, and
		// this method returns without writing anything itself.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}

		final int[] srcArray = src.getUnderlying();
		long dstPositionPtr = getPos(dstBlock, dstPostion, logSize);  // pos of start
		final long dstPostEnd = getMaxPos(dstPositionPtr, srcLen, logSize); //Pos of end
		final long dstPostUnrollEnd = getMaxUnroll(dstPositionPtr, srcLen, logSize,32);

		int i = 0;
		while (dstPositionPtr<dstPostUnrollEnd){
			// applyOperation is called with addresses 8 bytes apart, matching the index offsets i
			// to i+3.
			applyOperation(i,   operator,srcArray,dstPositionPtr);
			applyOperation(i+1, operator,srcArray,dstPositionPtr+8);
			applyOperation(i+2, operator,srcArray,dstPositionPtr+16);
			applyOperation(i+3, operator,srcArray,dstPositionPtr+24);
			dstPositionPtr+=32;
			i+=4;
		}

		// Leftover elements past the unrolled range go through doRemains; the call is skipped when
		// the tail end equals the unrolled end.
		if(dstPostEnd!=dstPostUnrollEnd){
			doRemains(i, operator, srcArray, dstPositionPtr, dstPostEnd);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	/**
	 * Same walk as applyAsLong, but it re-reads the block and position itself and loops on the
	 * volatile getters until validateBlock accepts them, which is why applyAsLong can hand over to
	 * it after a rejected first read.
	 */
	protected void slowApplyAsLong(
			final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final int logSize = 3; // log2 of the size of a long in bytes
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final int[] srcArray = src.getUnderlying();
		long dstPositionPtr = getPos(dstBlock, dstPostion, logSize);  // pos of start
		final long dstPostEnd = getMaxPos(dstPositionPtr, srcLen, logSize); //Pos of end
		final long dstPostUnrollEnd = getMaxUnroll(dstPositionPtr, srcLen, logSize,32);

		int i = 0;
		while (dstPositionPtr<dstPostUnrollEnd){
			applyOperation(i,   operator,srcArray,dstPositionPtr);
			applyOperation(i+1, operator,srcArray,dstPositionPtr+8);
			applyOperation(i+2, operator,srcArray,dstPositionPtr+16);
			applyOperation(i+3, operator,srcArray,dstPositionPtr+24);
			dstPositionPtr+=32;
			i+=4;
		}

		if(dstPostEnd!=dstPostUnrollEnd){
			doRemains(i, operator, srcArray, dstPositionPtr, dstPostEnd);
		}

	}

	/**
	 * Reads the current long at dstPos as the left operand and srcArray[i] widened to long as the
	 * right; with operator (a, b) -> a * b, a stored 3 and a source 4 write back 12.
	 */
	protected static void applyOperation(
			final int i, final LongBinaryOperator operator, final int[] srcArray, final long dstPos) {
		UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos), srcArray[i]));
	}

	/**
	 * Continues from index i and address dstPos, moving 8 bytes and one index per step until
	 * dstPostEnd; both are local copies, so the caller's counters are not advanced.
	 */
	protected static void doRemains(
			int i, final LongBinaryOperator operator, final int[] srcArray, long dstPos, final long dstPostEnd) {
		while (dstPos < dstPostEnd) {
			applyOperation(i, operator, srcArray, dstPos);

			dstPos += 8;
			i++;
		}
	}
}
