package com.selsaren.vector.impl;

import com.selsaren.vector.IBlock;
import com.selsaren.vector.IRandomAccessVector;

/**
 * Vector of objects over a fixed range of a block that never moves, such as a range of an
 * {@link com.selsaren.vector.array.impl.ArrayObjectVector}.
 *
 * @param <B> the type of the block
 */
public class ObjectFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param block the block holding the elements
	 * @param start the start of this vector in the block
	 * @param length the size of this vector
	 */
	public ObjectFixedBlockVector(final B block, final int start, final int length) {
		super(block, start, length);
	}

	@Override
	protected IRandomAccessVector createVector(final B block, final int start, final int length) {
		// Vectors built here keep this class, so any range taken from the block is still read as
		// objects over the same fixed storage.
		return new ObjectFixedBlockVector<>(block, start, length);
	}

}
