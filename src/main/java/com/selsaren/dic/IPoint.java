package com.selsaren.dic;

import java.io.Serializable;

/**
 * Represents a point, an array of integers.
 * <p>
 * <b>IPoint are not safe for use by multiple threads when not immutable</b>
 */
public interface IPoint extends Serializable {

	/**
	 * @return The number of coordinates.
	 */
	int length();

	/**
	 * @param offset
	 *          The offset of the value to read.
	 * @return The coordinate at offset.
	 */
	int getCoordinate(int offset);

	/**
	 * @return all coordinates.
	 */
	int[] getCoordinates();

	/**
	 * Transfers the coordinates into a pre-allocated buffer.
	 *
	 * @param buffer
	 *          The buffer that will receive the coordinates (it must not be null and it must have enough space).
	 * @throws IndexOutOfBoundsException
	 *           if the buffer does not have enough space to accommodate the coordinates.
	 */
	void transferCoordinates(int[] buffer);

	/**
	 * Transfers the coordinates into a pre-allocated buffer, using an additional array.
	 *
	 * @param buffer
	 *          The buffer that will receive the coordinates.
	 * @param extra
	 *          The additional array used by the transfer.
	 */
	void transferCoordinates(int[] buffer, int[] extra);

}
