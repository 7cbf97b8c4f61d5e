package com.selsaren.dic.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.column.impl.ColumnPositiveInteger;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * Efficient {@link IWritableDictionary} dedicated to int[] arrays storage.
 *
 * @see AColumnarIntegerArrayDictionary
 *
 */
public class ColumnarIntegerArrayDictionary extends AColumnarIntegerArrayDictionary {

	/**
	 * Default chunk size
	 */
	static final int DEFAULT_COLUMN_CHUNK_SIZE = 32 * 1024;

	// Encoded int values.
	protected ColumnPositiveInteger[] columns;

	/**
	 * Kept so that spawn and clone build dictionaries with the same column chunk size.
	 */
	protected final int chunkSize;

	/**
	 * Creates a new columnar dictionary.
	 *
	 * @param pointLength Number of dimensions
	 * @param isTransient whether the dictionary is transient
	 */
	public ColumnarIntegerArrayDictionary(int pointLength, boolean isTransient) {
		this(pointLength, DEFAULT_COLUMN_CHUNK_SIZE, isTransient, false);
	}

	/**
	 * Creates a new columnar dictionary.
	 *
	 * @param pointLength Number of dimensions
	 * @param chunkSize Size of the column chunks
	 * @param isTransient whether the dictionary is transient
	 * @param neverNeedsToBeFenced whether the columns never need to be fenced
	 */
	public ColumnarIntegerArrayDictionary(int pointLength, int chunkSize, boolean isTransient, boolean neverNeedsToBeFenced) {
		super(pointLength, chunkSize, isTransient, neverNeedsToBeFenced);
		this.chunkSize = chunkSize;
	}

	@Override
	protected void initData(int chunkSize) {
		// Initializes columns
		this.columns = new ColumnPositiveInteger[pointLength];
		for (int c = 0; c < pointLength; c++) {
			this.columns[c] = new ColumnPositiveInteger(chunkSize, isTransient, neverNeedsToBeFenced);
		}
		super.initData(chunkSize);
	}

	@Override
	protected int computeCapacity() {
		// With no dimensions there are no columns to ask, so a fixed capacity of 1 is reported.
		if (pointLength == 0) {
			return 1;
		}
		// Capacity is bounded by both the hashes and the columns. expandKeys grows all columns
		// together, so column 0 stands for every column.
		return Math.min(hashes.capacity(), columns[0].getCapacity());
	}

	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public ColumnarIntegerArrayDictionary spawn() {
		return new ColumnarIntegerArrayDictionary(pointLength, getChunkSize(), isTransient, neverNeedsToBeFenced);
	}

	@Override
	public int readCoordinate(int position, int coordinate) {
		return this.columns[coordinate].readInt(position);
	}

	@Override
	protected void expandKeys(int capacity) {
		for (int c = 0; c < pointLength; c++) {
			this.columns[c].ensureCapacity(capacity);
		}
		super.expandKeys(capacity);
	}

	@Override
	protected int storeKey(int[] key, int hash, int address, long maxAddress) {
		// Sets the key
		hashes.writeInt(address, hash);

		for (int c = 0; c < pointLength; c++) {
			storeInColumn(c, address, key[c]);
		}

		return address;
	}

	@Override
	protected int storeKey(int[] key, int hash, int address, long maxAddress, int[] mapping) {
		// Sets the key
		hashes.writeInt(address, hash);

		for (int c = 0; c < pointLength; c++) {
			// Column c takes key[mapping[c]]. With mapping {2, 0, 1}, key[2] goes to column 0.
			storeInColumn(c, address, key[mapping[c]]);
		}

		return address;
	}

	/**
	 * Stores the input value of the given column at the given address position.
	 *
	 * @param columnId index of the column
	 * @param address position in the column
	 * @param value value to store
	 */
	protected void storeInColumn(int columnId, int address, int value) {
		columns[columnId].writeInt(address, value);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		for (int i = 0; i < pointLength; i++) {
			coordinates[i] = columns[i].readInt(pointPosition);
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			// coordinates[i] comes from column filter[i], so coordinates needs at least
			// filter.length slots.
			coordinates[i] = columns[filter[i]].readInt(pointPosition);
		}
	}

