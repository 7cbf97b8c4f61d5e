package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Allocator placing vectors one after the other in blocks of
 * {@link IAllocationSettings#getVectorBlockSize()} elements. When a vector does not fit in the
 * rest of the current block, that rest is released as garbage and a new block is started.
 *
 * @param <B> the type of the blocks
 */
public abstract class ABlockVectorAllocator<B extends IBlock> implements IVectorAllocator {

	/** The settings of the vectors allocated here. */
	protected final IAllocationSettings allocationSettings;

	/** The block new vectors are placed in, null before the first allocation. */
	protected B currentBlock;

	/** The first free position of the current block. */
	protected int nextPosition;

	/**
	 * @param allocationSettings the settings of the vectors allocated here
	 */
	public ABlockVectorAllocator(final IAllocationSettings allocationSettings) {
		// Before the first allocation there is no block and nextPosition is 0.
		this.allocationSettings = allocationSettings;
	}

	/**
	 * @return a new block of {@link IAllocationSettings#getVectorBlockSize()} elements.
	 */
	protected abstract B allocateBlock();

	/**
	 * @param block the block holding the elements
	 * @param pointer the start of the vector in the block
	 * @param length the size of the vector
	 * @return the vector over that range of the block
	 */
	protected abstract ABlockVector<B> createVector(B block, int pointer, int length);

	/**
	 * @param vector a vector to move
	 * @return true if the vector lies in a block of the kind this allocator makes
	 */
	protected abstract boolean isReallocationPermitted(ABlockVector<?> vector);

	/**
	 * @throws IllegalArgumentException if the length exceeds the size of a block
	 */
	@Override
	public synchronized IVector allocateNewVector(final int length) {
		// The block size is read again on every call rather than kept from construction.
		final int blockSize = allocationSettings.getVectorBlockSize();
		// A vector larger than one block could never fit, so it is refused rather than given a
		// fresh block.
		if (length < 0 || length > blockSize) {
			throw new IllegalArgumentException("Cannot allocate a vector of " + length + " elements in blocks of " + blockSize
					+ " elements.");
		}
		// The test is written as a subtraction so the sum cannot overflow, since nextPosition
		// never exceeds blockSize. With blocks of 1024, nextPosition at 1000 and a length of 30,
		// the 24 free elements are released and a new block is started. A length of 0 always fits.
		if (currentBlock == null || length > blockSize - nextPosition) {
			releaseCurrentBlock();
			currentBlock = allocateBlock();
			nextPosition = 0;
		}
		final ABlockVector<B> vector = createVector(currentBlock, nextPosition, length);
		// Vectors are packed one after another and freed ranges are never reused by this
		// allocator.
		nextPosition += length;
		return vector;
	}

	/**
	 * The elements are copied into a new range, the vector is pointed at it, and its old range
	 * is released. Vectors in other kinds of blocks are left where they are.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void reallocateVector(final IVector vector) {
		final ABlockVector<B> toMove = (ABlockVector<B>) vector;
		// Vectors in another kind of block are left untouched, and no exception is thrown.
		if (!isReallocationPermitted(toMove)) {
			return;
		}
		// The old block is captured before update, because update points the vector at the new
		// block.
		final IBlock oldBlock = toMove.getBlock();
		final ABlockVector<B> moved = (ABlockVector<B>) allocateNewVector(toMove.size());
		// The elements are copied before the vector is repointed, so the vector is never read over
		// an empty range.
		moved.copyFrom(toMove);
		toMove.update(moved);
		// The old range is released only after the vector has moved, counted in elements.
		oldBlock.release(toMove.size());
	}

	@Override
	public IVector copy(final IVector toCopy) {
		final IVector copy = allocateNewVector(toCopy.size());
		copy.copyFrom(toCopy);
		return copy;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * The unused rest of the current block is released, so that the block dies once its vectors
	 * are released.
	 */
	@Override
	public synchronized void release() {
		releaseCurrentBlock();
		// Clearing the block makes the next allocation start a new block and keeps the rest from
		// being released twice.
		currentBlock = null;
	}

	/**
	 * Releases the unused rest of the current block, if any.
	 */
	protected void releaseCurrentBlock() {
		if (currentBlock != null) {
			// The count may be 0 when the block is exactly full.
			currentBlock.release(allocationSettings.getVectorBlockSize() - nextPosition);
		}
	}

}
