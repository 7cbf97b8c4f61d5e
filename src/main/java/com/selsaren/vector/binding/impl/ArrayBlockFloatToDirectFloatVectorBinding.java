/*
 * Performs element-wise float arithmetic where the source is a block vector backed by
 * ArrayFloatVector blocks read through readFloat, and the destination is a block vector of
 * DirectFloatVectorBlock whose floats are read and written at raw addresses through UNSAFE. The
 * add, subtract, copy and apply methods share one sequence. They cast both vectors, range-check
 * the destination against the source length, and settle on a block/position pair for each side
 * that passes validateBlock. They then turn the destination pair into a starting address with
 * getPos. Source index i and destination address dstPos then advance together, four floats per
 * pass and then singly, and the destination is overwritten in place.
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
 * Only the float path is supported: the int, long and double apply variants throw, and every
 * supported method treats source as the right-hand operand and destination as the accumulator.
 */
public class ArrayBlockFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float into the matching destination float, so destination[k] becomes
	 * destination[k] + source[k] for k from 0 to size - 1.
	 */
	@Override
	public void plus(IVector source, IVector destination) {

		// The casts fix the concrete block types. A vector that is not an IBlockVector fails here
		// with ClassCastException. A wrong block type fails only when getBlock's result is
		// assigned to the typed local.
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		// UNSAFE does no bounds checking, so this check on the destination for indices 0 to srcLen
		// is what keeps the raw writes below inside the destination's range.
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The plain getters are tried first. Only when the pair does not validate does the loop
		// re-read both values through the volatile getters, spinning until the block and position
		// read together pass validateBlock.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		// Source elements are addressed by an int offset inside the array block plus the running
		// index i. Destination elements are addressed by an absolute byte address that advances 4
		// bytes per float.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		// The shift argument 2 matches the 4-byte float stride, the same srcLen << 2 byte length
		// that equals computes inline, so maxPos is the address just past the last destination
		// float.
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		// maxUnroll is where the four-at-a-time loop stops. Each pass touches dstPos through
		// dstPos + 12, so it must leave room for a whole group of four.
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Element i of the source pairs with the float at dstPos, i + 1 with dstPos + 4 and so
			// on. dstPos moves 16 bytes and i moves 4 per pass, keeping the two in step.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) + srcBlock.readFloat(srcBlockAddr + i + 1));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) + srcBlock.readFloat(srcBlockAddr + i + 2));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) + srcBlock.readFloat(srcBlockAddr + i + 3));

			dstPos += 16L;
			i += 4;
		}

		// The tail finishes whatever the unrolled loop left, one float at a time. For example, 10
		// floats with the unrolled loop stopping after two passes would leave 2 single steps here,
		// ending at start + 40.
		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Adds only the positive part of each source value. For destination 5, source 3 gives 8 while
	 * source -3 gives 5.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Math.max(0f, x) turns negatives into 0f, but a NaN source still propagates NaN into
			// the destination.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));

			dstPos += 16L;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Adds only the negative part of each source value. For destination 5, source -3 gives 2 while
	 * source 3 leaves 5.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Math.min(0f, x) keeps negatives and maps positives to 0f, so only negative sources
			// change the destination.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) + Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) + Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) + Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));

			dstPos += 16L;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Subtracts each source float from the matching destination float, destination[k] - source[k],
	 * with the same address walk as plus.
	 */
	@Override
	public void minus(IVector source, IVector destination) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Operand order matters: the destination value is the minuend and the source value is
			// the subtrahend.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) - srcBlock.readFloat(srcBlockAddr + i + 1));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) - srcBlock.readFloat(srcBlockAddr + i + 2));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) - srcBlock.readFloat(srcBlockAddr + i + 3));

			dstPos += 16L;
			i += 4;
		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Subtracts only the positive part of each source value. For destination 5, source 3 gives 2
	 * while source -3 leaves 5.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Negative sources clamp to 0f and leave the destination unchanged.
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));

			dstPos += 16L;
			i += 4;

		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Subtracts only the negative part, which raises the destination. For destination 5, source -3
	 * gives 5 - (-3) = 8, while source 3 leaves 5.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Math.min(0f, x) is never positive, so these subtractions can only keep or increase
			// each destination value (NaN aside).
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
			UNSAFE.putFloat(dstPos + 4L, UNSAFE.getFloat(dstPos + 4L) - Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
			UNSAFE.putFloat(dstPos + 8L, UNSAFE.getFloat(dstPos + 8L) - Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
			UNSAFE.putFloat(dstPos + 12L, UNSAFE.getFloat(dstPos + 12L) - Math.min(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));

			dstPos += 16L;
			i += 4;

		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0f, srcBlock.readFloat(srcBlockAddr + i)));
			dstPos += 4L;
			i += 1;
		}
	}

	/**
	 * Overwrites the first srcLen destination floats with the source floats without reading the
	 * old destination contents.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			// Unlike the arithmetic methods, these writes do not depend on UNSAFE.getFloat, so the
			// prior destination contents are irrelevant.
			UNSAFE.putFloat(dstPos, srcBlock.readFloat(srcBlockAddr + i));
			UNSAFE.putFloat(dstPos + 4L, srcBlock.readFloat(srcBlockAddr + i + 1));
			UNSAFE.putFloat(dstPos + 8L, srcBlock.readFloat(srcBlockAddr + i + 2));
			UNSAFE.putFloat(dstPos + 12L, srcBlock.readFloat(srcBlockAddr + i + 3));

			dstPos += 16L;
			i += 4;

		}

		while(dstPos < maxPos) {
			UNSAFE.putFloat(dstPos, srcBlock.readFloat(srcBlockAddr + i));
			dstPos += 4L;
			i += 1;
		}

	}

	/**
	 * Returns true when both vectors have the same size and every float pair has the same
	 * floatToIntBits value.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {

		// The size test runs before the casts, so vectors of different lengths return false
		// without touching either block.
		if(source.size() != destination.size()) {
			return false;
		}

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		// With sizes already equal this check covers the same 0 to srcLen range used by the
		// read-only loop below.
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		// Despite its name, this is the end address of the whole range (srcLen floats of 4 bytes
		// each), so the comparison loop runs without unrolling.
		final long maxUnroll = dstPos + ((long) srcLen << 2);

		int i = 0;

		// Compare the bit patterns one element at a time.
		while(dstPos < maxUnroll) {
			// floatToIntBits maps every NaN to one canonical pattern, so NaN matches NaN. 0.0f and
			// -0.0f have different bits, so they do not match. The first mismatch returns false
			// immediately.
			if(Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i)) != Float.floatToIntBits(UNSAFE.getFloat(dstPos))) {
				return false;
			}
			dstPos += 4L;
			i += 1;
		}

		return true;

	}

	/**
	 * The int, long and double variants throw UnsupportedOperationException naming the runtime
	 * class, because this binding only handles float elements.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, final IntBinaryOperator operator) {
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
	 * Stores operator.applyAsFloat(destination value, source value) back into each destination
	 * slot. Unlike the other methods, it does not spin when the first read of either
	 * block/position pair fails validation.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, final FloatBinaryOperator operator) {

		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final ArrayFloatVector srcBlock = src.getBlock();
		final long srcPostion = src.getPosition();
		// On a failed validation, the method hands the whole call to slowApplyAsFloat, which
		// repeats the setup with the volatile re-read loops. No element has been written yet at
		// this point, so restarting is harmless.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			this.slowApplyAsFloat(source, destination, operator);
			return;
		}

		final DirectFloatVectorBlock dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();
		// The source pair has already validated here, but slowApplyAsFloat still re-reads both
		// sides from scratch rather than reusing it.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			this.slowApplyAsFloat(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4L);
			applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8L);
			applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12L);

			dstPos += 16L;
			i += 4;

		}

		// doRemains is called only when maxPos and maxUnroll differ, that is, when some floats lie
		// past the unrolled range.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
		}

	}

	/**
	 * Fallback for applyAsFloat. It performs the same checks and walk, but it obtains each
	 * block/position pair by spinning on the volatile getters until validateBlock accepts it.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, final FloatBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;

		final int srcLen = src.size();
		// The range check is repeated here because this method can be entered with vectors whose
		// state changed since applyAsFloat checked them.
		dst.checkIndex(0, srcLen);

		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {}
		}

		DirectFloatVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Final address
		long dstPos = getPos(dstBlock, dstPostion, 2);
		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;

		// Use unrolled version until we reach remaining elements.
		while(dstPos < maxUnroll) {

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
	 * Handles one element. It reads the float at dstPos and source index srcBlockAddr + i, passes
	 * them to the operator in that order, and writes the result back at dstPos.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator,
			ArrayFloatVector srcBlock, int srcBlockAddr, long dstPos) {
		// The operator's first argument is the current destination value. For example, a
		// subtracting operator computes destination - source, not source - destination.
		UNSAFE.putFloat(dstPos, operator.applyAsFloat(UNSAFE.getFloat(dstPos), srcBlock.readFloat(srcBlockAddr + i)));
	}

	/**
	 * Processes the floats from dstPos up to maxPos one at a time, advancing 4 bytes and one
	 * source index per step. It does nothing when dstPos is already at or beyond maxPos.
	 */
	protected static void doRemains(int i, FloatBinaryOperator operator, ArrayFloatVector srcBlock, int srcBlockAddr,
			long dstPos, long maxPos) {
		while(dstPos < maxPos) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			dstPos += 4L;
			i += 1;
		}
	}
}
