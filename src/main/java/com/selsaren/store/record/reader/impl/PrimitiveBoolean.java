package com.selsaren.store.record.reader.impl;

import com.selsaren.store.Types;

/**
 * Primitive reader for boolean primitive values.
 */
public class PrimitiveBoolean {

	protected static final String EXPECTED_TYPE = "boolean";

	/**
	 * Reads a primitive boolean value.
	 *
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value to be accessed.
	 * @return The read value.
	 * @throws InvalidPrimitiveTypeException If no "readable" value can be read as that type.
	 */
	public static boolean readPrimitive(final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		// Only the physical type matched below is accepted; any other physical type throws instead
		// of converting.
		switch (Types.getPhysicalType(type)) {
			case 0:
				return read(primitiveData, position);
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Writes a primitive boolean value at the primitiveData's given position.
	 *
	 * @param value The value to is written.
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value of the value where to write the data.
	 * @throws InvalidPrimitiveTypeException If no "writable" value can be read as that type.
	 */
	public static void writePrimitive(final boolean value, final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 0: {
				write(primitiveData, position, value);
				return;
			}
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}


	/**
	 * Hash code of a boolean value.
	 *
	 * @param value The value to be hashed.
	 * @return The hash code of the given value.
	 */
	public static int hashCode(final boolean value) {
		// Same values as Boolean.hashCode, so hashes agree with boxed Booleans.
		return value ? 1231 : 1237;
	}

	/**
	 * Decodes a boolean value stored at the given offset within the data array.
	 *
	 * @param data The data array.
	 * @param offset The offset of the value.
	 * @return The decoded value.
	 */
	public static boolean read(final byte[] data, final int offset) {
		// Any non-zero byte reads as true, including bytes not produced by write.
		return data[offset] != 0;
	}

	/**
	 * Writes a boolean value in the data array at the given offset.
	 * *Does not check bounds!*
	 *
	 * @param data The data array.
	 * @param offset The offset of the value.
	 * @param value The value to be written.
	 * @return The number of bytes written.
	 */
	public static int write(final byte[] data, final int offset, final boolean value) {
		// Stores exactly one byte, 1 or 0; the returned count lets callers advance their offset.
		data[offset] = (byte) (value ? 1 : 0);
		return 1;
	}

}
