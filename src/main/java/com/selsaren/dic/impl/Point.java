package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * Immutable point with a cached hashCode.
 * 
 */
public class Point implements IPoint {

	/** Generated {@link Serializable} ID */
	private static final long serialVersionUID = -5178684815907420850L;

	/**
	 * Cache of the hash code.
	 */
	public final int hashCode;

	/**
	 * Holds the caller's array as given; mutating that array after construction breaks the cached
	 * hash and equality.
	 */
	private final int[] coordinates;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param ints The coordinates of the point, on each axis.
	 */
	public Point(int... ints) {
		coordinates = ints;
		// Computed once here, so coordinates must not change afterwards or hash-based sets lose
		// the point.
		hashCode = computeHashCode(ints);
	}

	/**
	 * @return the hashcode of the point.
	 * @param coordinates Coordinates to hash.
	 */
	protected int computeHashCode(int[] coordinates) {
		return PointHashing.hashCode(coordinates);
	}

	@Override
	public final int getCoordinate(int position) {
		return coordinates[position];
	}

	@Override
	public final int length() {
		return coordinates.length;
	}

	@Override
	public final int[] getCoordinates() {
		// Returns the internal array itself; writing into it changes this point's identity.
		return coordinates;
	}

	@Override
	public final void transferCoordinates(int[] coordinates) {
		// Copies only as many coordinates as the target holds; a longer target throws out of
		// bounds.
		for (var i = 0; i < coordinates.length; i++) {
			coordinates[i] = this.coordinates[i];
		}
	}

	@Override
	public final void transferCoordinates(int[] filter, int[] coordinates) {
		// Entry i of the target receives coordinate filter[i], e.g. filter {2,0} copies axes 2 and
		// 0 in that order.
		for (var i = 0; i < filter.length; i++) {
			var c = filter[i];
			coordinates[i] = this.coordinates[c];
		}
	}

	@Override
	public final int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (other.getClass() != getClass())) {
			return false;
		} else {
			// Compare the two arrays.
			return Arrays.equals(coordinates, ((Point) other).coordinates);
		}
	}

	@Override
	public String toString() {
		return PointHashing.toString(coordinates);
	}

}
