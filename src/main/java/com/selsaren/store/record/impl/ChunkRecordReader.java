package com.selsaren.store.record.impl;

import com.selsaren.store.impl.ChunkSet;
import com.selsaren.store.record.IRecordFormat;

/**
 * An {@link IRecordReader} that based on {@link ChunkSet} (or any {@link IChunkSet} that returns {@link IChunk chunks}
 * that can be cast to an {@link IColumn}).
 * 
 */
public class ChunkRecordReader extends AChunkReader {

	/**
	 * Constructor
	 * 
	 * @param recordFormat the format of the record we want to read.
	 * @param chunks the chunks that contains the data we want to read.
	 */
	public ChunkRecordReader(IRecordFormat recordFormat, ChunkSet chunks) {
		// Reads straight from the columns of the chunk set.
		super(recordFormat, chunks.getColumns());
	}

	/**
	 * Identity mapping for {@link ChunkRecordReader}
	 * 
	 * @see com.selsaren.store.record.impl.AChunkReader#getPhysicalRow(int)
	 */
	@Override
	protected int getPhysicalRow(int row) {
		// Rows are already physical positions in the chunks.
		return row;
	}

}
