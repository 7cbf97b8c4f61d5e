package com.selsaren.dic.impl;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Base object to define dictionaries mapping pairs of values to integer addresses.
 *
 * @param <LType>
 * @param <RType>
 */
public abstract class PairDictionary<LType,RType,PType> extends Dictionary<PType> {

	/**
	 * Constructor
	 */
	public PairDictionary() {
		this(16L);
	}
	
	/**
	 * Constructor
	 * @param initialCapacity
	 */
	public PairDictionary(long initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * @param left
	 * @param right
	 * @param address
	 * @return true if the address contains the input pair
	 */
	protected abstract boolean equals(LType left, RType right, int address);
	
	/**
	 * @param left
	 * @param right
	 * @return the 32-bit hash of the input pair
	 */
	protected abstract int hash(LType left, RType right);
	
	/**
	 * Store the input pair
	 * @param left
	 * @param right
	 * @param hash the hash
	 * @param address
	 * @param maxAddress
	 */
	protected abstract void storePair(LType left, RType right, int hash, int address, long maxAddress);
	
	
	/**
	 * @param left
	 * @param right
	 * @return the key for the pair, or add it
	 */
	public int map(LType left, RType right) {
		// The hash is computed once and reused by the probe and by the stored record.
		return map(left, right, hash(left,right));
	}

	
	/**
	 * @param left
	 * @param right
	 * @param hash the hash of the pair
	 * @return the address of the pair, added if not yet present
	 */
	public int map(LType left, RType right, int hash) {
		// Check dictionary size
		int currentSize = size(); // (volatile read)
				
		// Find address
		HashTable hashTable =  this.hashTable;
		
		// Probing wraps with the mask, so slots stay inside the table.
		int slot = hash & hashTable.mask();
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// No hash has been recorded yet for this slot.
			if (recordedAddress == -1) {
				// Expand key arrays if size >= capacity
				if (currentSize >= keyCapacity()) {
					// Check for dictionary overflow.
					if(currentSize == Integer.MAX_VALUE) {
						// Overflow only needs checking when key storage is full, since that is the
						// only point where the size grows past capacity.
						throw new QuartetRuntimeException("Cannot map the key, the maximum key capacity ("+ Integer.MAX_VALUE +") has already been reached.");
					}
					
					expandKeys(currentSize+1);
				}
				
				// Re-hash threshold at 50%
				if (currentSize >= (hashTable.length() >> 1)) {
					// The table grows only when an insert is imminent. The slot found belongs to
					// the old table, so the call restarts in the new one, with the hash passed in
					// again.
					this.hashTable = expandHashTable(hashTable);
					return map(left,right,hash);
				}

				// Write key and hash
				// Write value address.
				storePair(left,right,hash,currentSize,hashTable.length() >> 1);
				// The address is published only after the pair is stored, and the size is raised
				// last, so a reader bounded by size() finds a complete record.
				hashTable.write(slot, currentSize);
				// Increment the size of the dictionary
				setSize(currentSize +1);

				return currentSize;
			}

			// Retrieve the hash value associated to this address.
			int recordedHash = readHashCode(recordedAddress);
			
			// The stored hash is compared first as a cheap filter before the full pair equality
			// check.
			if (recordedHash == hash && equals(left,right
			,recordedAddress)) {
				// The hash collide or not, but the record suggests that this supposed hash has already been recorded.
				
				return recordedAddress;
			}

			// Hash collision or unknown entry (address, hash)
			// Linear probing with increment
			slot = (slot +1) & hashTable.mask();
		}
	}
	
	/**
	 * @param left
	 * @param right
	 * @return the position of the pair, or -1 if absent
	 */
	public int getPosition(LType left, RType right) {
		return getPosition(left, right, hash(left,right));
	}
	
	/**
	 * @param left
	 * @param right
	 * @param hash
	 * @return the getPosition
	 */
	public int getPosition(LType left, RType right, int hash) {
		// Retrieve dictionary field variables
		int size = size();
		HashTable hashTable = this.hashTable;
		
		// Find position
		int slot = hash & hashTable.mask();
		
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// This slot is empty.
			if (recordedAddress == -1) {
				// -1 marks an empty slot and ends the probe chain.
				return -1;
			}
			
			// Stale or corrupted collection, just to be extra safe.
			if (recordedAddress >= size) {
				return -1;
			}
			
			// Retrieve the hash value associated to this address.
			int recordedHash = readHashCode(recordedAddress);
			
			if (recordedHash == hash && equals(left,right,recordedAddress)) {
				// The hash collide or not, but the record suggests that this supposed hash has already been recorded.
				
				return recordedAddress;
			}

			// Unknown entry (address, hash) or hash collision
			// Linear probing with increment
			slot = (slot +1) & hashTable.mask();
		}
	}
}
