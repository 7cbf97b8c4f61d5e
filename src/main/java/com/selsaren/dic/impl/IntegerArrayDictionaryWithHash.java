package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IPointList;
import com.selsaren.index.impl.Bits;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.PointHashing;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Store int arrays of constant size.
 *
 */
public class IntegerArrayDictionaryWithHash implements IFixedLengthIntegerArrayDictionary {
	private static final long serialVersionUID = 1L;

	/** Value of an hash table slot when it is free */
	protected final static long FREE_SLOT = -1;

	protected final int pointLength;

	/**
	 * Number of elements (thus number of arrays) contained by the dictionary. The coordinates of a new entry
	 * are stored starting at index <code>pointLength * size</code> of the keys.
	 *
	 * @see InnerDictionary#map(int[], int)
	 */
	protected volatile int size = 0;

	/**
	 * The inner dictionary is a kind of point list of int arrays. It
	 * contains an index and keys.
	 */
	protected InnerDictionary dictionary;

	/**
	 *
	 * Construct a new empty dictionary for arrays of the given length, with a default capacity of 16.
	 *
	 */
	public IntegerArrayDictionaryWithHash(final int pointLength) {
		this(pointLength, 16);
	}

	public IntegerArrayDictionaryWithHash(final int pointLength, final int capacity) {
		this.pointLength = pointLength;

		this.dictionary = new InnerDictionary(this, UnsafeUtil.getOrder(capacity));
	}

	/**
	 * Deep copy: both arrays are cloned and the new inner dictionary has the new instance as its
	 * parent.
	 */
	public IntegerArrayDictionaryWithHash(final IntegerArrayDictionaryWithHash other) {
		this.pointLength = other.pointLength;
		this.size = other.size;
		this.dictionary = other.dictionary.copy(this);
	}

	/**
	 *
	 * Generate a new dictionary of greater size from the given dictionary which is expected to be the same as the current one.
	 * If the current one has already been replaced by a bigger one, that one is returned.
	 *
	 */
	protected InnerDictionary resize(final InnerDictionary dic) {
		// Atomic check
		final InnerDictionary currentDic = this.dictionary;

		// Already resized by another thread
		if (currentDic != dic) {

			// A newer dictionary must have a higher order; anything else means the dictionaries
			// were swapped out of order.
			if (currentDic.order <= dic.order) {
				throw new IllegalStateException();
			}

			return currentDic;
		} else if (this.size < (1 << currentDic.order)) {
			throw new IllegalStateException();
		}

		// The field is assigned last, so other threads see either the old dictionary or the fully
		// built one.
		return this.dictionary = new InnerDictionary(this, dic);
	}

	// ******** STATIC METHODS ******** //

	protected final static int hash(final int[] object) {
		return PointHashing.hashCode(object);
	}

	protected final static int getHash(long htSlotVal) {
		return Bits.unpack1(htSlotVal);
	}

	protected final static int getAddress(long htSlotVal) {
		return Bits.unpack2(htSlotVal);
	}

	protected final static long createHashTableSlotValue(int hash, int address) {
		return Bits.pack(hash, address);
	}

	/**
	 *
	 * Copy the coordinates of a point to a storage area.
	 *
	 * @param startIndex Start index to store the data into <code>keys</code>.
	 */
	protected final static void storeKey(int[] keyToStore, int[] keys, int startIndex) {
		System.arraycopy(keyToStore, 0, keys, startIndex, keyToStore.length);
	}

	/**
	 *
	 * Same as {@link #storeKey(int[], int[], int)}. But for a point of a point list.
	 *
	 * @param startIndex Start index to store the data into <code>keys</code>.
	 */
	protected final static void storeKey(IPointList pointList, int pointPosition, int[] keys, int startIndex) {
		// The point's own length is used, so it must match pointLength or it runs into the next
		// point's keys.
		final int len = pointList.readLength(pointPosition);

		for (int i = 0; i < len; i++) {
			keys[startIndex + i] = pointList.readCoordinate(pointPosition, i);
		}
	}

	/**
	 *
	 * Check if a key is currently stored at this address.
	 *
	 */
	protected final static boolean equalsKey(int[] testKey, int[] keys, int address) {
		final int len = testKey.length;

		// The key length is used as the stride, so testKey must be pointLength long.
		for (int i = 0, startIdx = address * len; i < len; i++) {
			if (testKey[i] != keys[startIdx + i])
				return false;
		}

		return true;
	}

