package com.selsaren.vector;

/**
 * A vector whose elements lie in a range of a block shared with other vectors. The position
 * packs the id of the block and the start of the range in it, so that a block and a position
 * read separately can be checked to belong together.
 *
 * @param <B> the type of the block
 */
public interface IBlockVector<B extends IBlock> extends IReleasableVector, IRandomAccessVector {

	/**
	 * @return the block holding the elements.
	 */
	B getBlock();

	/**
	 * @return the block holding the elements, read with volatile semantics.
	 */
	B getBlockVolatile();

	/**
	 * @return the packed position of this vector in its block.
	 */
	long getPosition();

	/**
	 * @return the packed position of this vector in its block, read with volatile semantics.
	 */
	long getPositionVolatile();

	/**
	 * Checks that a range lies inside this vector.
	 *
	 * @param start the first index of the range
	 * @param length the length of the range
	 * @throws IndexOutOfBoundsException if the range does not lie inside this vector
	 */
	void checkIndex(int start, int length);

}
