package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * A dictionary of fixed-length Point objects.
 * 
 * Search hashing is optimized for contiguous dimensions (less impacted by cache
 * prefetch mechanism).
 * 
 * 
 */
public abstract class AFixedLengthIntegerArrayDictionary
		extends AbstractDictionary<int[]>
		implements IFixedLengthIntegerArrayDictionary {

	/** The number of dimensions of each key */
	protected final int pointLength;

	/** The current key capacity */
	protected int capacity;

	// ------------------------------------------------------------------------
	//  Constructors
	// ------------------------------------------------------------------------

	public AFixedLengthIntegerArrayDictionary(int pointLength, long initialCapacity, boolean isTransient) {
		// Capacity is a long here but the columnar subclass passes an int.
		super(initialCapacity, isTransient);
		this.pointLength = pointLength;
	}

	// ------------------------------------------------------------------------
	//  Getters
	// ------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public final int getPointLength() {
		return pointLength;
	}

	// ------------------------------------------------------------------------
	//  Reading
	// ------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public final int[] read(int position) {
		return readCoordinates(position);
	}

	/**
	 * Read the coordinates of a point with the respective indexes in a given per-dimension
	 * mapping.
	 * 
	 * <b>Be careful</b>: mapping refers to the already dispatched coordinates of
	 * the multi-dictionary, <b>not</b> to the position of the coordinates sent by
	 * the user.
	 * 
	 * @param position the position of the key to read
	 * @param mapping mapping for each coordinate
	 * 
	 * @return the key coordinates
	 */
	protected final int[] read(int position, int[] mapping) {
		int[] coordinates = new int[pointLength];
		// Coordinates come back in mapped order, which is the dispatched layout, not the caller's
		// order.
		transferCoordinates(position, mapping, coordinates);
		return coordinates;
	}


	/** {@inheritDoc} */
	@Override
	public final IPoint readPoint(int position) {
		return new Point(readCoordinates(position));
	}

	/** {@inheritDoc} */
	@Override
	public final int[] readCoordinates(int position) {
		int[] coordinates = new int[pointLength];
		transferCoordinates(position, coordinates);
		return coordinates;
	}

	// ------------------------------------------------------------------------
	//  Equality
	// ------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public final boolean equals(int position1, int position2, int coordinate) {
		return readCoordinate(position1, coordinate) == readCoordinate(position2, coordinate);
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(int position1, int position2, int[] filter) {
		// Only the coordinates listed in the filter are compared; an empty filter gives true.
		for (int i = 0; i < filter.length; i++) {
			int c = filter[i];
			if (!equals(position1, position2, c)) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(int position, int[] coordinates) {
		for (int i = 0; i < pointLength; i++) {
			if (coordinates[i] != readCoordinate(position, i)) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(int position, int[] filter, int[] coordinates) {
		// coordinates is indexed by filter position, not by dimension: coordinates[i] is compared
		// with dimension filter[i].
		for (int i = 0; i < filter.length; i++) {
			if (coordinates[i] != readCoordinate(position, filter[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check equality between this key set and another one
	 * 
	 * @param source		another source to read coordinates from
	 * @param sourcePosition the position in the source
	 * @param address		the address in current set
	 * 
	 * @return <code>true</code> if the two keys have the same content.
	 */
	protected final boolean equals(IPointList source, int sourcePosition, int address) {

		for (int c = 0; c < pointLength; c++) {
			if (source.readCoordinate(sourcePosition, c) != readCoordinate(address, c)) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected int hashCode(int[] key) {
		return PointHashing.hashCode(key);
	}

	/**
	 * Computes the hash code of a key read through a mapping.
	 * 
	 * @param key the key
	 * @param mapping the mapping of the key coordinates
	 * @return the hash code
	 */
	protected int hashCode(int[] key, int[] mapping) {
		return PointHashing.hashCode(key, mapping);
	}

	/**
	 * compute the hash of the input keys and returns its position in this map, or -1 if not found.
	 * 
	 * @param key 		the input key list to search into
	 * @param mapping	the mapping of the keys to retrieve
	 * 
	 * @return the position of the first key matching the input key, or -1 if not found
	 */	
	protected int getPosition(int[] key, int[] mapping) {

		// A null key on a non-nullable dictionary is reported absent before hashing.
		if (key == null && !isNullable()) {
			return -1;
		}

		return getPosition(key, hashCode(key, mapping), mapping);
	}


	/**
	 * compute the hash of the input keys and returns its position in this map or - if not already present - add it.
	 * 
	 * @param key  the input key list to map
	 * @param mapping	the mapping of the keys to retrieve
	 * 
	 * @return the position of the first key matching the input key, or a new position if not found
	 */	
	protected int map(int[] key, int[] mapping) {
		// No null check here, unlike getPosition; the hash is computed straight away.
		return map(key, hashCode(key, mapping), mapping);
	}


	/**
	 * compute the hash of the input keys and returns its position in this map,
	 * OR if not already present adds it and returns the position of the added key.
	 *
	 * Flags are set on the returned position; an extra flag marks a newly added key.
	 * 
	 * @param key  the input key list to map
	 *
	 * @return the position of the key, with its flags
	 */
	@Override
	public final long mapWithFlags(int[] key) {
		// Read before mapping: a new key always takes the position equal to the old size, which
		// tells a new key from an existing one.
		int currentSize = size();

		// Call map
		long retVal = map(key);

		// The key was just added
		if(retVal == currentSize) {
			// Extra flag on the returned long, above the 32 position bits, marking a key added by
			// this call.
			retVal = Bits.setFlags(retVal, 8589934592L);
		}

		// Flag set on every returned position
		retVal = Bits.setFlags(retVal, 17179869184L);

		return retVal;
	}

	/**
	 * Creates {@link IKeysUpdate} between from and to.
	 * 
	 * @param from
	 *            the first position
	 * @param to
	 *            the last position
	 * @return A {@link IKeysUpdate} encoding the keys between from and to
	 */
	@Override
	public final IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.FixedLengthIntArrayKeysUpdate.createFromDictionary(this, from, to);
	}

	/**
	 * compute the hash of the input keys and returns its position in this map,
	 * or -1 if not found.
	 *
	 * Search hashing is optimized for contiguous dimensions of the point
	 * (less impacted by prefetch cache mechanism).
	 * 
	 * @param key 			the point to search as int[]
	 * @param hash			its hash value
	 * @param mapping		mapping used for the input keys
	 * 
	 * @return matching position in the map, or <code>-1</code> if not found
	 */
	protected int getPosition(int[] key, int hash, int[] mapping) {

		final int size = size();

		// Kept in a local so the probe loop reads one table even if the field is replaced by a
		// concurrent expansion.
		final AbstractHash.HashTable hashTable = this.hashTable;
		// One single mask is enough for hashTable & hashCodes.
		for (int slot = hash, mask = hashTable.mask() ; ; slot++) {

			// Linear probing: the slot wraps with the mask, so the table length must be a power of
			// two. The loop ends only on a match or an empty slot, which the half-full expansion
			// rule keeps in place.
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);

			if (recordedAddress == -1) {
				return -1;
			}

			// Test if recordedAddress is still valid, hence if it is lesser than size
			if (recordedAddress >= size) {
				return -1;
			}

			// Then test for the actual values
			final int recordedHash = readHashCode(recordedAddress);
			// Comparing the stored hash first avoids reading key columns on most non-matching
			// slots.
			if (recordedHash == hash && equals(key, recordedAddress, mapping)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * compute the hash of the input keys and returns its position in this map,
	 * or -1 if not found.
	 *
	 * Search hashing is optimized for contiguous dimensions of the point
	 * (less impacted by prefetch cache mechanism).
	 * 
	 * @param source			a source to read the input keys from, as {@link IPointList}
	 * @param sourcePosition	the position of the keys to read in the source
	 * 
	 * @return matching position in the map, or <code>-1</code> if not found
	 */
	public int getPosition(IPointList source, int sourcePosition) {

		// The source gives the hash, which must be computed the same way as this dictionary's
		// hashes or lookups miss.
		final int hash = source.readHashCode(sourcePosition);
		final int size = size();

		final AbstractHash.HashTable hashTable = this.hashTable;
		// One single mask is enough for hashTable and hashCodes.
		for (int slot = hash, mask = hashTable.mask() ; ; slot++) {

			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);

			if (recordedAddress == -1) {
				return -1;
			}

			// Test if recordedAddress is still valid, hence if it is lesser than size
			if (recordedAddress >= size) {
				return -1;
			}

			// Then test for the actual values
			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hash && equals(source, sourcePosition, recordedAddress)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * Search the input keys into the map. Returns its position, or store it and returns its new position.
	 * 
	 * Search optimized for contiguous dimensions.
	 * 
	 * @param key 			the input key list to map
	 * @param hash			its hash value
	 * @param mapping 		mapping between the input keys & the map actual layout
	 * 
	 * @return matching/created position in the map
	 */
	protected int map(int[] key, int hash, int[] mapping) {

		// Read once: the new key's position and the capacity and load checks all use this size.
		final int currentSize = size();

		// First find if we already have the input key in the map.
		// Setup the registers out of the loop.
		final AbstractHash.HashTable hashTable = this.hashTable;
		// One single mask is enough for hashTable & hashCodes.
		for (int mask = hashTable.mask(), slot = hash ; ; slot++) {

			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);

			if (recordedAddress == -1) {
				// Not found. Store the new key and return the new position.

				// Expand the key columns, if we have reached the maximal key capacity.
				if (currentSize >= keyCapacity()) {

					// Positions are ints, so at Integer.MAX_VALUE keys no new one can be added.
					if (currentSize == Integer.MAX_VALUE) {
						throw new QuartetRuntimeException("Cannot map the key, the maximum key capacity ("+Integer.MAX_VALUE+") has already been reached.");
					}

					// Key storage grows before the hash table, so storeKey always has room at
					// currentSize.
					expandKeys(currentSize + 1);
				}

				// Expand the hash table when half filled.
				if (currentSize >= (hashTable.length() >> 1)) {

					// After expansion the slots differ, so mapping restarts from the start with a
					// fresh hash, on the new table.
					this.hashTable = expandHashTable(hashTable);
					// Compute and store input key to the expanded map.
					return map(key, mapping);
				}


				// Append the new key.
				storeKey(key, hash, currentSize, (hashTable.length() >> 1), mapping);
				// Add the new size @ slot:
				hashTable.write(slot, currentSize);

				// Publishing the size last makes the new position visible to getPosition only when
				// complete.
				setSize(currentSize + 1);
				return currentSize;
			}

			final int recordedHash = readHashCode(recordedAddress);
			// Test the hash first, then the individual key columns.
			if (recordedHash == hash && equals(key, recordedAddress, mapping)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * Store a new key to the dictionary.
	 * @param key the key to store.
	 * @param hash the key hash-code.
	 * @param position the position reserved for the new key.
	 * @param halfHashTableLength half the length of the hash table
	 * @param mapping 		mapping between the input keys and the map actual layout
	 * 
	 * @return the position of the stored key
	 */
	protected abstract int storeKey(int[] key, int hash, int position, long halfHashTableLength, final int[] mapping);

	/**
	 * @param key the key to test
	 * @param position the position of the reference key
	 * @param mapping 		mapping of the input key
	 * 
	 * @return true if equal to the key located at position
	 */
	protected abstract boolean equals(final int[] key, final int position, final int[] mapping);

	// ------------------------------------------------------------------------
	//  Cloning
	// ------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public abstract AFixedLengthIntegerArrayDictionary clone();

}
