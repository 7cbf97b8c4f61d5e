/*
 * Performs element-wise arithmetic, copying, comparison and operator application between two int
 * vectors whose elements live in off-heap memory, reading and writing them as raw 4-byte values
 * through UNSAFE at absolute addresses. Each implemented operation takes a fence from acquireFence
 * and casts both vectors to block vectors. It then obtains a block and position for each vector
 * that validateBlock accepts, and turns them into start addresses with getPos. The main loops
 * handle four ints (16 bytes) per pass and a scalar loop finishes the tail; the destination is
 * updated in place and the source is only read. applyAsInt hands off to slowApplyAsInt when a
 * block's first read does not validate, and the long, double and float variants are not supported.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Source is read-only input and destination is the accumulator; loops run over source.size() ints
 * only, so a longer destination keeps its extra elements unchanged.
 */
public class DirectIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// acquireFence may return null; the finally block releases only a non-null fence, and it
		// runs on every exit, including exceptions from the casts or checkIndex.
		Object fence = acquireFence();
		try{
			// Unchecked casts: a vector that is not an IBlockVector fails here with
			// ClassCastException, while the block type argument is not checked at runtime.
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			// The loops below write srcLen ints starting at the destination's start address, so
			// this check is what keeps those writes inside the destination.
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// A plain read of block and position is tried first; only if validateBlock rejects
			// that pair are both re-read with volatile reads, over and over with no limit, until a
			// pair validates. Both are re-read together so the position always belongs to the
			// block it is used with.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			// getPos turns block and position into an absolute address; the 2 matches the shift
			// that equals uses to turn an int count into a byte length (1 << 2 = 4 bytes per int).
			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			// maxPos bounds the tail loop and maxUnroll the 16-byte loop, both as absolute source
			// addresses; the destination pointer moves in lockstep with the source pointer, so it
			// needs no bound of its own.
			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			// Each pass reads and writes four ints at offsets 0, 4, 8 and 12 and then moves both
			// pointers by 16; int addition wraps, so Integer.MAX_VALUE + 1 stores
			// Integer.MIN_VALUE.
			while (_src < maxUnroll) {
				// Add a block of unrolled values into the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) +  UNSAFE.getInt(_src));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) +  UNSAFE.getInt(_src + 4L));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) +  UNSAFE.getInt(_src + 8L));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) +  UNSAFE.getInt(_src + 12L));
				_src += 16L;
				_dst += 16L;
			}
			// Add remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				// For example, with srcLen 10 (40 bytes), if the unrolled loop stops after two
				// passes (8 ints), this loop adds the last 2 ints one at a time.
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) + UNSAFE.getInt(_src));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but each source value is clamped with Math.max(0, v) before adding, so
	 * only positive values change the destination: dst 7 with src -3 stays 7, with src 5 becomes
	 * 12.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while (_src < maxUnroll) {
				// Add a block of unrolled values into the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) +  Math.max(0, UNSAFE.getInt(_src)));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) +  Math.max(0, UNSAFE.getInt(_src + 4L)));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) +  Math.max(0, UNSAFE.getInt(_src + 8L)));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) +  Math.max(0, UNSAFE.getInt(_src + 12L)));
				_src += 16L;
				_dst += 16L;
			}
			// Add remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) + Math.max(0, UNSAFE.getInt(_src)));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Math.min(0, v) lets only negative source values through: dst 7 with src -3 becomes 4, with
	 * src 5 stays 7.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while (_src < maxUnroll) {
				// Add a block of unrolled values into the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) +  Math.min(0, UNSAFE.getInt(_src)));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) +  Math.min(0, UNSAFE.getInt(_src + 4L)));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) +  Math.min(0, UNSAFE.getInt(_src + 8L)));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) +  Math.min(0, UNSAFE.getInt(_src + 12L)));
				_src += 16L;
				_dst += 16L;
			}
			// Add remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) + Math.min(0, UNSAFE.getInt(_src)));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source int from the matching destination int; subtraction wraps, so
	 * Integer.MIN_VALUE - 1 stores Integer.MAX_VALUE.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while (_src < maxUnroll) {
				// Subtract a block of unrolled values from the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) -  UNSAFE.getInt(_src));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) -  UNSAFE.getInt(_src + 4L));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) -  UNSAFE.getInt(_src + 8L));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) -  UNSAFE.getInt(_src + 12L));
				_src += 16L;
				_dst += 16L;
			}
			// Subtract remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) - UNSAFE.getInt(_src));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values: dst 10 with src 4 becomes 6, with src -4 stays 10.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while (_src < maxUnroll) {
				// Subtract a block of unrolled values from the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) -  Math.max(0, UNSAFE.getInt(_src)));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) -  Math.max(0, UNSAFE.getInt(_src + 4L)));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) -  Math.max(0, UNSAFE.getInt(_src + 8L)));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) -  Math.max(0, UNSAFE.getInt(_src + 12L)));
				_src += 16L;
				_dst += 16L;
			}
			// Subtract remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) - Math.max(0, UNSAFE.getInt(_src)));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative source values, so the destination grows: dst 10 with src -3 becomes
	 * 13. Negating Integer.MIN_VALUE wraps, so dst 0 with src Integer.MIN_VALUE becomes
	 * Integer.MIN_VALUE.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while (_src < maxUnroll) {
				// Subtract a block of unrolled values from the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) -  Math.min(0, UNSAFE.getInt(_src)));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_dst + 4L) -  Math.min(0, UNSAFE.getInt(_src + 4L)));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_dst + 8L) -  Math.min(0, UNSAFE.getInt(_src + 8L)));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_dst + 12L) -  Math.min(0, UNSAFE.getInt(_src + 12L)));
				_src += 16L;
				_dst += 16L;
			}
			// Subtract remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_dst) - Math.min(0, UNSAFE.getInt(_src)));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination ints with the source's without reading the
	 * destination first.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			// Each int is moved by its own getInt and putInt pair, four per pass, in increasing
			// address order.
			while (_src < maxUnroll) {
				// Copy a block of unrolled values into the destination buffer
				UNSAFE.putInt(_dst, UNSAFE.getInt(_src));
				UNSAFE.putInt(_dst + 4L, UNSAFE.getInt(_src + 4L));
				UNSAFE.putInt(_dst + 8L, UNSAFE.getInt(_src + 8L));
				UNSAFE.putInt(_dst + 12L, UNSAFE.getInt(_src + 12L));
				_src += 16L;
				_dst += 16L;
			}
			// Copy remaining values (input vector length not a multiple of the unroll size)
			while (_src < maxPos) {
				UNSAFE.putInt(_dst, UNSAFE.getInt(_src));
				_src += 4L;
				_dst += 4L;
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false at once when sizes differ, so checkIndex below only runs for equal sizes; that
	 * early return still releases the fence through finally. Two empty vectors compare equal
	 * because the loop never runs.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{
			if (source.size() != destination.size()) {
				return false;
			}

			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 2);

			// srcLen << 2 is the byte length of the source, computed in long arithmetic after
			// srcLen is widened to long.
			final long maxUnroll = srcPos + ((long) srcLen << 2);

			// No unrolling here, so there is no tail loop; each pass compares one int, stops at
			// the first mismatch, and otherwise moves both addresses by 4.
			while(srcPos < maxUnroll) {
				if (UNSAFE.getInt(srcPos) != UNSAFE.getInt(dstPos))
					return false;

				srcPos += 4L;
				dstPos += 4L;
			}
			// Passed
			return true;
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Unlike the other operations, this does not spin when a first read fails to validate; it
	 * hands the whole call to slowApplyAsInt, which redoes the cast and checkIndex and takes its
	 * own fence while this call's fence is still held and later released by the finally here.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// call slow operation
				slowApplyAsInt(source, destination, operator);
				return;
			}

			// Reached only when the source validated; a destination failure also falls back, and
			// the slow path re-reads the source block from scratch.
			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// call slow operation
				slowApplyAsInt(source, destination, operator);
				return;
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while(_src < maxUnroll) {
				// applyOperation passes the destination value as the left operand and the source
				// value as the right, so (a, b) -> a - b gives the same result as minus.
				applyOperation(operator, _src, _dst);

				applyOperation(operator, _src + 4L, _dst + 4L);

				applyOperation(operator, _src + 8L, _dst + 8L);

				applyOperation(operator, _src + 12L, _dst + 12L);

				_src += 16L;
				_dst += 16L;
			}

			// Process remaining values (input vector length not a multiple of the unroll size)
			if (maxPos != maxUnroll) {
				// When maxPos equals maxUnroll the unrolled loop already reached the end and
				// doRemains is skipped; otherwise it continues from where _src stopped.
				doRemains(operator, _src, _dst, maxPos);
			}
		}finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The long, double and float operator forms always throw UnsupportedOperationException for
	 * this int binding.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Slow application of the binary operator, used when a block could not be validated on the first read:
	 * it waits until consistent source and destination blocks are read before applying the operator.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// When called from applyAsInt, the caller's fence is still held, so two fences are held
		// until this method returns.
		Object fence = acquireFence();
		try{
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);  // throw exception if destination is too small

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Here the spin-until-valid loops of the other operations are used, so this call waits
			// until both vectors yield a block and position that validate.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
			}

			DirectIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
			}

			final long srcPos = getPos(srcBlock, srcPostion, 2);
			final long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			long _src = srcPos;
			long _dst = dstPos;
			while(_src < maxUnroll) {
				// Same unrolled pass as applyAsInt; the operator runs once per int, in increasing
				// address order.
				applyOperation(operator, _src, _dst);

				applyOperation(operator, _src + 4L, _dst + 4L);

				applyOperation(operator, _src + 8L, _dst + 8L);

				applyOperation(operator, _src + 12L, _dst + 12L);

				_src += 16L;
				_dst += 16L;
			}

			// Process remaining values (input vector length not a multiple of the unroll size)
			if (maxPos != maxUnroll) {
				doRemains(operator, _src, _dst, maxPos);
			}
		}
		finally{
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the destination int, then the source int, and stores the operator's result back at the
	 * destination address; if the operator throws, ints already processed keep their new values.
	 */
	protected static void applyOperation(IntBinaryOperator operator, long srcPos, long dstPos) {
		UNSAFE.putInt(dstPos, operator.applyAsInt(UNSAFE.getInt(dstPos), UNSAFE.getInt(srcPos)));
	}

	/**
	 * Applies the operator one int at a time from srcPos up to but not including maxPos; the
	 * parameters are local copies, so the caller's pointers are unchanged, and nothing happens
	 * when srcPos is already at or past maxPos.
	 */
	protected static void doRemains(IntBinaryOperator operator, long srcPos, long dstPos, long maxPos) {
		while(srcPos < maxPos) {
			applyOperation(operator, srcPos, dstPos);
			srcPos += 4L;
			dstPos += 4L;
		}
	}

}
