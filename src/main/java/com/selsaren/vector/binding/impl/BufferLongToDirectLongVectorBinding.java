/*
 * Adds, subtracts, copies, compares and combines long elements from a buffer-backed source vector
 * into a direct-memory destination vector, writing the destination through raw Unsafe addresses.
 * Each supported operation takes a fence and casts both vectors to their block types. It then
 * bounds the destination by the source length, fetches a block and position for each side, and
 * walks the destination eight bytes at a time while reading the source by element index. Most
 * loops handle four elements per pass and then finish the rest one at a time. applyAsLong falls
 * back to slowApplyAsLong when a block does not validate, and both share applyOperation and
 * doRemains for the per-element work.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own; UNSAFE, the fence calls and the address helpers are inherited.
 * Every method treats the source as a buffer long vector and the destination as a direct long
 * vector.
 */
public class BufferLongToDirectLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector src, IVector dst) {
		// acquireFence may return null, so the finally block releases only a non-null fence; that
		// release runs on every exit, including a throw from checkIndex.
		final Object fence = acquireFence();
				try {
		// These casts accept any IBlockVector; a block of the wrong class surfaces as a
		// ClassCastException where getBlock's result is stored in the typed local below.
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		// The source length drives the whole walk, so only the first size destination elements are
		// touched and any longer tail of dst keeps its values.
		final int size = srcVector.size();
		
		// checkIndex is called with 0 and size before any raw write, because the Unsafe stores
		// below do no bounds checks of their own.
		dstVector.checkIndex(0, size);

		// The plain getters are tried first; only if validateBlock rejects that block and position
		// pair are both re-read through the volatile getters, repeating until a pair passes.
		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		// The destination pair is fetched and validated the same way, independently of the source.
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		// The source is addressed by element index from srcPos, while the destination is addressed
		// in bytes, so index and dstAddress move in step: one element per eight bytes.
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		// The shift of 3 scales element counts to bytes for eight-byte longs; maxAddress ends the
		// walk and maxUnrollAddress marks where whole groups of four stop.
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			// Each pass reads and writes bytes dstAddress through dstAddress + 31, so this loop
			// relies on maxUnrollAddress leaving room for a full group. If, say, size is 10 and
			// maxUnrollAddress lies 64 bytes past the start, two passes cover elements 0 to 7.
			while (dstAddress < maxUnrollAddress) {
				// Plain long addition wraps on overflow, so Long.MAX_VALUE plus 1 stores
				// Long.MIN_VALUE.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + srcBlock.readLong(srcPos + index));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) + srcBlock.readLong(srcPos + index + 1));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) + srcBlock.readLong(srcPos + index + 2));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) + srcBlock.readLong(srcPos + index + 3));
				dstAddress += 32;
				index += 4;
			}

			// The tail loop finishes the elements left after the last full group, such as 8 and 9
			// in the size-10 case; with size 0 neither loop runs.
			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + srcBlock.readLong(srcPos + index));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}
	
	@Override
	public void plusPositiveValues(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		// Same retry as in plus: plain reads first, then volatile re-reads until validateBlock
		// accepts the pair.
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// Math.max(0, v) turns negative source values into zero, so a destination of 5
				// becomes 9 for a source of 4 and stays 5 for a source of -3.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + Math.max(0, srcBlock.readLong(srcPos + index)));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) + Math.max(0, srcBlock.readLong(srcPos + index + 1)));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) + Math.max(0, srcBlock.readLong(srcPos + index + 2)));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) + Math.max(0, srcBlock.readLong(srcPos + index + 3)));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + Math.max(0, srcBlock.readLong(srcPos + index)));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}

	@Override
	public void plusNegativeValues(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// Math.min(0, v) keeps only negative source values: a destination of 5 becomes 2
				// for a source of -3 and stays 5 for a source of 4.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + Math.min(0, srcBlock.readLong(srcPos + index)));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) + Math.min(0, srcBlock.readLong(srcPos + index + 1)));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) + Math.min(0, srcBlock.readLong(srcPos + index + 2)));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) + Math.min(0, srcBlock.readLong(srcPos + index + 3)));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) + Math.min(0, srcBlock.readLong(srcPos + index)));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}
	
	@Override
	public void minus(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// Subtraction wraps as well, so Long.MIN_VALUE minus 1 stores Long.MAX_VALUE.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - srcBlock.readLong(srcPos + index));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) - srcBlock.readLong(srcPos + index + 1));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) - srcBlock.readLong(srcPos + index + 2));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) - srcBlock.readLong(srcPos + index + 3));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - srcBlock.readLong(srcPos + index));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}
	
	@Override
	public void minusPositiveValues(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// Only positive source values are subtracted: 5 with a source of 4 gives 1, while
				// a source of -3 leaves 5.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - Math.max(0, srcBlock.readLong(srcPos + index)));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) - Math.max(0, srcBlock.readLong(srcPos + index + 1)));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) - Math.max(0, srcBlock.readLong(srcPos + index + 2)));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) - Math.max(0, srcBlock.readLong(srcPos + index + 3)));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - Math.max(0, srcBlock.readLong(srcPos + index)));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}

	@Override
	public void minusNegativeValues(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// Subtracting Math.min(0, v) adds the magnitude of a negative source value: 5 with
				// a source of -3 becomes 8, and a source of 4 leaves 5.
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - Math.min(0, srcBlock.readLong(srcPos + index)));
				UNSAFE.putLong(dstAddress + 8, UNSAFE.getLong(dstAddress + 8) - Math.min(0, srcBlock.readLong(srcPos + index + 1)));
				UNSAFE.putLong(dstAddress + 16, UNSAFE.getLong(dstAddress + 16) - Math.min(0, srcBlock.readLong(srcPos + index + 2)));
				UNSAFE.putLong(dstAddress + 24, UNSAFE.getLong(dstAddress + 24) - Math.min(0, srcBlock.readLong(srcPos + index + 3)));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, UNSAFE.getLong(dstAddress) - Math.min(0, srcBlock.readLong(srcPos + index)));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}
	
	@Override
	public void copyFrom(IVector src, IVector dst) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();
		
		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}
		
		final int srcPos = ABlockVector.getBlockPosition(srcPosition);
		
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		
		{
			int index = 0;

			while (dstAddress < maxUnrollAddress) {
				// The destination is overwritten without being read, so its prior contents have no
				// effect on the result.
				UNSAFE.putLong(dstAddress, srcBlock.readLong(srcPos + index));
				UNSAFE.putLong(dstAddress + 8, srcBlock.readLong(srcPos + index + 1));
				UNSAFE.putLong(dstAddress + 16, srcBlock.readLong(srcPos + index + 2));
				UNSAFE.putLong(dstAddress + 24, srcBlock.readLong(srcPos + index + 3));
				dstAddress += 32;
				index += 4;
			}

			while (dstAddress < maxAddress) {
				UNSAFE.putLong(dstAddress, srcBlock.readLong(srcPos + index));
				dstAddress += 8;
				index++;
			}
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}
	
	@Override
	public boolean equals(IVector src, IVector dst) {
		final Object fence = acquireFence();
		try {
			// A length mismatch returns false before any cast or block access; the finally block
			// still releases the fence.
			if(src.size() != dst.size()) {
				return false;
			}
			
			final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
			final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

			final int size = srcVector.size();
			
			// checkIndex still runs here even though the sizes already match, so a destination
			// that rejects the range throws rather than returning.
			dstVector.checkIndex(0, size);

			BufferLongVectorBlock srcBlock = srcVector.getBlock();
			long srcPosition = srcVector.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				do {
					srcBlock = srcVector.getBlockVolatile();
					srcPosition = srcVector.getPositionVolatile();
				}
				while(!ABlockVector.validateBlock(srcBlock, srcPosition));
			}
			
			DirectLongVectorBlock dstBlock = dstVector.getBlock();
			long dstPosition = dstVector.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				do {
					dstBlock = dstVector.getBlockVolatile();
					dstPosition = dstVector.getPositionVolatile();
				}
				while(!ABlockVector.validateBlock(dstBlock, dstPosition));
			}
			
			final int srcPos = ABlockVector.getBlockPosition(srcPosition);
			
			long dstAddress = getPos(dstBlock, dstPosition, 3);
			// The end address is computed inline, with a long cast so a large size does not
			// overflow int; size 2^28 shifted by 3 is 2^31, already past Integer.MAX_VALUE.
			final long maxAddress = dstAddress + ((long) size << 3);
			
			int index = 0;
			// No unrolling here, because the walk stops at the first differing element; two empty
			// vectors skip the loop and compare equal.
			while (dstAddress < maxAddress) {
				if(srcBlock.readLong(srcPos + index) != UNSAFE.getLong(dstAddress)) {
					return false;
				}
				dstAddress += 8;
				index++;
			}
			// Reached only when every element pair matched.
			return true;
		}finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only long operations exist for this pairing; the int, double and float variants throw before
	 * touching either vector.
	 */
	@Override
	public void applyAsInt(IVector src, IVector dst, IntBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector src, IVector dst, LongBinaryOperator op) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();

		dstVector.checkIndex(0, size);

		// An invalid block falls back to the path that re-reads the blocks through volatile accesses
		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		// Unlike the other methods, this one does not retry inline. slowApplyAsLong takes a fence
		// of its own and redoes the size check and block fetch with the retry loops, all before
		// this method's finally releases the outer fence.
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			slowApplyAsLong(src, dst, op);
			return;
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			slowApplyAsLong(src, dst, op);
			return;
		}

		final int srcPos = ABlockVector.getBlockPosition(srcPosition);

		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);
		
		int index = 0;

		while (dstAddress < maxUnrollAddress) {
			// applyOperation passes the current destination value as op's first argument and the
			// source value as the second, so (a, b) -> a - b reproduces minus.
			applyOperation(index, op, srcBlock, srcPos, dstAddress);
			applyOperation(index + 1, op, srcBlock, srcPos, dstAddress + 8);
			applyOperation(index + 2, op, srcBlock, srcPos, dstAddress + 16);
			applyOperation(index + 3, op, srcBlock, srcPos, dstAddress + 24);
			dstAddress += 32;
			index += 4;
		}

		// When the two bounds are equal, the unrolled loop has already reached the end and the
		// tail call is skipped.
		if (maxAddress != maxUnrollAddress) {
			doRemains(index, op, srcBlock, srcPos, dstAddress, maxAddress);
		}
				}finally {
					if (fence != null)
						releaseFence(fence);
				}
	}

	@Override
	public void applyAsDouble(IVector src, IVector dst, DoubleBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector src, IVector dst, FloatBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same walk as the fast path in applyAsLong, except that a rejected block or position is
	 * re-read through the volatile getters until validateBlock passes, instead of handing off
	 * again.
	 */
	protected void slowApplyAsLong(IVector src, IVector dst, LongBinaryOperator op) {
		final Object fence = acquireFence();
				try {
		final IBlockVector<BufferLongVectorBlock> srcVector = (IBlockVector<BufferLongVectorBlock>) src;
		final IBlockVector<DirectLongVectorBlock> dstVector = (IBlockVector<DirectLongVectorBlock>) dst;

		final int size = srcVector.size();

		dstVector.checkIndex(0, size);

		BufferLongVectorBlock srcBlock = srcVector.getBlock();
		long srcPosition = srcVector.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPosition)) {
			do {
				srcBlock = srcVector.getBlockVolatile();
				srcPosition = srcVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(srcBlock, srcPosition));
		}
		
		DirectLongVectorBlock dstBlock = dstVector.getBlock();
		long dstPosition = dstVector.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPosition)) {
			do {
				dstBlock = dstVector.getBlockVolatile();
				dstPosition = dstVector.getPositionVolatile();
			}
			while(!ABlockVector.validateBlock(dstBlock, dstPosition));
		}

		final int srcPos = ABlockVector.getBlockPosition(srcPosition);

		// Addresses are recomputed from the freshly validated destination pair, not carried over
		// from the caller's failed attempt.
		long dstAddress = getPos(dstBlock, dstPosition, 3);
		final long maxAddress = getMaxPos(dstAddress, size, 3);
		final long maxUnrollAddress = getMaxUnroll(dstAddress, size, 3, 32);

		int index = 0;

		while (dstAddress < maxUnrollAddress) {
			applyOperation(index, op, srcBlock, srcPos, dstAddress);
			applyOperation(index + 1, op, srcBlock, srcPos, dstAddress + 8);
			applyOperation(index + 2, op, srcBlock, srcPos, dstAddress + 16);
			applyOperation(index + 3, op, srcBlock, srcPos, dstAddress + 24);
			dstAddress += 32;
			index += 4;
		}

		if (maxAddress != maxUnrollAddress) {
			doRemains(index, op, srcBlock, srcPos, dstAddress, maxAddress);
		}
		}finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Reads the destination long at dstAddress and the source element at srcPos + index, and
	 * stores op's result back at dstAddress; any exception from op leaves earlier elements already
	 * written.
	 */
	protected static void applyOperation(int index, LongBinaryOperator op, BufferLongVectorBlock srcBlock, int srcPos, long dstAddress) {
		UNSAFE.putLong(dstAddress, op.applyAsLong(UNSAFE.getLong(dstAddress), srcBlock.readLong(srcPos + index)));
	}

	/**
	 * Handles one element per step from dstAddress up to maxAddress, advancing the address by
	 * eight bytes and the index by one; both are parameters passed by value, so the caller's
	 * copies do not move.
	 */
	protected static void doRemains(int index, LongBinaryOperator op, BufferLongVectorBlock srcBlock, int srcPos, long dstAddress, long maxAddress) {
		while (dstAddress < maxAddress) {
			applyOperation(index, op, srcBlock, srcPos, dstAddress);
			dstAddress += 8;
			index++;
		}
	}
}
