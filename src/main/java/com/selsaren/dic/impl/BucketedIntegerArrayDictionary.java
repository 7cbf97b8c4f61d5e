/*
 * Stores the fixed-length int array keys of a hash dictionary in an array of integer chunks, where
 * each chunk holds 2^packingOrder slots of (pointLength + 1) ints: the key's hash first, then its
 * coordinates. Every reader and writer splits a position the same way, into a chunk index
 * (position >>> packingOrder) and a slot inside that chunk (position & packingMask). storeKey
 * allocates a chunk the first time one of its slots is written, so a chunk that was never written
 * stays null. expandKeys grows only the array of chunk references, so stored key data never moves
 * when capacity grows.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

public class BucketedIntegerArrayDictionary 
	extends AFixedLengthIntegerArrayDictionary 
	implements IFixedLengthIntegerArrayDictionary
{
	private static final long serialVersionUID = -1236277509L;
	protected static final int MIN_PACKING_ORDER = 8;   // 256 entries
	/**
	 * Field offset of keys, used by expandKeys to publish the grown chunk array with an ordered
	 * write.
	 */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(BucketedIntegerArrayDictionary.class, "keys");

	
	/*
	 * Shift adjust the packing order when the capacity doubles
	 */
    protected final int packingOrder;
	
	/*
	 * Mask used to access the table of the bucket
	 */
	protected final int packingMask;
	
	//
	// VARIABLES
	//	
	
	/**
	 * Keys buffers are packed together, so we need a buffer offset at index (capacity() >>> packingOrder). 
	 */
	protected IChunkInteger[] keys;

	
	//
	// CONSTRUCTORS
	//

	/**
	 * Creates a dictionary with default initial capacity.
	 * @param pointLength The length of the points of the synaptic field of this dictionary
	 */
	public BucketedIntegerArrayDictionary(int pointLength) {
		this(pointLength, 16);
	}

	/**
	 * Creates a dictionary with a given initial capacity (minimum if several elements are added).
	 * @param pointLength The length of the points of the synaptic field of this dictionary
	 * @param capacity Minimum capacity. Will be rounded upwards.
	 */
	public BucketedIntegerArrayDictionary(int pointLength, int capacity) {
		super(pointLength, capacity, false);
		int packingOrder = MIN_PACKING_ORDER;
		// packingOrder is the smallest order of at least 8 whose power of two reaches capacity:
		// capacity 16 gives 8 (256 slots per chunk) and capacity 1000 gives 10 (1024 slots); it is
		// final, so the chunk size stays fixed as the dictionary grows.
		while ((1 << packingOrder) < capacity) {
			++packingOrder;
		}
		this.packingOrder = packingOrder;
		this.packingMask = (1 << packingOrder) - 1;
		// A single null chunk reference; storeKey allocates the chunk and expandKeys lengthens the
		// array.
		keys = new IChunkInteger[1];
	}

	
	//
	// MAPPING
	//
	
	protected void initKeys(int capacity) {
	}

	/**
	 * Compares the key coordinate by coordinate against the slot, skipping the hash word, and
	 * stops at the first mismatch; with pointLength 3 and packingOrder 8, position 257 reads chunk
	 * 1, slot 1, ints 5 to 7.
	 */
	protected boolean equals(int[] key, int position) {
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1) + 1;  // +1 =  HashCode
		for (int i = 0; i < pointLength; i++) {
			if (key[i] != bucket.readInt(i + start)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same comparison, but stored coordinate i is matched against key[mapping[i]], so the caller's
	 * array may hold coordinates in another order or carry extra entries.
	 */
	protected boolean equals(int[] key, int position, int[] mapping) {
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1) + 1;  // +1 =  HashCode
		for (int i = 0; i < pointLength; i++) {
			if (key[mapping[i]] != bucket.readInt(i + start)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int readHashCode(final int position) {
		// The hash is the first int of the slot, where storeKey writes it.
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1);
		return bucket.readInt(start);
	}

	@Override
	protected int storeKey(int[] key, int hash, int position, long maxPosition) {		
		IChunkInteger bucket = keys[position >>> packingOrder];
		// The chunk size (pointLength + 1) << packingOrder fits every slot that maps to this chunk
		// index.
		if (bucket == null) {			
			bucket = Chunks.allocator().allocateChunkInteger((pointLength + 1) << packingOrder, 0);
			keys[position >>> packingOrder] = bucket;
		}
		// Writes the hash, then the pointLength coordinates; the position passed in is returned
		// unchanged.
		int idx = (position & packingMask) * (pointLength + 1);
		bucket.writeInt(idx++, hash);
		for (int i = 0; i < pointLength; i++) {
			bucket.writeInt(idx++, key[i]);
		}
		return position;
	}

	/**
	 * Same as the other storeKey, but writes key[mapping[i]] as coordinate i.
	 */
	@Override
	protected int storeKey(int[] key, int hash, int position, long maxAddress, int[] mapping) {
		IChunkInteger bucket = keys[position >>> packingOrder];
		if (bucket == null) {			
			bucket = Chunks.allocator().allocateChunkInteger((pointLength + 1) << packingOrder, 0);
			keys[position >>> packingOrder] = bucket;
		}
		int idx = (position & packingMask) * (pointLength + 1);
		bucket.writeInt(idx++, hash);
		for (int i = 0; i < pointLength; i++) {
			bucket.writeInt(idx++, key[mapping[i]]);
		}
		return position;
	}


	@Override
	public int keyCapacity() {
		// This is the logical capacity that expandKeys advances; the chunk array can reach more
		// slots, for example 256 slots while order is still 4.
		return 1 << order;
	}

	protected void expandKeys(int targetCapacity) {
		final IChunkInteger[] keys = this.keys;

		int currentOrder = this.order;
		// Slot capacity reachable through the current chunk array; for example, 3 chunks at
		// packingOrder 8 give 768.
		int capacity = keys.length << packingOrder;

		// Capacity
		if ((1 << currentOrder) < targetCapacity) {
			// order rises by at most one per call, so a target more than twice 1 << order leaves
			// keyCapacity below the target.
			currentOrder++;
		}

		//Keys
		if (capacity < targetCapacity) {
			// Doubles the slot capacity until it reaches the target, capped at Integer.MAX_VALUE;
			// 256 with a target of 600 goes to 512 and then 1024, which is 4 chunk references at
			// order 8.
			while(capacity < targetCapacity) {
				capacity = (int)Math.min((long)capacity << 1L, (long)Integer.MAX_VALUE);
			}

			// copyOf keeps the existing chunk references and pads the new tail with nulls, so no
			// key data is copied.
			final IChunkInteger[] newKeys = Arrays.copyOf(this.keys, capacity >>> packingOrder);

			// Make sure the keys are actually copied before overwriting the reference (in case of concurrency)
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys); 
		}

		this.order = currentOrder;
	}

	//
	// KEYS ACCESSORS
	//
	@Override
	public int readCoordinate(int position, int coordinateIndex) {
		// coordinateIndex counts from the first coordinate; the + 1 skips the hash word.
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1);
		return bucket.readInt(start + 1 + coordinateIndex);
	}

	@Override
	public void transferCoordinates(int position, int[] coordinates) {
		assert coordinates.length <= pointLength : "coordinateLength=" + coordinates.length + ", pointLength=" + pointLength + " for " + this;
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1) + 1;
		// Copies the first coordinates.length coordinates in order, so a shorter array receives a
		// prefix of the key.
		for (int i = start, j = 0; i < start + coordinates.length; i++) {
			coordinates[j++] = bucket.readInt(i);
		}
	}

	@Override
	public void transferCoordinates(int position, int[] filter, int[] coordinates) {
		assert filter.length <= pointLength : "filterLength= " + filter.length + ", pointLength=" + pointLength + " for " + this;
		IChunkInteger bucket = keys[position >>> packingOrder];
		final int start = (position & packingMask) * (pointLength + 1) + 1;
		// coordinates[i] receives coordinate filter[i], so coordinates must be at least as long as
		// filter.
		for (int i = 0; i < filter.length; i++) {
			coordinates[i] = bucket.readInt(start + filter[i]);
		}
	}

	@Override
	public AbstractHash.HashTable createHashTable(final long capacity) {
		return createBufferHashTable(capacity);
	}

	@Override
	public BucketedIntegerArrayDictionary spawn() {
		// Returns a new empty dictionary with the same pointLength and the default capacity 16; no
		// keys are copied.
		return new BucketedIntegerArrayDictionary(this.pointLength);
	}

	@Override
	public BucketedIntegerArrayDictionary clone() {
		throw new UnsupportedOperationException();
	}

	public long getMemoryFootprint ()
	{
		// Byte estimate: fixed header and field allowances, 8 per chunk reference, 20 plus 4 per
		// int for each allocated chunk, and 4 per hash table entry; a chunk of 1024 ints adds
		// 4116.
		long footprint = 16; // Headers
		footprint += 8 * 4; // Variables and references
		footprint += (long)this.keys.length * 8;
		
		for (int b = 0; b < this.keys.length; b++) {
			if (this.keys [b] != null) {
				footprint += 20 + 4 * this.keys [b].capacity (); // The buffer
			}
		}

		 footprint += 4L * this.hashTable.length (); // Base hashtable
		 
		 return footprint;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Appends each allocated chunk's statistic to the superclass statistic; null chunks are
		// skipped.
		final IMemoryStatistic stat = super.getMemoryStatistic();
		for (int i = 0; i < keys.length; i++) {
			final IChunkInteger key = keys[i];
			if (key != null) {
				stat.append(key.getMemoryStatistic());
			}
		}
		return stat;
	}
	
	@Override
	public void destroy() {
		// Runs the destroy action of each allocated chunk; the references stay in keys afterwards.
		for (IChunkInteger buffer : keys) {
			if (buffer != null) {
				buffer.destroy().run();
			}
		}
	}
}
