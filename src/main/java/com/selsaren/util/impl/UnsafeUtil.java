package com.selsaren.util.impl;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe} and the helpers built on it: field offsets, array layout, volatile and
 * CAS accesses, raw native memory and power-of-two arithmetic.
 */
public class UnsafeUtil {

	/** The {@link Unsafe} instance, read from its private singleton field. */
	protected static final Unsafe UNSAFE;

	static {
		try {
			// Unsafe.getUnsafe rejects callers outside the boot class path, hence the read of the
			// private field.
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (ReflectiveOperationException e) {
			// If this fails, the class can't be initialized and every later use of it throws
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return the {@link Unsafe} instance
	 */
	public static Unsafe getUnsafe() {
		return UNSAFE;
	}

	/**
	 * Returns the offset of a declared (non-static) field of a class.
	 *
	 * @param clazz the class declaring the field
	 * @param fieldName the name of the field
	 * @return the offset of the field in the instances of the class
	 */
	public static long getFieldOffset(Class<?> clazz, String fieldName) {
		try {
			// Only fields declared by clazz itself are found, not inherited ones.
			return UNSAFE.objectFieldOffset(clazz.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
		}
	}

	/**
	 * @param arrayClass an array class such as int[].class
	 * @return the offset of the first element in an array of that class
	 */
	public static int arrayBaseOffset(Class<?> arrayClass) {
		return UNSAFE.arrayBaseOffset(arrayClass);
	}

	/**
	 * @param arrayClass an array class such as int[].class
	 * @return the shift turning an element index into a byte offset, e.g. 2 for int[]
	 */
	public static int arrayIndexShift(Class<?> arrayClass) {
		final int scale = UNSAFE.arrayIndexScale(arrayClass);
		// Callers shift the index instead of multiplying it, which works only for a power-of-two
		// element size.
		if (!isPowerOfTwo(scale)) {
			throw new IllegalStateException("The element size " + scale + " of " + arrayClass.getName() + " is not a power of two.");
		}
		// For a power of two, the trailing zero count is its log2: a scale of 8 for long[] gives
		// 3.
		return Integer.numberOfTrailingZeros(scale);
	}

	/** Atomically sets an int field or element to update if it equals expect. */
	public static boolean compareAndSwapInt(Object o, long offset, int expect, int update) {
		return UNSAFE.compareAndSwapInt(o, offset, expect, update);
	}

	/** Atomically sets a reference field or element to update if it is expect. */
	public static boolean compareAndSwapObject(Object o, long offset, Object expect, Object update) {
		return UNSAFE.compareAndSwapObject(o, offset, expect, update);
	}

	/** Atomically adds delta to an int field and returns its previous value. */
	public static int getAndAddInt(Object o, long offset, int delta) {
		// For example, with the field at 5 and delta 2, returns 5 and leaves 7.
		return UNSAFE.getAndAddInt(o, offset, delta);
	}

	/** Volatile read of an int. */
	public static int getIntVolatile(Object o, long offset) {
		return UNSAFE.getIntVolatile(o, offset);
	}

	/** Volatile write of an int. */
	public static void putIntVolatile(Object o, long offset, int value) {
		UNSAFE.putIntVolatile(o, offset, value);
	}

	/** Volatile read of a long. */
	public static long getLongVolatile(Object o, long offset) {
		return UNSAFE.getLongVolatile(o, offset);
	}

	/** Volatile write of a long. */
	public static void putLongVolatile(Object o, long offset, long value) {
		UNSAFE.putLongVolatile(o, offset, value);
	}

	/** Volatile read of a reference. */
	public static Object getObjectVolatile(Object o, long offset) {
		return UNSAFE.getObjectVolatile(o, offset);
	}

	/** Volatile write of a reference. */
	public static void putObjectVolatile(Object o, long offset, Object value) {
		UNSAFE.putObjectVolatile(o, offset, value);
	}

	/**
	 * Allocates a block of native memory, not initialized.
	 *
	 * @param bytes the size of the block
	 * @return the address of the block
	 */
	public static long allocateMemory(long bytes) {
		// The block is neither zeroed nor tracked by the garbage collector; it must be passed to
		// freeMemory exactly once.
		return UNSAFE.allocateMemory(bytes);
	}

	/** Frees a block obtained from {@link #allocateMemory(long)}. */
	public static void freeMemory(long address) {
		UNSAFE.freeMemory(address);
	}

	/** Sets the given number of bytes from address to value. */
	public static void setMemory(long address, long bytes, byte value) {
		UNSAFE.setMemory(address, bytes, value);
	}

	/** @return the size in bytes of a native memory page */
	public static int pageSize() {
		return UNSAFE.pageSize();
	}

	/** Throws the given throwable, checked or not, without declaring it. */
	public static void throwException(Throwable t) {
		// Never returns normally.
		UNSAFE.throwException(t);
	}

	/** @return true if value is a strictly positive power of two */
	public static boolean isPowerOfTwo(long value) {
		// value & (value - 1) clears the lowest set bit, leaving zero only for a single bit. The
		// sign test rules out 0 and Long.MIN_VALUE.
		return value > 0 && (value & (value - 1)) == 0;
	}

	/**
	 * Returns the order of the smallest power of two not below value, e.g. 10 for 1000 or 1024 and
	 * 11 for 1025; 0 for any value up to 1.
	 *
	 * @param value a size
	 * @return the order of the power of two
	 */
	public static int getOrder(long value) {
		if (value <= 1) {
			return 0;
		}
		// Subtracting 1 keeps an exact power at its own order. For 1025, value - 1 is 1024, with
		// 53 leading zeros, so 64 - 53 = 11. Values above 2^62 give 63.
		return 64 - Long.numberOfLeadingZeros(value - 1);
	}

}