	/**
	 *
	 * Same as {@link #equalsKey(int[], int[], int)}. But the key is now a point of a point list.
	 *
	 */
	protected final static boolean equalsKey(IPointList pointList, int pointPosition, int[] keys, int address) {
		final int len = pointList.readLength(pointPosition);

		for (int i = 0, startIdx = address * len; i < len; i++) {
			if (pointList.readCoordinate(pointPosition, i) != keys[startIdx + i])
				return false;
		}

		return true;
	}

	// ******** JMX ******** //

	@Override
	@JmxAttribute
	public String getType() {
		return getClass().toString();
	}

	@Override
	@JmxAttribute
	public int getSize() {
		return this.size;
	}

	@Override
	@JmxAttribute
	public List<String> getFirstElements() {
		// Lists at most 100 entries. read always throws here, so this throws whenever the
		// dictionary is not empty.
		final int count = Math.min(100, this.getSize());

		final List<String> elements = new ArrayList<String>(count);

		for (int i = 0; i < count; i++) {
			elements.add(String.format("%03d: %s", i, Arrays.toString(this.read(i))));
		}

		return elements;

	}

	// ******** METHODS ******** //

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int map(int[] object) {

		return this.dictionary.map(object, hash(object));
	}


	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	public int map(IPointList pointList, int pointPosition) {
		return this.dictionary.map(pointList, pointPosition, pointList.readHashCode(pointPosition));
	}

	@Override
	public long mapAndHash(int[] object) {
		// The hash goes in the high half and the position in the low half of the returned long.
		int h = hash(object);
		return Bits.pack(h, this.dictionary.map(object, h));
	}

	/**
	 * The flag for "added by this call" is set only when the returned position equals the size
	 * read before mapping. The second flag is always set.
	 */
	@Override
	public long mapWithFlags(int[] array) {
		final int currentSize = this.size();
		long retVal = this.map(array);
		// The point was added by this call
		if (retVal == currentSize) {
			retVal = Bits.setFlags(retVal, 8589934592L);
		}
		retVal = Bits.setFlags(retVal, 17179869184L);
		return retVal;
	}

