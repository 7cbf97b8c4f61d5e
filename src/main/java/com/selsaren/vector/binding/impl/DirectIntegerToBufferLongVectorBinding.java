/*
 * Adds, subtracts, copies or combines through a caller's operator each int of a source vector,
 * read straight from memory with UNSAFE, into the long at the same index of a destination buffer
 * block. Every operation follows one path. It acquires a fence stamp, casts both vectors to their
 * block types and checks the destination against the source size. It then reads a block and
 * position pair per vector that validateBlock accepts, walks the source four ints per pass,
 * finishes the tail one int at a time, and releases the stamp in finally. Each int is widened to
 * long before the arithmetic, and among the apply methods only the long operator variant does
 * work.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a BlockVector containing int values to a BlockVector of BufferLongVectorBlock
 */
public class DirectIntegerToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int to the long at the same index of the destination, so dst[k] becomes
	 * dst[k] + src[k] for k from 0 to size - 1; for example dst 10 and src -3 give 7.
	 */
	@Override
	public void plus(IVector src, IVector dst) {
		// The stamp is released in finally on every exit, including an exception from checkIndex
		// or the block reads; a null stamp is skipped there, so nothing is released for it.
		Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			// The source size drives both loops; the destination is only checked against it, so
			// destination entries at or past that size are not written.
			int sizeFrom = blockSrc.size();
			// This runs before any read or write, so if checkIndex throws, the destination is left
			// unchanged.
			blockDst.checkIndex(0, sizeFrom);

			// The plain getters are tried first. Only when validateBlock rejects the pair does the
			// loop switch to the volatile getters, re-reading block and position together until
			// they validate, so the pair used below has always passed validateBlock.
			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			// Same retry for the destination pair; the loop has no retry limit and keeps spinning
			// for as long as validateBlock rejects the pair.
			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// posF is a raw address for UNSAFE.getInt and moves 4 bytes per int, while the
			// destination is addressed by element index bTo + i; the two cursors advance in step,
			// one int and one long slot per element.
			long posF = getPos(blockFrom, posFrom, 2);
			// bTo is taken from the validated position, so it must be computed after the retry
			// loop above, never from the first unvalidated read.
			int bTo = ABlockVector.getBlockPosition(posTo);

			// max is the end address of the source data; the tail loop runs until posF reaches it.
			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			// Each pass reads offsets 0, 4, 8 and 12 from posF, so limitF must leave at least 16
			// bytes before max for every start below it. Example: with 7 ints, if limitF is posF +
			// 16 and max is posF + 28, one pass handles indices 0 to 3 and the tail loop handles 4
			// to 6.
			while (posF < limitF) {
				// getInt returns an int that is widened to long before the addition, so the sum
				// never wraps at int range; it can only wrap at long range.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + UNSAFE.getInt(posF));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) + UNSAFE.getInt(posF + 4));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) + UNSAFE.getInt(posF + 8));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) + UNSAFE.getInt(posF + 12));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				// Continues with the same i and posF left by the unrolled loop, so each element
				// between the start and max is processed exactly once.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + UNSAFE.getInt(posF));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Like plus, but negative source values count as 0 through Math.max(0, v): src 5 adds 5, src
	 * -5 adds nothing, so destination entries can only grow, up to long overflow.
	 */
	@Override
	public void plusPositiveValues(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				// Math.max runs on the int before widening; zero and positive values pass through
				// unchanged.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + Math.max(0, UNSAFE.getInt(posF)));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) + Math.max(0, UNSAFE.getInt(posF + 4)));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) + Math.max(0, UNSAFE.getInt(posF + 8)));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) + Math.max(0, UNSAFE.getInt(posF + 12)));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + Math.max(0, UNSAFE.getInt(posF)));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Adds only the negative part of each source value via Math.min(0, v): src -4 subtracts 4 from
	 * the destination, src 9 adds nothing.
	 */
	@Override
	public void plusNegativeValues(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				// Integer.MIN_VALUE passes Math.min unchanged and is added after widening, so it
				// lowers the long by 2147483648 with no int wrapping.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + Math.min(0, UNSAFE.getInt(posF)));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) + Math.min(0, UNSAFE.getInt(posF + 4)));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) + Math.min(0, UNSAFE.getInt(posF + 8)));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) + Math.min(0, UNSAFE.getInt(posF + 12)));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) + Math.min(0, UNSAFE.getInt(posF)));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts each source int from the matching destination long: dst 10 and src -3 give 13.
	 */
	@Override
	public void minus(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				// The int is widened before the subtraction, so subtracting Integer.MIN_VALUE adds
				// 2147483648 to the long rather than wrapping at int range.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - UNSAFE.getInt(posF));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) - UNSAFE.getInt(posF + 4));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) - UNSAFE.getInt(posF + 8));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) - UNSAFE.getInt(posF + 12));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - UNSAFE.getInt(posF));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts only positive source values: src 6 lowers the destination by 6, src -6 leaves it
	 * as it was.
	 */
	@Override
	public void minusPositiveValues(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - Math.max(0, UNSAFE.getInt(posF)));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) - Math.max(0, UNSAFE.getInt(posF + 4)));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) - Math.max(0, UNSAFE.getInt(posF + 8)));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) - Math.max(0, UNSAFE.getInt(posF + 12)));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - Math.max(0, UNSAFE.getInt(posF)));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts Math.min(0, v), which raises the destination by the magnitude of each negative
	 * source value: src -5 adds 5, src 5 adds nothing.
	 */
	@Override
	public void minusNegativeValues(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				// For Integer.MIN_VALUE this adds 2147483648, because the subtraction is done in
				// long arithmetic.
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - Math.min(0, UNSAFE.getInt(posF)));
				blockTo.writeLong(bTo + i + 1, blockTo.readLong(bTo + i + 1) - Math.min(0, UNSAFE.getInt(posF + 4)));
				blockTo.writeLong(bTo + i + 2, blockTo.readLong(bTo + i + 2) - Math.min(0, UNSAFE.getInt(posF + 8)));
				blockTo.writeLong(bTo + i + 3, blockTo.readLong(bTo + i + 3) - Math.min(0, UNSAFE.getInt(posF + 12)));
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			while (posF < max) {
				blockTo.writeLong(bTo + i, blockTo.readLong(bTo + i) - Math.min(0, UNSAFE.getInt(posF)));
				posF += 4;
				i++;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Overwrites the first size destination longs with the source ints, sign-extended: -1 is
	 * stored as the long -1, not as 4294967295. Unlike the other methods, the old destination
	 * values are never read.
	 */
	@Override
	public void copyFrom(IVector src, IVector dst) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posFi = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long maxPos = getMaxPos(posFi, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posFi, sizeFrom, 2, 16);
			int i = 0;
			while (posFi < limitF) {

				blockTo.writeLong(bTo + i, UNSAFE.getInt(posFi));
				blockTo.writeLong(bTo + i + 1, UNSAFE.getInt(posFi + 4));
				blockTo.writeLong(bTo + i + 2, UNSAFE.getInt(posFi + 8));
				blockTo.writeLong(bTo + i + 3, UNSAFE.getInt(posFi + 12));
				posFi += 4 * 4;
				i += 1 * 4;

			}

			// Remaining Items
			while (posFi < maxPos) {
				// The tail steps by Integer.BYTES, the same 4 bytes per element used by the
				// unrolled passes.
				blockTo.writeLong(bTo + i, UNSAFE.getInt(posFi));
				i++;
				posFi += Integer.BYTES;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	@Override
	public boolean equals(IVector src, IVector dst) {
		return false;
	}

	/**
	 * Throws on every call, before acquiring a fence or touching either vector.
	 */
	@Override
	public void applyAsInt(IVector src, IVector dst, IntBinaryOperator op) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Stores op.applyAsLong(dst[k], src[k]) into dst[k] for each index, with the source int
	 * widened to long; with op (a, b) -> a * b, dst 3 and src -2 give -6.
	 */
	@Override
	public void applyAsLong(IVector src, IVector dst, LongBinaryOperator op) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			// Unlike the arithmetic methods, a rejected pair does not spin here: the whole call
			// goes to slowApplyAsLong, which re-reads the size, repeats checkIndex, takes its own
			// stamp and retries with the volatile getters. The return still runs this method's
			// finally, so the outer stamp is released too.
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				slowApplyAsLong(src, dst, op);
				return;
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			// Same hand-off for the destination. Nothing has been written before this point, so
			// restarting in slowApplyAsLong applies op to each element only once.
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				slowApplyAsLong(src, dst, op);
				return;
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			// applyOperation takes the element index and the source address separately, so they
			// must stay paired: i + 1 goes with posF + 4, i + 3 with posF + 12. After the loop,
			// doRemains is skipped when max equals limitF, the case with no tail left.
			while (posF < limitF) {
				applyOperation(i, op, posF, blockTo, bTo);
				applyOperation(i + 1, op, posF + 4, blockTo, bTo);
				applyOperation(i + 2, op, posF + 8, blockTo, bTo);
				applyOperation(i + 3, op, posF + 12, blockTo, bTo);
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			if (max != limitF)
				doRemains(i, op, posF, blockTo, bTo, max);
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	@Override
	public void applyAsDouble(IVector src, IVector dst, DoubleBinaryOperator op) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector sourceVector, IVector destinationVector, FloatBinaryOperator op) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Runs the same traversal as applyAsLong, but re-reads each block and position with the
	 * volatile getters until validateBlock accepts them instead of giving up. It acquires its own
	 * stamp, so when called from applyAsLong two stamps are outstanding until it returns.
	 */
	protected void slowApplyAsLong(IVector src, IVector dst, LongBinaryOperator op) {
		Object stamp = acquireFence();
		try {
			// Get each blocks, validate and determine the positions
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> blockSrc = ((IBlockVector<DirectIntegerVectorBlock>) src);
			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> blockDst = ((IBlockVector<BufferLongVectorBlock>) dst);

			int sizeFrom = blockSrc.size();
			blockDst.checkIndex(0, sizeFrom);

			DirectIntegerVectorBlock blockFrom = blockSrc.getBlock();
			long posFrom = blockSrc.getPosition();
			if (!ABlockVector.validateBlock(blockFrom, posFrom)) {
				do {
					blockFrom = blockSrc.getBlockVolatile();
					posFrom = blockSrc.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockFrom, posFrom));
			}

			BufferLongVectorBlock blockTo = blockDst.getBlock();
			long posTo = blockDst.getPosition();
			if (!ABlockVector.validateBlock(blockTo, posTo)) {
				do {
					blockTo = blockDst.getBlockVolatile();
					posTo = blockDst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(blockTo, posTo));
			}

			// Initialize address and count
			long posF = getPos(blockFrom, posFrom, 2);
			int bTo = ABlockVector.getBlockPosition(posTo);

			long max = getMaxPos(posF, sizeFrom, 2);

			// Unroll the loop 4 times
			long limitF = getMaxUnroll(posF, sizeFrom, 2, 16);
			int i = 0;
			while (posF < limitF) {
				applyOperation(i, op, posF, blockTo, bTo);
				applyOperation(i + 1, op, posF + 4, blockTo, bTo);
				applyOperation(i + 2, op, posF + 8, blockTo, bTo);
				applyOperation(i + 3, op, posF + 12, blockTo, bTo);
				posF += 4 * 4;
				i += 1 * 4;
			}

			// Remaining Items
			if (max != limitF)
				doRemains(i, op, posF, blockTo, bTo, max);
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Applies the long operation on a given value
	 *
	 * @see LongBinaryOperator
	 * @param i
	 *            the index offset
	 * @param op
	 *            the binary operator
	 * @param posF
	 *            the source position
	 * @param blockTo
	 *            the destination block
	 * @param bTo
	 *            the base offset of the block vector
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator op, final long posF,
			final BufferLongVectorBlock blockTo, final int bTo) {
		// The current long is the first operand and the widened int the second, so order matters
		// for a non-commutative op: with (a, b) -> a - b, dst 10 and src 4 store 6.
		blockTo.writeLong(bTo + i, op.applyAsLong(blockTo.readLong(bTo + i), UNSAFE.getInt(posF)));
	}

	/**
	 * Applies the long operation on a given value until the maxPos is reached.
	 *
	 * @see LongBinaryOperator
	 * @param i
	 *            the index offset
	 * @param op
	 *            the binary operator
	 * @param posF
	 *            the source position
	 * @param blockTo
	 *            the destination block
	 * @param bTo
	 *            the base offset of the block vector
	 * @param maxPos
	 *            the maxPosition
	 */
	protected static void doRemains(int i, final LongBinaryOperator op, long posF, final BufferLongVectorBlock blockTo,
			final int bTo, final long maxPos) {
		// i and posF are local copies, so the caller's counters do not change. Each pass handles
		// one element, 4 source bytes and one destination slot, and nothing happens if posF
		// already reaches maxPos.
		while (posF < maxPos) {
			applyOperation(i, op, posF, blockTo, bTo);
			i++;
			posF += 4;
		}
	}
}
