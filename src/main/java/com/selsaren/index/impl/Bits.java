package com.selsaren.index.impl;

/**
 * Utility class to store either several value in a long
 * 
 */
public class Bits {
	private Bits() {
	}

	/**
	 * Create a long having as high and low part of it the given values.
	 * 
	 * @param high
	 * @param low
	 * @return
	 */
	public static long pack(final int high, final int low) {
		// The high half goes into the upper 32 bits and the low half is masked to avoid sign
		// extension. pack(1, -1) gives 0x00000001FFFFFFFF.
		final long packed1 = ((long) high) << 32;
		final long packed2 = low & 0xFFFFFFFFL; // Put 32 bits at 1 and 32 bits to O at left
		return packed1 | packed2;
	}

	/**
	 * Return the higher part of a packed long.
	 * 
	 * @param packed
	 * @return
	 */
	public static int unpack1(final long packed) {
		// The unsigned shift returns the exact high int, whatever its sign.
		return (int) (packed >>> 32);
	}

	/**
	 * Return the lower part of a packed long.
	 * 
	 * @param packed
	 * @return
	 */
	public static int unpack2(final long packed) {
		return (int) (packed & 0xFFFFFFFFL);// Put 32 bits at 1 and 32 bits to O at left
	}

	/**
	 * Test if a bit is set to 1 in a long.
	 * 
	 * @param word
	 *            the long
	 * @param flags
	 *            the flag(one bit =&gt; unique flag)
	 * @return the boolean result of a bitwise 'AND' between the long and the flag.
	 */
	public static boolean isSet(final long word, final long flags) {
		// True only if every bit in flags is set in word.
		return (word & flags) == flags;
	}

	/**
	 * Return a long where the given flags where set.
	 * 
	 * @param word
	 * @param flags
	 * @return the long with the given flags on.
	 */
	public static long setFlags(final long word, final long flags) {
		return word | flags;
	}

	/**
	 * @param bitCount
	 * @return the number of long words to store the given bit count.
	 */
	public static int longWordCount(final int bitCount) {
		// Rounds up to whole 64-bit words: 64 bits take 1 word and 65 bits take 2.
		if (bitCount != (bitCount & ~0x3F)) {
			return (bitCount >>> 6) + 1;
		}
		return (bitCount >>> 6);
	}
}
