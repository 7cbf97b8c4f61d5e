/*
 * Stores fixed-length int arrays packed sixteen to a bucket: position p lives in bucket p>>>4 at
 * slot p&15, and each slot holds the key's hash followed by its length coordinates. Buckets are
 * allocated on first store and the outer array grows by doubling, so every accessor recomputes the
 * same bucket and offset from the position. The overridden storage hooks (initKeys, expandKeys,
 * storeKey, equals, hashCode) serve the inherited AbstractDictionary, and the other methods read
 * packed slots as a point list.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

/**
 * {@link IFixedLengthIntegerArrayDictionary} stores a dictionary of fixed length int arrays. 
 *
 */
public class FixedLengthIntegerArrayDictionary extends AbstractDictionary<int[]> implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = -1236277509L;
	/**
	 * Sixteen slots per bucket; PACKING_MASK, 15, extracts the slot within a bucket.
	 */
	private static final int PACKING_ORDER = 4;
	private static final int PACKING_MASK = (1 << PACKING_ORDER) - 1;

	protected final int length;
	protected int[][] keys;

	// sun.misc.Unsafe field offset for field "keys"
    static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(FixedLengthIntegerArrayDictionary.class, "keys");

	public FixedLengthIntegerArrayDictionary(int pointLength) {
		super(1L << PACKING_ORDER, false);
		this.length = pointLength;
	}

	public FixedLengthIntegerArrayDictionary(int pointLength, int capacity) {
		super(capacity, false);
		this.length = pointLength;
	}

	@Override
	public int getPointLength() {
		return this.length;
	}

	@Override
	protected void initKeys(int capacity) {
		// Round the bucket count up so every position below capacity has a bucket: capacity 20
		// gives 2 buckets, and capacity 32 also gives exactly 2.
		if ((capacity & PACKING_MASK) == 0) {
			this.keys = new int[capacity >>> PACKING_ORDER][];
		} else {
			this.keys = new int[1 + (capacity >>> PACKING_ORDER)][];
		}
	}

	@Override
	public int[] read(int position) {
		final int[] point = new int[this.length];
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		// The +1 skips the stored hash: with length 3, position 37 is bucket 2, slot 5, so the
		// hash sits at index 20 and the coordinates at 21 to 23.
		int start = ((position & PACKING_MASK) * (this.length + 1)) + 1;
		int j = 0;
		for (int i = start; i < (start + this.length); i++) {
			point[j++] = bucket[i];
		}

		return point;
	}

	@Override
	protected boolean equals(int[] key, int position) {
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		// Only coordinates are compared; the stored hash is skipped by the +1.
		final int start = ((position & PACKING_MASK) * (this.length + 1)) + 1;
		for (int i = 0; i < this.length; i++) {
			if (key[i] != bucket[i + start]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int readHashCode(int position) {
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		// No +1 here, because the hash is the first int of the slot.
		final int start = ((position & PACKING_MASK) * (this.length + 1));
		return bucket[start];
	}

	@Override
	protected int storeKey(int[] key, int hash, int position, long maxPosition) {
		int[] bucket = this.keys[position >>> PACKING_ORDER];
		if (bucket == null) {
			// Lazily allocated bucket of 16 slots of length+1 ints each, e.g. 64 ints for length
			// 3.
			bucket = new int[(this.length + 1) << PACKING_ORDER];
			this.keys[position >>> PACKING_ORDER] = bucket;
		}
		int idx = (position & PACKING_MASK) * (this.length + 1);
		
		// Store hashcode at first
		bucket[idx++] = hash;

		// Store key after
		for (int i = 0; i < this.length; i++) {
			bucket[idx++] = key[i];
		}

		return position;
	}

	@Override
	public int keyCapacity() {
		// Counts every slot of every bucket, allocated or not, so the result is a multiple of 16.
		return this.keys.length << PACKING_ORDER;
	}

	@Override
	protected void expandKeys(int targetCapacity) {
		final int[][] keys = this.keys;
		int currentOrder = order;
		int capacity = keys.length << PACKING_ORDER;
		if (capacity < targetCapacity) {
			// Double until the target is reached, raising order once per doubling and capping at
			// Integer.MAX_VALUE so the int does not overflow.
			while (capacity < targetCapacity) {
				currentOrder++;
				capacity = (int) Math.min(((long) capacity)<<1, Integer.MAX_VALUE);
			}
			// Only bucket references are copied; existing buckets are shared with the old array,
			// and the new tail stays null until storeKey fills it.
			int[][] newKeys = Arrays.copyOf(this.keys, capacity >>> PACKING_ORDER);
			// The larger array is published through the field offset with an ordered store before
			// order is raised.
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
			order = currentOrder;
		}
	}

	@Override
	protected int hashCode(int[] key) {
		return PointHashing.hashCode(key);
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(this.read(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return this.getPointLength();
	}

	@Override
	public int[] readCoordinates(int position) {
		return read(position);
	}

	@Override
	public int readCoordinate(int position, int coordinateIndex) {
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		final int start = ((position & PACKING_MASK) * (this.length + 1));
		return bucket[start + 1 + coordinateIndex];
	}

	@Override
	public void transferCoordinates(int position, int[] coordinates) {
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		int start = ((position & PACKING_MASK) * (this.length + 1)) + 1;
		int j = 0;
		for (int i = start; i < (start + this.length); i++) {
			coordinates[j++] = bucket[i];
		}
	}

	@Override
	public void transferCoordinates(int position, int[] filter, int[] coordinates) {
		final int[] bucket = this.keys[position >>> PACKING_ORDER];
		final int start = ((position & PACKING_MASK) * (this.length + 1)) + 1;
		for (int i = 0; i < filter.length; i++) {
			coordinates[i] = bucket[start + filter[i]];
		}
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.readCoordinate(position1, coordinate) == this.readCoordinate(position2, coordinate);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for (int i = 0; i < filter.length; i++) {
			final int c = filter[i];
			if (this.readCoordinate(position1, c) != this.readCoordinate(position2, c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// Only the first length entries of coordinates are compared; any further entries are
		// ignored.
		for (int i = 0; i < this.length; i++) {
			if (coordinates[i] != this.readCoordinate(position, i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			if (coordinates[i] != this.readCoordinate(position, filter[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public long mapWithFlags(int[] array) {
		// Read before map, since mapping can change size; the returned position is then compared
		// with it to choose which flag Bits.setFlags adds.
		final int currentSize = size();

		long retVal = map(array);

		if (retVal == currentSize) {
			retVal = Bits.setFlags(retVal, 8589934592L);
		} else {
			retVal = Bits.setFlags(retVal, 17179869184L);
		}
		return retVal;
	}

	public long getMemoryFootprint() {
		// Rough byte estimate: fixed object overhead, 8 per bucket reference, 20 plus 4 per int
		// for each allocated bucket, and 4 per hash table entry; e.g. one bucket for length 3 adds
		// 20 + 4*64 = 276.
		long footprint = 16;
		footprint += 32;
		footprint += keys.length * 8;
		for (int b = 0; b < keys.length; b++) {
			if (keys[b] != null) {
				footprint += 20 + 4 * keys[b].length;
			}
		}
		footprint += 4L * hashTable.length();
		return footprint;
	}

	@Override
	public void destroy() {
		// Do nothing
	}

	@Override
	public FixedLengthIntegerArrayDictionary spawn() {
		// Empty dictionary with the same point length and the default capacity of 16; no keys are
		// copied.
		return new FixedLengthIntegerArrayDictionary(this.length);
	}
	
    @Override
    public FixedLengthIntegerArrayDictionary clone() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public IKeysUpdate getKeyUpdate(int from, int to) {
    	return AKeysUpdate.FixedLengthIntArrayKeysUpdate.createFromDictionary(this, from, to);
    }
}
