/*
 * Performs element-wise arithmetic, copy, comparison and custom-operator work from a block vector
 * holding ArrayLongVector blocks into a block vector whose DirectLongVectorBlock blocks are
 * reached by raw memory addresses. Each operation casts its two IVector arguments and checks that
 * the destination accepts indices 0 to srcLen. It then settles on a current block and position for
 * each side and walks the destination in 8-byte steps through UNSAFE, while indexing the source
 * block by element. Each updating operation handles four longs per loop step and finishes the rest
 * one at a time. No fields hold state: block, position and size are re-read from the vectors on
 * every call, and the updating operations write the destination in place.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * AVectorBinding with source {@link IVector} {@link ArrayLongVector} <br>&<br>
 * destination {@link IVector} {@link DirectLongVectorBlock}
 */
public class ArrayBlockLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the matching destination element, dst[k] = dst[k] + src[k] for k
	 * from 0 up to srcLen, with ordinary long wrap-around on overflow, e.g. Long.MAX_VALUE + 1
	 * becomes Long.MIN_VALUE. The sibling methods below follow the same steps and differ only in
	 * the expression written back.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {

		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		// Only the IBlockVector part of this cast is checked at run time; the block type is
		// checked where getBlock() is assigned below, so a mismatched block type surfaces there as
		// a ClassCastException.
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		// srcLen alone sets how many elements are processed; the destination is only required,
		// through checkIndex(0, srcLen), to accept that range.
		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		// The first read uses the plain getters, which is enough when the block and position
		// already agree.
		long srcPostion = src.getPosition();

		// When validateBlock rejects the pair, spin on the volatile getters until a block and a
		// position that validate together are observed; the loop has no limit and keeps retrying
		// for as long as the vector reports an invalid pair.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		// The destination is resolved the same way, but only after the source, so the two pairs
		// are read at different moments.
		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		// maxPos is the address where the destination walk ends and maxUnroll the address where
		// the four-at-a-time loop stops; both come from the same start dstPos, srcLen and the
		// shift of 3 for 8-byte longs, with 32 bytes per unrolled step.
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		// i is the element offset into the source block and moves in lockstep with dstPos: each 8
		// bytes of destination address is one source element, so i equals (dstPos - start) / 8
		// throughout.
		int i = 0;
		// Worked case: if maxUnroll sits 64 bytes past the start, this loop runs twice, updating
		// elements 0 to 7 and leaving i at 8 and dstPos at start + 64 for the tail loop below.
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcBlock.readLong(srcBlockAddr + i));
			// Each write reads the destination word and stores the sum back at the same address,
			// so the four slots in one step are independent of each other.
			UNSAFE.putLong(dstPos + 8L, UNSAFE.getLong(dstPos + 8L) + srcBlock.readLong(srcBlockAddr + i + 1));
			UNSAFE.putLong(dstPos + 16L,
					UNSAFE.getLong(dstPos + 16L) + srcBlock.readLong(srcBlockAddr + i + 2));
			UNSAFE.putLong(dstPos + 24L,
					UNSAFE.getLong(dstPos + 24L) + srcBlock.readLong(srcBlockAddr + i + 3));
		}

		// The tail loop resumes from the dstPos and i left by the unrolled loop and handles the
		// remaining elements singly until maxPos.
		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcBlock.readLong(srcBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each source element: Math.max(0, x) turns negatives into 0,
	 * so dst 5 with src -3 stays 5 while src 4 gives 9.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) + Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			UNSAFE.putLong(dstPos + 8L, UNSAFE.getLong(dstPos + 8L)
					+ Math.max(0, srcBlock.readLong(srcBlockAddr + i + 1)));
			UNSAFE.putLong(dstPos + 16L, UNSAFE.getLong(dstPos + 16L)
					+ Math.max(0, srcBlock.readLong(srcBlockAddr + i + 2)));
			UNSAFE.putLong(dstPos + 24L, UNSAFE.getLong(dstPos + 24L)
					+ Math.max(0, srcBlock.readLong(srcBlockAddr + i + 3)));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) + Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each source element: Math.min(0, x) turns positives into 0,
	 * so dst 5 with src 4 stays 5 while src -3 gives 2.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) + Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			UNSAFE.putLong(dstPos + 8L, UNSAFE.getLong(dstPos + 8L)
					+ Math.min(0, srcBlock.readLong(srcBlockAddr + i + 1)));
			UNSAFE.putLong(dstPos + 16L, UNSAFE.getLong(dstPos + 16L)
					+ Math.min(0, srcBlock.readLong(srcBlockAddr + i + 2)));
			UNSAFE.putLong(dstPos + 24L, UNSAFE.getLong(dstPos + 24L)
					+ Math.min(0, srcBlock.readLong(srcBlockAddr + i + 3)));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) + Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts each source element from the destination element, dst[k] = dst[k] - src[k],
	 * wrapping on overflow like any long subtraction, e.g. Long.MIN_VALUE - 1 becomes
	 * Long.MAX_VALUE.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcBlock.readLong(srcBlockAddr + i));
			UNSAFE.putLong(dstPos + 8L,
					UNSAFE.getLong(dstPos + 8L) - srcBlock.readLong(srcBlockAddr + i + 1));
			UNSAFE.putLong(dstPos + 16L,
					UNSAFE.getLong(dstPos + 16L) - srcBlock.readLong(srcBlockAddr + i + 2));
			UNSAFE.putLong(dstPos + 24L,
					UNSAFE.getLong(dstPos + 24L) - srcBlock.readLong(srcBlockAddr + i + 3));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcBlock.readLong(srcBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part of each source element: dst 10 with src 4 gives 6, while
	 * src -4 leaves 10.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) - Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			UNSAFE.putLong(dstPos + 8L, UNSAFE.getLong(dstPos + 8L)
					- Math.max(0, srcBlock.readLong(srcBlockAddr + i + 1)));
			UNSAFE.putLong(dstPos + 16L, UNSAFE.getLong(dstPos + 16L)
					- Math.max(0, srcBlock.readLong(srcBlockAddr + i + 2)));
			UNSAFE.putLong(dstPos + 24L, UNSAFE.getLong(dstPos + 24L)
					- Math.max(0, srcBlock.readLong(srcBlockAddr + i + 3)));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) - Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts the negative part, Math.min(0, x), so negative sources raise the destination: dst
	 * 10 with src -4 gives 14, while src 4 leaves 10. For a source of Long.MIN_VALUE the
	 * subtraction wraps.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) - Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			UNSAFE.putLong(dstPos + 8L, UNSAFE.getLong(dstPos + 8L)
					- Math.min(0, srcBlock.readLong(srcBlockAddr + i + 1)));
			UNSAFE.putLong(dstPos + 16L, UNSAFE.getLong(dstPos + 16L)
					- Math.min(0, srcBlock.readLong(srcBlockAddr + i + 2)));
			UNSAFE.putLong(dstPos + 24L, UNSAFE.getLong(dstPos + 24L)
					- Math.min(0, srcBlock.readLong(srcBlockAddr + i + 3)));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos,
					UNSAFE.getLong(dstPos) - Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the destination elements with the source values without reading their old
	 * contents; otherwise it uses the same resolution and loop bounds as the arithmetic methods.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four

			UNSAFE.putLong(dstPos, srcBlock.readLong(srcBlockAddr + i));
			UNSAFE.putLong(dstPos + 8L, srcBlock.readLong(srcBlockAddr + i + 1));
			UNSAFE.putLong(dstPos + 16L, srcBlock.readLong(srcBlockAddr + i + 2));
			UNSAFE.putLong(dstPos + 24L, srcBlock.readLong(srcBlockAddr + i + 3));
		}

		for (; dstPos < maxPos; dstPos += 8L, i++) {
			UNSAFE.putLong(dstPos, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	/**
	 * Compares element by element and returns false on the first mismatch. Because the sizes are
	 * checked first, srcLen also equals the destination size, so a true result covers the whole
	 * destination.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {
		// simple size comparison
		if (source.size() != destination.size()) {
			return false;
		}

		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		// The end address is computed inline as start + srcLen * 8 bytes. The (long) cast keeps
		// the shift from overflowing int for large lengths. For example, srcLen 5 gives start +
		// 40, so the loop visits five words; this loop is not unrolled.
		final long maxUnroll = dstPos + ((long) srcLen << 3);
		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 8L, i++) {
			if (srcBlock.readLong(srcBlockAddr + i) != UNSAFE.getLong(dstPos)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only long-valued operators are supported for this pairing; the int, double and float
	 * variants throw UnsupportedOperationException without touching either vector.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination,
			final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each destination element with operator.applyAsLong(dstValue, srcValue). The
	 * destination value is the left argument, so for (a, b) -> a - b the result is dst - src, e.g.
	 * dst 7 with src 2 gives 5.
	 */
	@Override
	public void applyAsLong(final IVector source, final IVector destination,
			final LongBinaryOperator operator) {
		// get the source and the destination
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks, falling back to the slow path if one is not valid
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		// Unlike the fixed operations, this path does not spin: on an invalid source pair it hands
		// the whole call to slowApplyAsLong and returns. Nothing has been written yet, so the slow
		// path starts from unchanged data.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;

		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// The destination is checked only after the source passed; a failure here also sends the
		// entire operation to the slow path, which re-checks both sides.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);
		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		// The operator runs once per element in ascending index order: i, i + 1, i + 2, i + 3,
		// then the next group.
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8L);
			applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16L);
			applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24L);

		}

		// doRemains is needed only when the unrolled loop stopped short of maxPos; when the two
		// are equal, every element has already been processed.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
		}
	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination,
			final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector source, final IVector destination,
			final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Retry path for applyAsLong: the same traversal, but it waits in the volatile retry loops
	 * until both vectors report a valid block and position instead of giving up.
	 */
	protected void slowApplyAsLong(final IVector source, final IVector destination,
			final LongBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> src = (IBlockVector<ArrayLongVector>) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;

		final int srcLen = src.size();

		// check the indexer
		dst.checkIndex(0, srcLen);

		// resolve the current blocks
		ArrayLongVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		DirectLongVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		// compute first position for current src block

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// again first position in the current block
		long dstPos = getPos(dstBlock, dstPostion, 3);

		final long maxPos = getMaxPos(dstPos, srcLen, 3);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;
		for (; dstPos < maxUnroll; dstPos += 32L, i += 4) {
			// loop unrolled by four
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8L);
			applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16L);
			applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24L);
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
		}
	}

	/**
	 * Single-element step shared by both paths: it reads the destination long at dstPos, combines
	 * it with source element srcBlockAddr + i and stores the result back at dstPos.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator,
			final ArrayLongVector srcBlock, final int srcBlockAddr,
			final long dstPos) {
		UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos),
				srcBlock.readLong(srcBlockAddr + i)));
	}

	/**
	 * Finishes the elements after the last full group of four, advancing dstPos by 8 bytes and i
	 * by one per element. Both are parameters, so the caller's copies do not change.
	 */
	protected static void doRemains(int i, final LongBinaryOperator operator,
			final ArrayLongVector srcBlock, final int srcBlockAddr,
			long dstPos, final long maxPos) {
		for (; dstPos < maxPos; dstPos += 8L, i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
		}
	}
}
