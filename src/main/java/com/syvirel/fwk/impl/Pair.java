package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable {@link IPair}, equal to any pair holding equal values, so that it can key a map.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public class Pair<L, R> implements IPair<L, R>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The left value */
	protected final L left;

	/** The right value */
	protected final R right;

	/**
	 * Constructor
	 * @param left the left value
	 * @param right the right value
	 */
	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}

	@Override
	public int hashCode() {
		// Any IPair with equal values equals this pair, so another IPair class keying the same map
		// must hash the same way: 31 * hash(left) + hash(right).
		return 31 * Objects.hashCode(left) + Objects.hashCode(right);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IPair)) {
			return false;
		}
		final IPair<?, ?> other = (IPair<?, ?>) obj;
		return Objects.equals(left, other.getLeft()) && Objects.equals(right, other.getRight());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}

}
