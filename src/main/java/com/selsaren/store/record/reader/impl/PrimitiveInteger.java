package com.selsaren.store.record.reader.impl;

import com.selsaren.store.Types;

/**
 * Primitive reader for Integer primitive values.
 */
public class PrimitiveInteger {

	protected static final String EXPECTED_TYPE = "int";

	/**
	 * Reads a primitive int value.
	 *
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value to be accessed.
	 * @return The read value.
	 * @throws InvalidPrimitiveTypeException If no "readable" value can be read as that type.
	 */
	public static int readPrimitive(final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		// Reads accept only the getInt layout; the long layout that writes allow is rejected here.
		switch (Types.getPhysicalType(type)) {
			case 48:
				return PrimitiveEncoding.getInt(primitiveData, position);
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Writes a primitive int value at the primitiveData's given position.
	 *
	 * @param value The value to is written.
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value of the value where to write the data.
	 * @throws InvalidPrimitiveTypeException If no "writable" value can be read as that type.
	 */
	public static void writePrimitive(final int value, final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 48:
				PrimitiveEncoding.putInt(primitiveData, position, value);
				break;
			// The int is sign-extended into a long slot, so -1 stored here reads back as -1
			// through PrimitiveLong.
			case 64:
				PrimitiveEncoding.putLong(primitiveData, position, value);
				break;
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Hash code of an integer value.
	 *
	 * @param value The value to be hashed.
	 * @return The hash code of the given value.
	 */
	public static int hashCode(final int value) {
		// Identity, matching Integer.hashCode.
		return value;
	}

}
