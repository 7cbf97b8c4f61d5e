package com.selsaren.store.record.reader.impl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Encodes and decodes primitive values in byte arrays, in little-endian order, at a byte offset.
 * The primitive readers read and write the primitive data of records through it.
 */
public class PrimitiveEncoding {

	/** View of a byte array as ints */
	protected static final VarHandle INTS = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

	/** View of a byte array as longs */
	protected static final VarHandle LONGS = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

	/** View of a byte array as floats */
	protected static final VarHandle FLOATS = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);

	/** View of a byte array as doubles */
	protected static final VarHandle DOUBLES = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);

	/** Reads the int stored at the given offset. */
	public static int getInt(final byte[] data, final int offset) {
		// The data is little-endian whatever the platform, so bytes written on one machine read
		// the same on another. The offset counts bytes, need not be aligned for this plain access,
		// and needs offset + 4 <= data.length or IndexOutOfBoundsException is thrown.
		return (int) INTS.get(data, offset);
	}

	/** Writes an int at the given offset. */
	public static void putInt(final byte[] data, final int offset, final int value) {
		// The least significant byte goes first: 1 is written as 01 00 00 00 at the offset.
		INTS.set(data, offset, value);
	}

	/** Reads the long stored at the given offset. */
	public static long getLong(final byte[] data, final int offset) {
		// A long occupies 8 bytes, from offset to offset + 7.
		return (long) LONGS.get(data, offset);
	}

	/** Writes a long at the given offset. */
	public static void putLong(final byte[] data, final int offset, final long value) {
		LONGS.set(data, offset, value);
	}

	/** Reads the float stored at the given offset. */
	public static float getFloat(final byte[] data, final int offset) {
		return (float) FLOATS.get(data, offset);
	}

	/** Writes a float at the given offset. */
	public static void putFloat(final byte[] data, final int offset, final float value) {
		FLOATS.set(data, offset, value);
	}

	/** Reads the double stored at the given offset. */
	public static double getDouble(final byte[] data, final int offset) {
		return (double) DOUBLES.get(data, offset);
	}

	/** Writes a double at the given offset. */
	public static void putDouble(final byte[] data, final int offset, final double value) {
		DOUBLES.set(data, offset, value);
	}

}
