/*
 * Presents an array of chunks as a columnar table. Column i is chunks[i], named chunkNames[i], and
 * each typed read forwards the row to that chunk. A name-to-position map built in the constructor
 * answers getColumnIndex.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumnarTable;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Helper class to implement <code>IColumnarTable</code>
 *
 * @see IColumnarTable
 */
public class ChunkArray implements IColumnarTable {

	protected final IChunk<?>[] chunks;
	protected final String[] columnNames;
	protected final TObjectIntMap<String> columnIndex;

	/**
	 * @param chunks not null
	 * @param chunkNames chunks.length == chunkNames.length
	 */
	public ChunkArray(IChunk<?>[] chunks, String[] chunkNames) {
		if(chunks.length != chunkNames.length) {
			throw new IllegalArgumentException(chunks + " do not have the same count than " + chunkNames);
		}
		// The map's no-entry value is -1, so getColumnIndex returns -1 for an unknown name.
		this.columnIndex = new TObjectIntHashMap<>(chunkNames.length, 0.5f, -1);
		for (int c = 0; c < chunkNames.length; c++) {
			// put returns the previous position, or -1 if there was none. For names {"a", "b",
			// "a"}, the third put returns 0 and the constructor throws.
			int previousIndex = this.columnIndex.put(chunkNames[c], c);
			if (previousIndex != this.columnIndex.getNoEntryValue()) {
				throw new IllegalArgumentException("Duplicate column violation: " + chunkNames[c]);
			}
		}
		this.chunks = chunks;
		this.columnNames = chunkNames;
	}

	@Override
	public boolean isNull(int row, int column) {
		// The column is not range-checked here; an out-of-range column fails on the array access.
		return chunks[column].isNull(row);
	}

	@Override
	public Object read(int row, int column) {
		return chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(int row, int column) {
		return chunks[column].readInt(row);
	}

	@Override
	public long readLong(int row, int column) {
		return chunks[column].readLong(row);
	}

	@Override
	public double readDouble(int row, int column) {
		return chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(int row, int column) {
		return chunks[column].readFloat(row);
	}

	@Override
	public IArray getColumn(int column) {
		return chunks[column];
	}

	@Override
	public List<String> getColumnNames() {
		// Arrays.asList gives a fixed-size view backed by columnNames; set writes through to it.
		return Arrays.asList(columnNames);
	}

	@Override
	public int getColumnIndex(String columnName) {
		return columnIndex.get(columnName);
	}

}
