package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IDecodeProcedure;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.dic.IPointList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bitmap index keeping, for each level and each key of that level, the bitmap of the positions of
 * the tuples holding that key at that level. A match ANDs the bitmaps of the keys that are not
 * {@link IBitmapIndex#ANY}, and the subclasses provide the bitmaps and their logical operations.
 *
 * @param <B> the type of the bitmaps
 */
public abstract class ABitmapIndex<B extends IBitmap> implements IBitmapIndex {

	/** The number of levels */
	protected final int levels;

	/** For each level, the bitmap of each key, null for keys not seen at that level */
	protected final B[][] bitmaps;

	/** The number of tuples */
	protected int size;

	/**
	 * @param levels the number of levels, i.e. of keys in a tuple
	 */
	@SuppressWarnings("unchecked")
	public ABitmapIndex(int levels) {
		this.levels = levels;
		// The array is created as IBitmap[][] and only typed as B[][]. Each level row stays null
		// until a key is first appended at that level.
		this.bitmaps = (B[][]) new IBitmap[levels][];
	}

	/** @return a new array of bitmaps */
	protected abstract B[] createBitmapArray(int length);

	/** @return a new bitmap for the positions of a key */
	protected abstract B createBitmap();

	/** @return a new bitmap to fill as a cache */
	protected abstract B createCacheBitmap();

	/** @return a new bitmap with no bit set */
	protected abstract B createEmptyBitmap();

	/** @return a new bitmap with the first size bits set */
	protected abstract B createOnesBitmap(int size);

	/** @return a new bitmap, the intersection of the bitmaps */
	protected abstract B and(B[] bitmaps);

	/** Calls the procedure on each bit set in all the bitmaps */
	protected abstract void and(IMatchProcedure procedure, B[] bitmaps);

	/** @return a new bitmap, the union of the bitmaps */
	protected abstract B or(List<? extends B> bitmaps);

	@Override
	public int getLevels() {
		return levels;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int append(int[] keys) {
		// The new tuple takes the current size as its position. Size is advanced only after every
		// level has its bit set.
		final int position = size;
		for (int level = 0; level < levels; level++) {
			// keys needs at least levels entries, and each key must be non-negative because it
			// indexes the level array.
			getOrCreateBitmap(level, keys[level]).set(position);
		}
		size = position + 1;
		return position;
	}

	@Override
	public int append(IPointList keys, int index) {
		return append(keys.readCoordinates(index));
	}

	@Override
	public int append(IPointList data) {
		return append(data, 0, data.size());
	}

	/**
	 * @return the position of the last tuple appended
	 */
	@Override
	public int append(IPointList indexes, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			append(indexes.readCoordinates(i));
		}
		// With length 0 this returns the position of the tuple appended before, or -1 on an empty
		// index.
		return size - 1;
	}

	/**
	 * @return the bitmap of the key at the level, created on the first use of the key
	 */
	protected B getOrCreateBitmap(int level, int key) {
		B[] levelBitmaps = bitmaps[level];
		if (levelBitmaps == null) {
			// The first row has at least 16 slots. For example, key 40 gives 41 slots.
			bitmaps[level] = levelBitmaps = createBitmapArray(Math.max(16, key + 1));
		} else if (key >= levelBitmaps.length) {
			// The row grows to twice its length, or to key + 1 when that is larger. Length 16
			// gives 32 for key 20 and 101 for key 100.
			bitmaps[level] = levelBitmaps = Arrays.copyOf(levelBitmaps, Math.max(key + 1, levelBitmaps.length << 1));
		}
		B bitmap = levelBitmaps[key];
		if (bitmap == null) {
			levelBitmaps[key] = bitmap = createBitmap();
		}
		return bitmap;
	}

	/**
	 * @return the bitmaps of the keys that are not ANY, or null if a key was never appended at its
	 *         level, so that nothing matches
	 */
	protected B[] select(int[] keys) {
		final List<B> selected = new ArrayList<>(keys.length);
		// Only the first keys.length levels are tested.
		for (int level = 0; level < keys.length; level++) {
			final int key = keys[level];
			if (key != ANY) {
				final B[] levelBitmaps = bitmaps[level];
				if (levelBitmaps == null || key >= levelBitmaps.length || levelBitmaps[key] == null) {
					// Null means nothing can match, while an empty array means every key is ANY.
					// Callers treat the two differently.
					return null;
				}
				selected.add(levelBitmaps[key]);
			}
		}
		return selected.toArray(createBitmapArray(selected.size()));
	}

	@Override
	public long[] match(int[] keys) {
		return positions(matchBitmap(keys));
	}

	@Override
	public IBitmap matchBitmap(int[] keys) {
		return matchBitmap(keys, false);
	}

	/**
	 * Every level keeps its own bitmaps here, so nothing is compressed and the flag changes nothing.
	 */
	@Override
	public IBitmap matchBitmap(int[] keys, boolean forceDontCompressLastKey) {
		return matchKeys(keys);
	}

	/**
	 * @return a new bitmap of the tuples matching the keys
	 */
	protected B matchKeys(int[] keys) {
		final B[] selected = select(keys);
		if (selected == null) {
			return createEmptyBitmap();
		}
		// When every key is ANY, all tuples match, giving a bitmap of the first size bits.
		return selected.length == 0 ? createOnesBitmap(size) : and(selected);
	}

	@Override
	public long[] match(int[][] keys) {
		return positions(matchBitmap(keys));
	}

	@Override
	public IBitmap matchBitmap(int[][] keys) {
		final List<B> matches = new ArrayList<>(keys.length);
		for (int[] tuple : keys) {
			matches.add(matchKeys(tuple));
		}
		return or(matches);
	}

	@Override
	public void matchProcedure(int[] k, IMatchProcedure proc, IBitmap... forbidden) {
		// The direct AND path is taken only when nothing is forbidden and at least one key is not
		// ANY. Every other case goes through the bitmap below.
		if (forbidden.length == 0) {
			final B[] selected = select(k);
			if (selected == null) {
				// A key never appended at its level: the procedure is not called at all.
				return;
			}
			if (selected.length > 0) {
				and(proc, selected);
				return;
			}
		}
		matchBitmap(k).forEachBit(allowed(proc, forbidden));
	}

	@Override
	public void matchProcedure(int[][] tk, IMatchProcedure proc, IBitmap... forbidden) {
		matchBitmap(tk).forEachBit(allowed(proc, forbidden));
	}

	/**
	 * @return the procedure skipping the positions set in one of the forbidden bitmaps
	 */
	protected static IMatchProcedure allowed(IMatchProcedure proc, IBitmap... forbidden) {
		return position -> {
			for (IBitmap f : forbidden) {
				if (f.get(position)) {
					// A forbidden position returns true, so iteration goes on without calling the
					// procedure.
					return true;
				}
			}
			return proc.match(position);
		};
	}

	/**
	 * Calls the procedure with the key, at each level from levelEnd on, of each position set in b,
	 * level by level and key by key, until it returns false.
	 */
	@Override
	public void decodeProcedure(int levelEnd, IDecodeProcedure proc, IBitmap b) {
		for (int level = levelEnd; level < levels; level++) {
			final B[] levelBitmaps = bitmaps[level];
			if (levelBitmaps == null) {
				continue;
			}
			for (int key = 0; key < levelBitmaps.length; key++) {
				final B keyBitmap = levelBitmaps[key];
				if (keyBitmap == null) {
					continue;
				}
				final int decodedKey = key;
				// A lambda cannot assign a local, so the last answer of the procedure is kept here
				// and checked after each key.
				final boolean[] goOn = { true };
				b.and(keyBitmap).forEachBit(position -> goOn[0] = proc.valueDecoded(position, decodedKey));
				if (!goOn[0]) {
					return;
				}
			}
		}
	}

	/**
	 * @return the positions of the bits set in the bitmap, in increasing order
	 */
	protected static long[] positions(IBitmap bitmap) {
		final long[] positions = new long[bitmap.cardinality()];
		// A counter held in an array so the lambda can advance it. The result array is sized by
		// the cardinality.
		final int[] count = { 0 };
		bitmap.forEachBit(position -> {
			positions[count[0]++] = position;
			return true;
		});
		return positions;
	}

	@Override
	public int sizeInBytes() {
		int bytes = 0;
		for (B[] levelBitmaps : bitmaps) {
			if (levelBitmaps != null) {
				for (B bitmap : levelBitmaps) {
					if (bitmap != null) {
						bytes += bitmap.sizeInBytes();
					}
				}
			}
		}
		return bytes;
	}

	@Override
	public void clear() {
		// All levels are dropped and rows are re-created on the next append. The number of levels
		// is unchanged.
		Arrays.fill(bitmaps, null);
		size = 0;
	}

}
