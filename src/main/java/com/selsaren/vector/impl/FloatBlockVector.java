package com.selsaren.vector.impl;

import com.selsaren.vector.IBlock;
import com.selsaren.vector.IRandomAccessVector;

/**
 * Vector of floats held in a range of a block.
 *
 * @param <B> the type of the block
 */
public class FloatBlockVector<B extends IBlock> extends ABlockVector<B> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param block the block holding the elements
	 * @param position the start of the vector in the block
	 * @param length the size of the vector
	 */
	public FloatBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	@Override
	protected IRandomAccessVector createVector(final B block, final int position, final int length) {
		return new FloatBlockVector<>(block, position, length);
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int pos) {
		double s = 0d;
		for (int i = 0; i < length; i++) {
			// Each float is widened to double before squaring, so {3, 4} gives 25, and a square
			// beyond the float range, such as that of 1e20, stays finite.
			final double a = block.readFloat(pos + i);
			s += a * a;
		}
		return s;
	}

}
