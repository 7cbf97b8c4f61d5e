package com.selsaren.vector;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Allocates the vectors of one {@link IAllocationSettings allocation settings}.
 */
public interface IVectorAllocator {

	/**
	 * @param length the size of the vector
	 * @return a new vector of that size
	 */
	IVector allocateNewVector(int length);

	/**
	 * Moves a vector created by an allocator of the same kind into fresh storage, copying its
	 * elements.
	 *
	 * @param vector the vector to move
	 */
	void reallocateVector(IVector vector);

	/**
	 * @param toCopy the vector to copy
	 * @return a new vector holding the same elements
	 */
	IVector copy(IVector toCopy);

	/**
	 * @return the settings of the vectors allocated here.
	 */
	IAllocationSettings getAllocationSettings();

	/**
	 * Gives back the storage this allocator holds and has not handed out yet. An allocator that
	 * holds none has nothing to do.
	 */
	default void release() {
		// Nothing held.
	}

}
