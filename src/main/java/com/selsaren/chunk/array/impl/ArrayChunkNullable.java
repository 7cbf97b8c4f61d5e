package com.selsaren.chunk.array.impl;

import java.util.Arrays;

/**
 * Null flags packed 64 rows per long: row p is bit (p & 63) of word (p >>> 6), and a 0 bit means
 * null.
 */
public class ArrayChunkNullable {

    /**
     * Creates a new buffer where the ith bit is set to 0 when the ith item is null.
     */
    public static long[] createNullable(final int capacity) {
        // Rounds up to whole words, e.g. capacity 65 gives floor 1, and 1 << 6 = 64 != 65, so 2
        // words; capacity 0 gives an empty array.
        int floor = (capacity >>> 6);
        if (((floor) << 6) != capacity) {
            return new long[floor + 1];
        } else {
            return new long[floor];
        }
    }

    /**
     * Checks if ith item is null and fails if it is.
     */
    public static void assertNotNull(final long[] nullable, final int position) {
        if (isNull(nullable, position)) {
            throw new NullPointerException("Trying to read a null primitive value at position " + position);
        }
    }

    /**
     * Returns true if ith item is null.
     */
    public static boolean isNull(final long[] nullable, final int position) {
        // Positions past the last word throw ArrayIndexOutOfBoundsException; positions from
        // capacity up to the word end are not rejected.
        long bucket = nullable[position >>> 6];
        return 0L == ((1L << (position & 63)) & bucket);
    }

    /**
     * Sets ith item to null.
     */
    public static void setNull(final long[] nullable, final int position) {
        final int bucketPosition = position >>> 6;
        final int bucketIndex = position & 63;
        nullable[bucketPosition] &= ~(1L << bucketIndex);
    }

    /**
     * Sets ith item to not null.
     */
    public static void setNotNull(final long[] nullable, final int position) {
        final int bucketPosition = position >>> 6;
        final int bucketIndex = position & 63;
        nullable[bucketPosition] |= (1L << bucketIndex);
    }

    public static void clear(final long[] nullable) {
        Arrays.fill(nullable, 0L);
    }
}
