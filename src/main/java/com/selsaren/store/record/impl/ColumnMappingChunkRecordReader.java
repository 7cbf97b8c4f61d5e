package com.selsaren.store.record.impl;

import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.store.impl.SparseChunkSet;
import com.selsaren.store.record.IRecordFormat;

/**
 * {@link IRecordReader} implementation based on a {@link ColumnIntegerRowMapping} remapping rows to the physical
 * chunks of the {@link SparseChunkSet#getUnderlyingChunks() underlying chunk set} passed to the
 * {@link #ColumnMappingChunkRecordReader(IRecordFormat, SparseChunkSet, ColumnIntegerRowMapping) constructor}.
 * 
 */
public class ColumnMappingChunkRecordReader extends AChunkReader {

	/** Column that maps the general array range to the translated physical positions in the chunks. */
	protected final ColumnIntegerRowMapping mapping;

	/**
	 * Constructor.
	 * 
	 * @param recordFormat the format of the records to read.
	 * @param chunkSet the chunk set that contains the data to read.
	 * @param mapping the mapping between selected rows and positions in the chunks.
	 */
	public ColumnMappingChunkRecordReader(IRecordFormat recordFormat, SparseChunkSet chunkSet, ColumnIntegerRowMapping mapping) {
		// Reads from the underlying chunks, not the sparse set, since rows are translated through
		// the mapping.
		super(recordFormat, chunkSet.getUnderlyingChunks());
		this.mapping = mapping;
	}

	/**
	 * @see com.selsaren.store.record.impl.AChunkReader#getPhysicalRow(int)
	 */
	@Override
	protected int getPhysicalRow(int row) {
		// Each logical row is translated through the mapping to its physical position in the
		// underlying chunks.
		return this.mapping.get(row);
	}

}
