package com.syvirel.fwk;

/**
 * Two values held together.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public interface IPair<L, R> {

	/**
	 * @return the left value
	 */
	L getLeft();

	/**
	 * @return the right value
	 */
	R getRight();

}
