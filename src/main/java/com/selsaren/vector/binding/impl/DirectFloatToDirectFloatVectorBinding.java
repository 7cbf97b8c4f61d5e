/*
 * Float-to-float element-wise operations between two vectors whose data sit in direct memory
 * blocks. Each operation updates the destination in place from the source using raw float reads
 * and writes through AVectorBinding.UNSAFE, and only reads the source. Every method follows the
 * same skeleton: acquire a fence, cast both vectors, check the destination against the source
 * length, and settle a valid block and address for each vector. It then turns these into raw
 * positions, runs a loop that handles four floats per pass, finishes the leftover floats one at a
 * time, and releases the fence in a finally block. applyAsFloat takes a fast path and hands off to
 * slowApplyAsFloat when a block is not yet valid; both share applyOperation and doRemains.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The methods differ only in the expression applied to each pair of floats, so a change to the
 * shared skeleton has to be repeated in every method.
 */
public class DirectFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float into the matching destination float. The source size bounds every
	 * loop, so destination elements past that size are left untouched.
	 */
	@Override
	public void plus(IVector sourceVector, IVector destinationVector) {
		// The fence may be null. It is released in the finally block so that an exception thrown
		// mid-loop still releases it.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			// Run before any raw write, because the loops below use only the source length and
			// assume the destination covers indices 0 up to that length.
			castedOtherVector.checkIndex(0, mainVectorSize);
			// The plain accessors are tried first as the fast path; the volatile accessors are
			// reread only when that pair fails validation.
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				// Both the block and the position are reread on every pass, because validateBlock
				// judges them as a pair. There is no limit, so the thread keeps spinning until a
				// valid pair is seen.
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			// The destination is resolved the same way, independently of the source, so each
			// vector may come from a different block.
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			// mainBlockPos and pos are raw addresses that advance in lockstep. maxPos bounds the
			// whole source range and maxUnroll bounds the four-float loop.
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			// Each pass reads and writes 16 bytes from the current positions, so maxUnroll must
			// leave a full group of four floats below maxPos.
			while (mainBlockPos < maxUnroll) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						+ AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						+ AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						+ AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L));
				mainBlockPos += 16L;
				pos += 16L;
			}
			// Handles whatever lies between the end of the unrolled groups and maxPos. For
			// example, if eight of ten floats fall below maxUnroll, two unrolled passes advance 32
			// bytes and this loop does the last two floats at 4 bytes each.
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			// A null fence means nothing was acquired, so there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source float. Source values -3 and 2 add 0 and 2 to the
	 * destination.
	 */
	@Override
	public void plusPositiveValues(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				// Math.max clamps negatives to 0.0f, so they leave the destination unchanged. A
				// NaN source element still passes through Math.max and makes the destination NaN.
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						+ Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L)));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						+ Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L)));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						+ Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L)));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source float. With destination 5 and source values 4 and
	 * -3, the results are 5 and 2.
	 */
	@Override
	public void plusNegativeValues(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);

			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				// Math.min turns positive source values into 0.0f, so only values below zero
				// change the destination.
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						+ Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L)));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						+ Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L)));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						+ Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L)));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) + Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source float from the matching destination float. The destination is the left
	 * operand, so destination 1 and source 4 give -3.
	 */
	@Override
	public void minus(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						- AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						- AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						- AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source float. With destination 10 and source values
	 * 3 and -3, the results are 7 and 10.
	 */
	@Override
	public void minusPositiveValues(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);

			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						- Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L)));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						- Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L)));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						- Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L)));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - Math.max(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part of each source float, which increases the destination by
	 * its magnitude. Destination 1 and source -2 give 1 - (-2) = 3, while a positive source leaves
	 * the destination as it is.
	 */
	@Override
	public void minusNegativeValues(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);

			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(pos + 4L)
						- Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L)));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(pos + 8L)
						- Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L)));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(pos + 12L)
						- Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L)));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(pos) - Math.min(0.0f, AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the destination with the source floats. The destination's old values are never
	 * read.
	 */
	@Override
	public void copyFrom(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			while (mainBlockPos < maxUnroll) {
				// A plain float store with no arithmetic, so a NaN bit pattern in the source is
				// not changed by a computation on the way.
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				AVectorBinding.UNSAFE.putFloat(pos + 4L, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 4L));
				AVectorBinding.UNSAFE.putFloat(pos + 8L, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 8L));
				AVectorBinding.UNSAFE.putFloat(pos + 12L, AVectorBinding.UNSAFE.getFloat(mainBlockPos + 12L));
				mainBlockPos += 16L;
				pos += 16L;
			}
			while (mainBlockPos < maxPos) {
				AVectorBinding.UNSAFE.putFloat(pos, AVectorBinding.UNSAFE.getFloat(mainBlockPos));
				mainBlockPos += Float.BYTES;
				pos += Float.BYTES;
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares the two vectors float by float and returns on the first mismatch. There is no
	 * unrolled loop here.
	 */
	@Override
	public boolean equals(IVector sourceVector, IVector destinationVector) {
		final Object fence = acquireFence();
		try {
			// Vectors of different sizes are rejected before any cast or block lookup. Returning
			// inside the try still runs the finally block.
			if (sourceVector.size() != destinationVector.size())
				return false;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) destinationVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2);
			// The end is computed directly as the source size times four bytes. For 10 floats that
			// is 40 bytes past mainBlockPos. The long cast keeps the shift from overflowing int
			// for large sizes.
			final long maxUnroll = mainBlockPos + ((long) mainVectorSize << 2);
			while (mainBlockPos < maxUnroll) {
				// Compares raw bit patterns rather than using ==. So a NaN equals a NaN with the
				// same bits, and 0.0f and -0.0f count as different.
				if (Float.floatToIntBits(AVectorBinding.UNSAFE.getFloat(mainBlockPos)) != Float.floatToIntBits(AVectorBinding.UNSAFE.getFloat(pos))) {
					return false;
				}
				else {
					mainBlockPos += Float.BYTES;
					pos += Float.BYTES;
				}
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only after every element matched, which includes two empty vectors.
		return true;
	}

	/**
	 * Only the float operator form is provided by this binding. The int, long and double forms
	 * always throw.
	 */
	@Override
	public void applyAsInt(IVector sourceVector, IVector sumVector, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector sourceVector, IVector sumVector, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector sourceVector, IVector sumVector, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator element-wise, each result being written back into the destination.
	 * Falls back to {@link #slowApplyAsFloat} when a block is not valid on the first read.
	 * 
	 * @param sourceVector
	 * @param sumVector
	 * @param operator
	 * 
	 * @see AVectorBinding#applyAsFloat(IVector, IVector, FloatBinaryOperator)
	 * 
	 */
	@Override
	public void applyAsFloat(IVector sourceVector, IVector sumVector, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) sumVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			// Unlike the fixed operations, this method does not spin here. Any invalid block sends
			// the whole call to slowApplyAsFloat.
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				// slowApplyAsFloat acquires its own fence while this one is still held. It starts
				// over from the casts and range check, and this method's fence is released by the
				// finally after it returns.
				this.slowApplyAsFloat(sourceVector, sumVector, operator);
				return;
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				this.slowApplyAsFloat(sourceVector, sumVector, operator);
				return;
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			// Each call reads the destination and source floats at the given offsets and writes
			// the operator's result back to the destination offset.
			while (mainBlockPos < maxUnroll) {
				applyOperation(operator, mainBlockPos, pos);
				applyOperation(operator, mainBlockPos + 4L, pos + 4L);
				applyOperation(operator, mainBlockPos + 8L, pos + 8L);
				applyOperation(operator, mainBlockPos + 12L, pos + 12L);
				mainBlockPos += 16L;
				pos += 16L;
			}
			// When the unrolled loop already ends at maxPos, no single floats remain and doRemains
			// is skipped.
			if (maxPos != maxUnroll) {
				doRemains(operator, mainBlockPos, pos, maxPos);
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	// Fallback that reloads the blocks through their volatile accessors until they are valid
	protected void slowApplyAsFloat(IVector sourceVector, IVector sumVector, FloatBinaryOperator operator) {
		// Nothing read by applyAsFloat is reused. The vectors are resolved again, so the values
		// used are the ones read after this method has started.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> castedMainVector = (IBlockVector<DirectFloatVectorBlock>) sourceVector,
					castedOtherVector = (IBlockVector<DirectFloatVectorBlock>) sumVector;
			final int mainVectorSize = castedMainVector.size();
			castedOtherVector.checkIndex(0, mainVectorSize);
			DirectFloatVectorBlock mainBlock = castedMainVector.getBlock();
			long mainAddress = castedMainVector.getPosition();
			// The same spin as the fixed operations: reloading through the volatile accessors
			// until validateBlock accepts the pair.
			if (!ABlockVector.validateBlock(mainBlock, mainAddress)) {
				while (!ABlockVector.validateBlock(mainBlock = castedMainVector.getBlockVolatile(),
						mainAddress = castedMainVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			DirectFloatVectorBlock block = castedOtherVector.getBlock();
			long address = castedOtherVector.getPosition();
			if (!ABlockVector.validateBlock(block, address)) {
				while (!ABlockVector.validateBlock(block = castedOtherVector.getBlockVolatile(), address = castedOtherVector.getPositionVolatile())) {
					// Reloading until valid.
				}
			}
			long mainBlockPos = AVectorBinding.getPos(mainBlock, mainAddress, 2),
					pos = AVectorBinding.getPos(block, address, 2),
					maxPos = AVectorBinding.getMaxPos(mainBlockPos, mainVectorSize, 2),
					maxUnroll = getMaxUnroll(mainBlockPos, mainVectorSize, 2, 16);
			// Same four-float pass as the fast path, so results match however the block state was
			// settled.
			while (mainBlockPos < maxUnroll) {
				applyOperation(operator, mainBlockPos, pos);
				applyOperation(operator, mainBlockPos + 4L, pos + 4L);
				applyOperation(operator, mainBlockPos + 8L, pos + 8L);
				applyOperation(operator, mainBlockPos + 12L, pos + 12L);
				mainBlockPos += 16L;
				pos += 16L;
			}
			if (maxPos != maxUnroll) {
				doRemains(operator, mainBlockPos, pos, maxPos);
			}
		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The operator receives the current destination float first and the source float second. A
	 * subtracting operator (a, b) -> a - b therefore yields destination minus source.
	 */
	protected static void applyOperation(FloatBinaryOperator operator, long mainBlockPos, long pos) {
		AVectorBinding.UNSAFE.putFloat(pos, operator.applyAsFloat(AVectorBinding.UNSAFE.getFloat(pos), AVectorBinding.UNSAFE.getFloat(mainBlockPos)));
	}

	/**
	 * Steps one float at a time from mainBlockPos to maxPos, keeping pos at the same offset. It
	 * does nothing when mainBlockPos already reaches maxPos.
	 */
	protected static void doRemains(FloatBinaryOperator operator, long mainBlockPos, long pos, long maxPos) {
		while (mainBlockPos < maxPos) {
			applyOperation(operator, mainBlockPos, pos);
			mainBlockPos += Float.BYTES;
			pos += Float.BYTES;
		}
	}

}
