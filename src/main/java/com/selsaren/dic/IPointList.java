package com.selsaren.dic;

import java.io.Serializable;

/**
 * Interface for holding point literals in a single object. Points can have
 * arbitrary length.
 * 
 * The idea is to avoid wasting space with lists of integer arrays, and get
 * efficient scans.
 */

public interface IPointList extends Serializable {

	/**
	 * 
	 * @return the number of tuples in the list.
	 */

	public int size();

	/** @return a copy of the point at position */
	public int[] readCoordinates(final int position);

	/** @return an immutable view of the point at position */
	IPoint readPoint(final int position);

	/**
	 * @param position
	 *            the position of the point to return.
	 * @return The number of coordinates of the point at position.
	 */
	int readLength(int position);

	/**
	 * @param pointPosition
	 *            The position of the point.
	 * @param coordinatePosition
	 *            The position of the coordinate.
	 * @return The queried coordinate.
	 */
	int readCoordinate(int pointPosition, int coordinatePosition);

	/**
	 * Transfers the coordinates of a point into a pre-allocated buffer.
	 * <p/>
	 * This is equivalent to (and sometimes faster than) {@link #readCoordinates(int)} restricted to the first
	 * {@link #readLength(int)} coordinates.
	 * <p/>
	 * This is useful, for instance, for iteration or to reuse a previously allocated buffer of at least the right length.
	 * 
	 * @param position
	 *          The position of the point whose coordinates must be transfered.
	 * @param buffer
	 *          The buffer which will receive the coordinates (it must not be null and it must have enough space).
	 * @throws IndexOutOfBoundsException
	 *           if the buffer does not have enough space to accommodate the coordinates.
	 */
	void transferCoordinates(int position, int[] buffer);

	/**
	 * Transfers the coordinates of a point into a pre-allocated buffer, using an additional array.
	 * 
	 * @param position
	 *          The position of the point whose coordinates must be transfered.
	 * @param buffer
	 *          The buffer which will receive the coordinates.
	 * @param extra
	 * 			The additional array used by the transfer.
	 */
	void transferCoordinates(int position, int[] buffer, int[] extra);

	/**
	 * @param position
	 *            The position of the point to hash.
	 * @return The hash code of the pointed integer array.
	 */

	public int readHashCode(int position);

	/**
	 * 
	 * @param position
	 *            the position of the point to compare to.
	 * @param that
	 *            an integer array.
	 * @return <code>true</code> if the point at position matches the elements of
	 *         <code>that</code>, <code>false</code> otherwise.
	 */

	public boolean equals(int position, int[] that);

	/**
	 * Variant of equals that may use the given buffer as scratch space instead of allocating one
	 * per comparison.
	 */
	public boolean equals(int position, int[] that, int[] buffer);

	/**
	 * @param position
	 *          the position of the point to compare to.
	 * @param thatPosition
	 *          The position of that point.
	 * @param buffer
	 *          A buffer that can contain the that point coordinates (it must not be null and it must have enough space).
	 * @return <code>true</code> if both points are equal, <code>false</code> otherwise.
	 * @throws IndexOutOfBoundsException
	 *           if the buffer is null or does not have enough space to accommodate the coordinates.
	 */
	public boolean equals(int position, int thatPosition, int[] buffer);

	/**
	 * @param position1
	 *          The position of the first point.
	 * @param position2
	 *          The position of the second point.
	 * @return <code>true</code> if both points are equal, <code>false</code> otherwise.
	 */
	public boolean equals(int position1, int position2, int unused);

	/**
	 * Returns an empty object similar to this point list. That is, it's the same class with the same dynamic field types.
	 * There is no deep copy: all original fields are shared.
	 *
	 * <b>Spawns should be lightweight. Do not throw an OOME here!</b>
	 *
	 * @return an empty object similar to this point list.
	 */
	IPointList spawn();

}
