package com.selsaren.dic.impl;

import com.selsaren.concurrent.impl.BoundedTask;

/**
 * {@link BoundedTask} implementation for hash index re-computation.
 * The old hash table is split into blocks that are re-hashed concurrently into the new table.
 *
 */
public class ParallelRehash extends BoundedTask<Integer> {

	/** Block of 2^12 = 4096 integers for minimum size split of the key array */
	static final int MINIMUM_BLOCK_SIZE = 1<<12;

	/** Hashes of the keys. */
	final AbstractHash hashes;

	/** Old lookup table */
	final AbstractHash.HashTable oldHashTable;

	/** New lookup table */
	final AbstractHash.HashTable newHashTable;


	/**
	 * Constructor
	 *
	 * @param hashes
	 * @param oldHashTable
	 * @param newHashTable
	 */
	ParallelRehash(AbstractHash hashes, AbstractHash.HashTable oldHashTable, AbstractHash.HashTable newHashTable) {
		super();
		this.hashes = hashes;
		this.oldHashTable = oldHashTable;
		this.newHashTable = newHashTable;
	}

	@Override
	public Integer execute(int from, int to) throws Exception {

		// Perform lookup in existing hash table
		final int mask = newHashTable.mask();
		// Task indexes count blocks of 4096 old slots. Block 2 covers old slots 8192 to 12287.
		int count = 0;

		// For each address in array
		for (int h = from * MINIMUM_BLOCK_SIZE; h < to * MINIMUM_BLOCK_SIZE; h++) {
			// Read address(hash) from old table
			final int address = oldHashTable.read(h);

			if (address != -1) {
				// Increment the counter.
				count++;

				// Re-hash
				int slot = hashes.readHashCode(address);

				for (;;) {

					// The mask is applied inside the loop so that slot++ wraps past the end of the
					// new table.
					slot &= mask;

					// Read slot in new table
					int address2 = newHashTable.read(slot);

					// If the slot is empty, try to write in to it. This CAS can fail if another thread has written at this slot
					// since the read.
					if (address2 == -1 && newHashTable.compareAndSet(slot, -1, address)) {
						// CAS lets blocks insert concurrently. If another thread took the slot
						// since the read, probing continues.
						break;
					}

					// Increment the slot otherwise.
					slot++;
				}
			}
		}

		// The number of addresses moved from this range. merge sums it across blocks.
		return count;
	}

	public int getSize() {
		// Integer division: an old table shorter than 4096 slots yields 0 blocks.
		return (int) (oldHashTable.length() / MINIMUM_BLOCK_SIZE);
	}

	public int getThreshold() {
		return 1;
	}

	@Override
	public Integer merge(Integer left, Integer right) {
		return left + right;
	}

}
