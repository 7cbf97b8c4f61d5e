/*
 * Stores a table's columns as sparse chunks that all share one row mapping, which maps the rows
 * callers use to physical rows in each chunk's underlying chunk. The constructor and readExternal
 * keep an array of those underlying chunks aligned with the chunk array. Most operations translate
 * rows through the mapping and then work on the underlying chunks directly, reusing ChunkSet logic
 * for freeing and transferring. Serialization writes the mapping once, followed by the underlying
 * chunks, and rebuilds the sparse wrappers on read.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ColumnMappingChunkRecordReader;
import com.selsaren.store.record.impl.HashMapChunkRecordReader;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Specialization of {@link ChunkSet} whose chunks are {@link SparseChunk}s sharing one row mapping.
 */
public class SparseChunkSet extends ChunkSet {

	public static final int HASHMAP_THESHOLD = 512;

	/**
	 * Sparse chunks mapping
	 */
	protected IRowMapping mapping;

	/**
	 * Direct access to the sparse chunks underlying delegates
	 */
	protected IChunk<?>[] underlyings;

	public SparseChunkSet(
			TObjectIntMap<String> chunkIndex,
			List<String> chunkIds,
			SparseChunk<?, ?>[] chunks,
			IRowMapping mapping,
			int physicalChunkSize,
			int numFreedRows) {

		super(chunkIndex, chunkIds, chunks, physicalChunkSize);

		this.mapping = mapping;
		this.freeRows = numFreedRows;

		// Each chunk kept by the super constructor is cast back to SparseChunk, so the array must
		// hold only sparse chunks.
		int numChunk = this.chunks.length;

		IChunk<?>[] underlyings = new IChunk[numChunk];
		for (int i = 0; i < numChunk; i++) {
			underlyings[i] = ((SparseChunk<?, ?>) this.chunks[i]).getUnderlying();
		}
		this.underlyings = underlyings;
	}


	@Override
	public void freeRow(int row) {
		// The row is translated first because the underlying chunks are addressed by physical row.
		int directRow = mapping.get(row);
		freeRow(underlyings, directRow);
	}

	@Override
	public IRecordSet.IRecordSetReader createReader(IRecordFormat recordFormat){
		IRowMapping mapping = this.mapping;

		// Only HashMapRowMapping and ColumnIntegerRowMapping have readers; any other mapping type
		// throws IllegalStateException.
		if (mapping instanceof HashMapRowMapping) {
			return new HashMapChunkRecordReader(recordFormat, this, (HashMapRowMapping) mapping);
		} else if (mapping instanceof ColumnIntegerRowMapping) {
			return new ColumnMappingChunkRecordReader(recordFormat, this, (ColumnIntegerRowMapping) mapping);
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		int[] result = new int[selectedFields.length];
		// One lookup of the physical row serves every selected field, and each selected index
		// picks an underlying chunk by position.
		int physicalRow = mapping.get(row);
		for (int i = 0; i < result.length; i++) {
			result[i] = underlyings[selectedFields[i]].readInt(physicalRow);
		}
		return result;
	}

	@Override
	public void transfer(
			int[] fromColumns,
			IWritableTable destination,
			int[] toColumns,
			int[] rowsMapping,
			int numRows) {
		assert fromColumns.length == toColumns.length;

		int[] directRowsMapping = directRowsMapping(rowsMapping, numRows);
		new ChunkSet(getUnderlyingChunks()).transfer(fromColumns, destination, toColumns, directRowsMapping, numRows);
	}

	/**
	 * @param rowsMapping a rows mapping from some virtual rows to row ids understandable by
	 *					the underlying chunkSet (i.e. virtual rows of the {@link SparseChunk}s)
	 * @param numRows numbers of rows
	 * @return a mapping which can be used against the {@link SparseChunk}'s underlying {@link ChunkSet}s
	 */
	protected int[] directRowsMapping(int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows interleaved pairs of source row and destination row, and only
		// the source of each pair goes through the mapping. For example, [7,0,9,1] with 7→2 and
		// 9→5 becomes [2,0,5,1].
		int[] directRowsMapping = new int[2 * numRows];
		for (int i = 0; i < 2 * numRows; i += 2) {
			directRowsMapping[i] = mapping.get(rowsMapping[i]);
			directRowsMapping[i + 1] = rowsMapping[i +1];
		}
		return directRowsMapping;
	}


	@Override
	public void transfer(
			IChunk<?>[] toChunks,
			int[] rowsMapping) {
		// The pair count is half the array length.
		int[] directRowsMapping = directRowsMapping(rowsMapping, rowsMapping.length / 2);
		transfer(getUnderlyingChunks(), toChunks, directRowsMapping);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Written order is mapping, freed-row count, chunk count, each underlying chunk, a flag
		// for ids, then the ids with no count of their own; readExternal reads in the same order.
		out.writeObject(mapping);
		out.writeInt(freeRows);
		final IChunk<?>[] underlyings = getUnderlyingChunks();
		out.writeInt(underlyings.length);
		for (IChunk<?> chunk : underlyings) {
			out.writeObject(chunk);
		}
		out.writeBoolean(chunkIds != null);
		if (chunkIds != null) {
			for (String chunkId : chunkIds) {
				out.writeUTF(chunkId);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		@SuppressWarnings("rawtypes")
		final IRowMapping mapping = (IRowMapping) in.readObject();
		this.mapping = mapping;
		this.freeRows = in.readInt();

		final int numChunks = in.readInt();
		this.chunks = new IChunk[numChunks];
		this.underlyings = new IChunk[numChunks];

		for (int c = 0; c < numChunks; ++c) {
			IChunk<?> chunk = (IChunk<?>) in.readObject();
			// Every rebuilt SparseChunk wraps its chunk with the same mapping object, which
			// restores the shared mapping.
			this.chunks[c] = new SparseChunk(chunk, mapping);
			this.underlyings[c] = chunk;
		}

		final boolean hasIds = in.readBoolean();
		if (hasIds) {
			this.chunkIds = new ArrayList<>(numChunks);
			this.chunkIndex = new QObjectIntMap<>(-1, numChunks);
			// Exactly numChunks ids are read, so a written id list must hold one id per chunk.
			// Without the flag, chunkIds and chunkIndex are left as they were.
			for (int c = 0; c < numChunks; ++c) {
				String chunkId = in.readUTF();
				chunkIds.add(chunkId);
				chunkIndex.put(chunkId, c);
			}
		}
	}

	public IRowMapping getMapping() {
		return mapping;
	}

	@Override
	public boolean isSparseChunkSet() {
		return true;
	}

	public IChunk<?>[] getUnderlyingChunks(){
		return underlyings;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatistic superStat = super.getMemoryStatistic();
		superStat.append(mapping.getMemoryStatistic());
		return superStat;
	}
}