	@Override
	protected boolean equals(int[] key, int address) {
		for (int c = 0; c < pointLength; c++) {
			if (columns[c].readInt(address) != key[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(int[] key, int address, int[] mapping) {
		for (int c = 0; c < pointLength; c++) {
			if (columns[c].readInt(address) != key[mapping[c]]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a compacted copy holding only the points set in selection among the first size()
	 * positions. Relative order is kept and positions are renumbered from 0.
	 */
	public ColumnarIntegerArrayDictionary clone(ChunkedBitmap selection) {
		final ColumnarIntegerArrayDictionary clone = new ColumnarIntegerArrayDictionary(pointLength, getChunkSize(), isTransient, neverNeedsToBeFenced);

		int size = size();

		// Counts the selected points
		int newSize = size;
		for (int p = 0; p < size; p++) {
			if (!selection.get(p)) {
				newSize--;
			}
		}

		// Creates the new dictionary arrays
		clone.expandHashes(newSize);
		clone.expandKeys(newSize);

		// Copies the columns
		for (int c = 0; c < pointLength; c++) {
			final ColumnPositiveInteger source = columns[c];
			final ColumnPositiveInteger dest = clone.columns[c];
			int position = 0;
			for (int p = 0; p < size; p++) {
				if (selection.get(p)) {
					dest.ensureCapacity(position + 1);
					dest.writeInt(position++, source.readInt(p));
				}
			}
		}
		clone.setSize(newSize);

		// Copies the hashes
		int position = 0;
		for (int p = 0; p < size; p++) {
			if (selection.get(p)) {
				clone.hashes.writeInt(position++, hashes.readInt(p));
			}
		}

		//
		// Populate the hashtable
		//

		// Resize the hashtable
		long hashTableLength = 1;
		// Gives the smallest power of two at least twice newSize: newSize 5 gives 16, newSize 0
		// gives 1. The power of two lets the mask wrap, and at most half the slots fill, so
		// probing always meets a free slot.
		while ((hashTableLength >> 1) < newSize)
			hashTableLength = hashTableLength << 1;

		clone.hashTable = createHashTable(hashTableLength);

		// Inserts each address at its first free slot (linear probing)
		for (int p = 0; p < newSize; p++) {
			int hash = clone.hashes.readInt(p);
			AbstractHash.HashTable hashTable = clone.hashTable;
			int mask = hashTable.mask();

			int slot = hash;
			while (true) {
				// Masking wraps the probe back to slot 0 past the end of the table.
				slot = slot & mask;

				int recordedAddress = hashTable.read(slot);
				// A slot reading -1 is treated as free.
				if (recordedAddress == -1) {
					hashTable.write(slot, p);
					break;
				}

				slot = slot + 1;
			}
		}

		return clone;
	}

	@Override
	public long getMemoryFootprint() {
		long footprint = super.getMemoryFootprint();
		for (int c = 0; c < pointLength; c++) {
			// Each column's weight is scaled by 1048576 (2^20) before being added.
			footprint += this.columns[c].getWeight() * 1048576L;
		}
		return footprint;
	}

	/**
	 * @see com.selsaren.monitoring.statistic.memory.IMemoryStatisticProvider#getMemoryStatistic()
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatistic superStat = super.getMemoryStatistic();
		for (int c = 0; c < pointLength; c++) {
			superStat.append(this.columns[c].getMemoryStatistic());
		}
		return superStat;
	}

	@Override
	public void destroy() {
		for (final ColumnPositiveInteger column : this.columns) {
			for (int chunkId = 0; chunkId < column.getChunkCount(); chunkId++) {
				column.destroy(chunkId);
			}
		}
	}

}
