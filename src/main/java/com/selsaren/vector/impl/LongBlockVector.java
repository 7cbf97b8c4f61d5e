package com.selsaren.vector.impl;

import com.selsaren.vector.IBlock;
import com.selsaren.vector.IRandomAccessVector;

/**
 * Vector of longs held in a range of a block.
 *
 * @param <B> the type of the block
 */
public class LongBlockVector<B extends IBlock> extends ABlockVector<B> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param block the block holding the elements
	 * @param position the start of the vector in the block
	 * @param length the size of the vector
	 */
	public LongBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	@Override
	protected IRandomAccessVector createVector(final B block, final int position, final int length) {
		return new LongBlockVector<>(block, position, length);
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int pos) {
		double s = 0d;
		for (int i = 0; i < length; i++) {
			// Each long is converted to double before squaring, so the sum does not wrap around as
			// long arithmetic would. Values beyond 2^53 lose their lowest digits; {3, 4} gives 25.
			final double a = block.readLong(pos + i);
			s += a * a;
		}
		return s;
	}

}
