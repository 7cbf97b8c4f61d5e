package com.selsaren.util.impl;

import com.selsaren.dic.IPointList;

/**
 * The hash code and string form of points (arrays of int coordinates).
 * <p>
 * All the hashCode methods agree: a point read through a mapping or a filter hashes as the array of
 * the coordinates it selects. The result is mixed so that its low bits can index a hash table.
 */
public class PointHashing {

	/** Seed of the hash of an empty point. */
	protected static final int SEED = 1;

	/**
	 * @param coordinates the coordinates of a point
	 * @return the hash code of the point
	 */
	public static int hashCode(int[] coordinates) {
		// The three hashCode methods share this seed and the 31 * h + c step, so they agree. For
		// example, key (7, 8, 9) with mapping {2, 0} hashes like {9, 7}.
		int h = SEED;
		for (int i = 0; i < coordinates.length; i++) {
			// Overflow wraps around, as int arithmetic does; the low bits are spread only
			// afterwards by mix.
			h = 31 * h + coordinates[i];
		}
		return mix(h);
	}

	/**
	 * @param key the coordinates
	 * @param mapping the indexes in key of the point's coordinates, in order
	 * @return the hash code of the point (key[mapping[0]], key[mapping[1]], ...)
	 */
	public static int hashCode(int[] key, int[] mapping) {
		int h = SEED;
		for (int i = 0; i < mapping.length; i++) {
			h = 31 * h + key[mapping[i]];
		}
		return mix(h);
	}

	/**
	 * @param points a point list
	 * @param position the position of the point in the list
	 * @param filter the coordinate indexes kept, in order
	 * @return the hash code of the filtered point
	 */
	public static int hashCode(IPointList points, int position, int[] filter) {
		int h = SEED;
		for (int i = 0; i < filter.length; i++) {
			h = 31 * h + points.readCoordinate(position, filter[i]);
		}
		return mix(h);
	}

	/**
	 * @param coordinates the coordinates of a point
	 * @return the point as text, e.g. "(1, 2, 3)"
	 */
	public static String toString(int[] coordinates) {
		// An empty point prints as "()".
		final StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < coordinates.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(coordinates[i]);
		}
		return sb.append(')').toString();
	}

	/** Spreads the high bits of a hash over its low bits (MurmurHash3 finalizer). */
	protected static int mix(int h) {
		// Each step is invertible, so distinct raw hashes stay distinct after mixing. Zero maps to
		// zero.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

}
