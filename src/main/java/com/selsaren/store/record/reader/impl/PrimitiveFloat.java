package com.selsaren.store.record.reader.impl;

import com.selsaren.store.Types;

/**
 * Primitive reader for float primitive values.
 */
public class PrimitiveFloat {

	protected static final String EXPECTED_TYPE = "float";

	/**
	 * Reads a primitive float value.
	 *
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value to be accessed.
	 * @return The read value.
	 * @throws InvalidPrimitiveTypeException If no "readable" value can be read as that type.
	 */
	public static float readPrimitive(final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 80:
				return PrimitiveEncoding.getFloat(primitiveData, position);
			case 96:
				// Narrowing from double loses precision, and values beyond float range become
				// infinity.
				return (float) PrimitiveEncoding.getDouble(primitiveData, position);
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Writes a primitive float value at the primitiveData's given position.
	 *
	 * @param value The value to is written.
	 * @param type The data type descriptor for the accessed record.
	 * @param primitiveData The serialized form of the fields in the record.
	 * @param position The position of the value of the value where to write the data.
	 * @throws InvalidPrimitiveTypeException If no "writable" value can be read as that type.
	 */
	public static void writePrimitive(final float value, final int type, final byte[] primitiveData, final int position) throws InvalidPrimitiveTypeException {
		switch (Types.getPhysicalType(type)) {
			case 80:
				PrimitiveEncoding.putFloat(primitiveData, position, value);
				break;
			case 96:
				// Widening a float to double is exact, so a later float read returns the same
				// value.
				PrimitiveEncoding.putDouble(primitiveData, position, value);
				break;
			default:
				throw new InvalidPrimitiveTypeException(EXPECTED_TYPE, type);
		}
	}

	/**
	 * Hash code of a float value.
	 *
	 * @param value The value to be hashed.
	 * @return The hash code of the given value.
	 */
	public static int hashCode(final float value) {
		// floatToIntBits maps every NaN to one bit pattern, so all NaNs hash alike. This matches
		// Float.hashCode.
		return Float.floatToIntBits(value);
	}

}