	@Override
	public int getPosition(int[] key) {

		// size is read once, so the lookup sees one consistent bound.
		final int size = this.size;
		return this.dictionary.getPosition(key, hash(key), size);
	}

	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Starts over with order 1, which holds two points. size is reset to 0.
		this.size = 0;
		this.dictionary = new InnerDictionary(this, 1);
	}

	@Override
	public int getOrder() {
		return this.dictionary.order;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public int getPointLength() {
		return this.pointLength;
	}

	// ******** ACCESS ******** //

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		final int pointLen = this.pointLength;

		// Coordinate j of point p is at keys[p * pointLength + j]; with pointLength 3, point 2
		// coordinate 1 is keys[7].
		return this.dictionary.keys[pointPosition * pointLen + coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int pointLen = this.pointLength;

		System.arraycopy(this.dictionary.keys, pointPosition * pointLen, coordinates, 0, pointLen);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		// keys is read once, so a resize in the middle of the loop cannot mix two arrays.
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;

		// coordinates[i] receives coordinate filter[i] of the point.
		for (int i = 0, startIdx = pointPosition * pointLen, numFilters = filter.length; i < numFilters; i++) {
			coordinates[i] = keys[startIdx + filter[i]];
		}
	}

	@Override
	public boolean equals(int position, int[] coordinates) {

		return equalsKey(coordinates, this.dictionary.keys, position);
	}

	@Override
	public boolean equals(int pointPosition, int[] filter, int[] coordinates) {
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;

		for (int i = 0, startIdx = pointPosition * pointLen, numFilters = filter.length; i < numFilters; i++) {
			if (coordinates[i] != keys[startIdx + filter[i]]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;

		final int base1 = position1 * pointLen, base2 = position2 * pointLen;
		return keys[base1 + coordinate] == keys[base2 + coordinate];
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		// Protect against reallocation of keys.
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;

		final int
			startIdx1 = position1 * pointLen,
			startIdx2 = position2 * pointLen,
			numFilters = filter.length;

		for (int i = 0; i < numFilters; i++) {
			int c = filter[i];

			if (keys[startIdx1 + c] != keys[startIdx2 + c])
				return false;
		}

		return true;
	}

	@Override
	public IntegerArrayDictionaryWithHash spawn() {
		return new IntegerArrayDictionaryWithHash(this.pointLength);
	}

	@Override
	public IntegerArrayDictionaryWithHash clone() {
		return new IntegerArrayDictionaryWithHash(this);
	}

	@Override
	public int readHashCode(int pointPosition) {
		throw new UnsupportedOperationException("Innefficient");
	}

	@Override
	public int[] read(int position) {
		throw new UnsupportedOperationException("Innefficient");
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] readCoordinates(int position) {
		throw new UnsupportedOperationException("Innefficient");
	}

	@Override
	public Point readPoint(int pointPosition) {
		throw new UnsupportedOperationException("Innefficient");
	}

	// ******** INNER CLASS ******** //

	/**
	 * The inner dictionary of this object is just a point list of int arrays.
	 * It stores the coordinates of the points pushed to the dictionary, and
	 * a hash table that indexes them by their ID.
	 *
	 */
	protected class InnerDictionary implements IMemoryMonitored {
		protected final IntegerArrayDictionaryWithHash parent;

		// Each slot packs the hash of a point with its address, or is FREE_SLOT.
		// On resize, a new table is built from the previous one.
		protected final long[] hashTable;

		/**
		 * Array arranged flattened representation of the underlying int arrays.
		 * Each array of this dictionary is of same length so we know how much memory
		 * we need for each of its elements.
		 * Then we store elements of arrays as ints so the i-th element of the j-th array
		 * is keys[pointLength * j + i]
		 */
		protected final int[] keys;

		protected final int order;

		/**
		 *
		 * Construct a new empty dictionary able to hold 2^order points.
		 *
		 */
		protected InnerDictionary(final IntegerArrayDictionaryWithHash parent, final int order) {
			this.parent = parent;
			this.order = order;

			final int keysCapacity = Math.max(1, parent.pointLength * (1 << order));

			this.keys = new int[keysCapacity];

			// The hash table has twice as many slots as the dictionary can hold points, so it is
			// at most half full and every probe run reaches a FREE_SLOT.
			this.hashTable = new long[1 << (order + 1)];
			Arrays.fill(this.hashTable, FREE_SLOT);
		}

		protected InnerDictionary(final IntegerArrayDictionaryWithHash parent, InnerDictionary old) {
			this.parent = parent;
			// Order goes up by one, so the new table has 2^(order + 1) slots, double the old one.
			final int order = this.order = old.order + 1;

			// Keys copy
			{
				final int[] oldKeys = old.keys;
				// Keys are copied to twice their length; existing points keep their addresses.
				this.keys = Arrays.copyOf(oldKeys, oldKeys.length << 1);
			}

			this.hashTable = new long[1 << (order + 1)];
			Arrays.fill(this.hashTable, FREE_SLOT);

			final long[] oldHt = old.hashTable, ht = this.hashTable;
			final int oldHtLen = oldHt.length, mask = ht.length - 1;

			// Re-insert every used slot into the bigger table
			for (int oldSlot = 0; oldSlot < oldHtLen; oldSlot++) {
				long slotVal;

				if ((slotVal = oldHt[oldSlot]) != FREE_SLOT) {
					final int hash = getHash(slotVal);

					for (int slot = hash;; slot++) {
						slot = slot & mask;

						if (ht[slot] == FREE_SLOT) {
							ht[slot] = slotVal;
							break;
						}
					}
				}
			}
		}

		/**
		 * Builds an inner dictionary on the given hash table and keys.
		 */
		protected InnerDictionary(
				final IntegerArrayDictionaryWithHash parent,
				long[] hashtable,
				int[] keys,
				final int order) {
			this.parent = parent;
			this.hashTable = hashtable;
			this.keys = keys;
			this.order = order;
		}

		public int map(int[] key, final int hash) {
			final IntegerArrayDictionaryWithHash parent = this.parent;

			final long[] hashTable = this.hashTable;
			final int[] keys = this.keys;

			final int mask = hashTable.length - 1;
			final int currentSize = parent.size;

			// Linear probing from hash & mask, wrapping with the mask; this ends because the table
			// is never full, as set up in the constructor.
			for (int slot = hash & mask;; slot = (slot + 1) & mask) {
				long slotVal;

				if ((slotVal = hashTable[slot]) == FREE_SLOT) {
					// No room left for the keys: resize and retry.
					final int pointLength = parent.pointLength;
					final int currentKeyIdx = pointLength * currentSize;

					// The point does not fit in keys, so the table is grown and the same key is
					// mapped again in the bigger inner dictionary. The position returned is still
					// the next free one, because size is unchanged.
					if (currentKeyIdx >= keys.length) {
						return parent.resize(this).map(key, hash);
					}

					// Store the new point.
					storeKey(key, keys, currentKeyIdx);

					// Record the address of the new point in the free slot.
					hashTable[slot] = createHashTableSlotValue(hash, currentSize);

					// size is raised only after the coordinates and the slot are written, so a
					// reader bounded by size never sees an address whose keys are not yet stored.
					parent.size = currentSize + 1;

					// A new point gets address size - 1 after the increment, so positions are
					// dense from 0.
					return currentSize;
				} else if (getHash(slotVal) == hash && equalsKey(key, keys, getAddress(slotVal))) {
					return getAddress(slotVal);
				}
			}
		}

		public int map(IPointList pointList, final int pointPosition, final int hash) {
			final IntegerArrayDictionaryWithHash parent = this.parent;

			final long[] hashTable = this.hashTable;
			final int[] keys = this.keys;


			final int mask = hashTable.length - 1;
			final int currentSize = parent.size;

			for (int slot = hash & mask;; slot = (slot + 1) & mask) {
				long slotVal;

				if ((slotVal = hashTable[slot]) == FREE_SLOT) {
					// No room left for the keys: resize and retry.
					final int pointLength = parent.pointLength;
					final int currentKeyIdx = pointLength * currentSize;

					// Same growth and retry as in map(int[], int), for a point read from a point
					// list.
					if (currentKeyIdx >= keys.length) {
						return parent.resize(this).map(pointList, pointPosition, hash);
					}

					// Store the new point.
					storeKey(pointList, pointPosition, keys, currentKeyIdx);

					// Record the address of the new point in the free slot.
					hashTable[slot] = createHashTableSlotValue(hash, currentSize);

					parent.size = currentSize + 1;

					return currentSize;
				} else if (getHash(slotVal) == hash && equalsKey(pointList, pointPosition, keys, getAddress(slotVal))) {
					return getAddress(slotVal);
				}
			}
		}

		/**
		 * Lookup that never inserts. size is read once by the caller, so a point added at the same
		 * time is reported as absent rather than half seen.
		 */
		public int getPosition(int[] key, final int hash, final int size) {
			final int[] keys = this.keys;
			final long[] hashTable = this.hashTable;

			final int mask = hashTable.length - 1;

			for (int slot = hash & mask;; slot = (slot + 1) & mask) {
				long slotVal;
				int recordedAddr;

				if ((slotVal = hashTable[slot]) == FREE_SLOT) {
					return -1;
				}

				// Ignore points in the hash table that don't currently belong to the dictionary.
				recordedAddr = getAddress(slotVal);

				// An address at or beyond the given size belongs to a point that is still being
				// added, so the key is treated as absent.
				if (recordedAddr >= size) {
					return -1;
				} else if (getHash(slotVal) == hash && equalsKey(key, keys, recordedAddr)) {
					return recordedAddr;
				}
			}
		}

		/**
		 * The arrays are cloned, so the copy and this dictionary do not share storage.
		 */
		protected InnerDictionary copy(IntegerArrayDictionaryWithHash parent) {
			return new InnerDictionary(
					parent,
					this.hashTable.clone(),
					this.keys.clone(),
					this.order);
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new MemoryStatisticBuilder()
				.withMemoryFootPrint(
					0,
					AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length)
					+ AMemoryStatistic.arrayHeapFootPrint(long.class, this.hashTable.length)
				)
				.withCreatorClass(this.getClass())
				.build();

		}

	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.FixedLengthIntArrayKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	public void destroy() {
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
			.withChild(this.dictionary.getMemoryStatistic())
			.withCreatorClass(getClass())
			.build();
	}

}
