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

	/**
	 * @return the left value, read as the key of an entry
	 */
	default L getKey() {
		// Both aliases delegate, so an implementation overrides only getLeft and getRight.
		return getLeft();
	}

	/**
	 * @return the right value, read as the value of an entry
	 */
	default R getValue() {
		return getRight();
	}

}
