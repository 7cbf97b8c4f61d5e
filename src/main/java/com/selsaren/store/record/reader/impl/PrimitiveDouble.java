package com.selsaren.store.record.reader.impl;

import com.selsaren.store.Types;

/**
 * Primitive reader for double primitive values.
 */
public class PrimitiveDouble {

	protected static final String EXPECTED_TYPE = "double";

	/**
	 * Reads a primitive double value.
	 *
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value to be accessed.
	 * @return The read value.
	 * @throws InvalidPrimitiveTypeException If no "readable" value can be read as that type.
	 */
	public static double readPrimitive(final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 80:
				// Stored as float and widened to double, which is exact.
				return PrimitiveEncoding.getFloat(primitiveData, position);
			case 96:
				return PrimitiveEncoding.getDouble(primitiveData, position);
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Writes a primitive double value at the primitiveData's given position.
	 *
	 * @param value The value to is written.
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value of the value where to write the data.
	 * @throws InvalidPrimitiveTypeException If no "writable" value can be read as that type.
	 */
	public static void writePrimitive(final double value, final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 80:
				// The cast to float loses precision, and values beyond float range become
				// infinity.
				PrimitiveEncoding.putFloat(primitiveData, position, (float) value);
				break;
			case 96:
				PrimitiveEncoding.putDouble(primitiveData, position, value);
				break;
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Hash code of a double value.
	 *
	 * @param value The value to be hashed.
	 * @return The hash code of the given value.
	 */
	public static int hashCode(final double value) {
		// doubleToLongBits maps every NaN to one bit pattern, so all NaNs hash alike, while 0.0
		// and -0.0 hash differently. This matches Double.hashCode.
		final long bits = Double.doubleToLongBits(value);
		return (int) (bits ^ (bits >>> 32));
	}

}
