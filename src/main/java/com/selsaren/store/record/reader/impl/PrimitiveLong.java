package com.selsaren.store.record.reader.impl;

import com.selsaren.store.Types;

/**
 * Primitive reader for Long primitive values.
 */
public class PrimitiveLong {

	protected static final String EXPECTED_TYPE = "long";

	/**
	 * Reads a primitive long value.
	 *
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value to be accessed.
	 * @return The read value.
	 * @throws InvalidPrimitiveTypeException If no "readable" value can be read as that type.
	 */
	public static long readPrimitive(final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 48:
				// The int is sign-extended to long, so negative values stay negative.
				return PrimitiveEncoding.getInt(primitiveData, position);
			case 64:
				return PrimitiveEncoding.getLong(primitiveData, position);
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Writes a primitive long value at the primitiveData's given position.
	 *
	 * @param value The value to is written.
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value of the value where to write the data.
	 * @throws InvalidPrimitiveTypeException If no "writable" value can be read as that type.
	 */
	public static void writePrimitive(final long value, final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		// Writing into the int layout is rejected rather than truncating the value.
		switch (Types.getPhysicalType(type)) {
			case 64:
				PrimitiveEncoding.putLong(primitiveData, position, value);
				return;
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Hash code of a long value.
	 *
	 * @param value The value to be hashed.
	 * @return The hash code of the given value.
	 */
	public static int hashCode(final long value) {
		// Folds the high and low halves together, matching Long.hashCode. 1L<<32 and 1L both hash
		// to 1.
		return (int) (value ^ (value >>> 32));
	}

}
