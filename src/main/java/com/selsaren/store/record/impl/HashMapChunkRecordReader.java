/*
 * Reads records from the underlying chunks of a sparse chunk set, overriding getPhysicalRow so
 * that each logical row is looked up in a hash-map row mapping.
 */
package com.selsaren.store.record.impl;

import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.store.impl.SparseChunkSet;
import com.selsaren.store.record.IRecordFormat;

public class HashMapChunkRecordReader extends AChunkReader {
	protected final HashMapRowMapping mapping;

	public HashMapChunkRecordReader(IRecordFormat recordFormat, SparseChunkSet chunkSet, HashMapRowMapping mapping) {
		super(recordFormat, chunkSet.getUnderlyingChunks());
		this.mapping = mapping;
	}

	@Override
	protected int getPhysicalRow(int row) {
		// A row missing from the mapping yields whatever the mapping's get returns.
		return mapping.get(row);
	}

}
