/*
 * Holds a table as an array of column chunks, addressed by row and column index, with a
 * name-to-index map and an ordered name list kept beside it. Reads and writes go straight to the
 * chunk for the column. Rows move between sets column by column, or through per-column chunk
 * bindings when there are more than 16 rows and the target is another chunk set. The set also
 * counts freed rows and builds chunk arrays from a record format. It serializes itself as freed
 * count, chunks and names, and can be rewrapped as a sparse view over a row mapping.
 */
package com.selsaren.store.impl;

import com.selsaren.agg.impl.ChunkHistory;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IDecoratedChunk;
import com.selsaren.chunk.IHasDeletableRows;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IChunkSet;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ChunkRecordReader;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.procedure.TObjectIntProcedure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkSet implements IChunkSet, IHasDeletableRows, Externalizable {

	/**
	 * Row capacity the chunks were created with. It is not part of the externalized form, so a set
	 * built by readExternal keeps 0 here.
	 */
	protected int physicalChunkSize;
	/**
	 * Maps a column name to its position in chunks, the inverse of chunkIds. It is null for sets
	 * built from a bare chunk array and for sets read back without names.
	 */
	protected TObjectIntMap<String> chunkIndex;
	protected List<String> chunkIds;
	protected IChunk<?>[] chunks;
	/**
	 * Count of rows released through freeRow, which only increments it. readExternal restores it
	 * from the first value of the stream.
	 */
	public volatile int freeRows;

	public ChunkSet() {}
	
	public ChunkSet(IRecordFormat recordFormat, int chunkSize, IChunk<?>[] chunks) {
		this(extractChunkIds(recordFormat), chunks, chunkSize);
	}
	
	public ChunkSet(List<String> chunkIds, IChunk<?>[] chunks, int chunkSize) {
		this(createChunkIndex(chunkIds), chunkIds, chunks, chunkSize);
	}

	/**
	 * Leaves names, index and size unset. It is used for the temporary views in the static
	 * transfer, which touch only the chunk array.
	 */
	protected ChunkSet(IChunk<?>[] chunks) {
		this.chunks = chunks;
	}

	public ChunkSet(TObjectIntMap<String> chunkIndex, IChunk<?>[] chunks, int chunkSize) {
		this(chunkIndex, createChunkIds(chunkIndex), chunks, chunkSize);
	}

	/**
	 * Takes index and names as given, without checking that they match each other or the length of
	 * the chunk array.
	 */
	public ChunkSet(TObjectIntMap<String> chunkIndex, List<String> chunkIds, IChunk<?>[] chunks, int chunkSize) {
		this.chunkIndex = chunkIndex;
		this.chunkIds = chunkIds;
		this.chunks = chunks;
		this.physicalChunkSize = chunkSize;
	}

	public IChunk<?>[] getChunks() {
		return chunks;
	}

	@Override
	public IChunk<?> getColumn(int index) {
		return chunks[index];
	}

	@Override
	public List<String> getColumnNames() {
		return chunkIds;
	}
	
	@Override
	public int getColumnIndex(String columnName) {
		return chunkIndex.get(columnName);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	/**
	 * Gathers the Runnable each chunk returns from destroy, in column order, and merges them into
	 * one through ActiveCollector.merge.
	 */
	static Runnable destroyer(ChunkSet cs) {
		IChunk<?>[] chunks = cs.chunks;
		final int chunkCount = chunks.length;
		List<Runnable> l = new ArrayList<Runnable>();
		for (int c = 0; c < chunkCount; c++) {
			l.add(chunks[c].destroy());
		}
		return ActiveCollector.merge(l);
	}

	/**
	 * Reads int values at the specified row from all the fields provided. The caller can provide an
	 * array of field indexes and gets in return its projection on int values.
	 */
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		// Example: selectedFields {4, 1} yields {readInt(row, 4), readInt(row, 1)}. Every selected
		// column must support readInt.
		final int[] result = new int[selectedFields.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = readInt(row, selectedFields[i]);
		}
		return result;
	}

	public void transfer(int[] fromColumns, IWritableTable destination, int[] toColumns, int[] rowsMapping, int numRows) {
		assert fromColumns.length == toColumns.length; // source and destination columns are matched pairwise
		IChunk<?>[] chunks = this.chunks;
		// With more than 16 rows and a chunk-set destination, each column pair gets a typed
		// binding from Chunks.bind. With 16 rows or fewer, or with any other IWritableTable, each
		// source chunk pushes its rows into the destination column itself.
		if (numRows > 16 && destination instanceof IChunkSet) {
			// Apply chunk binding when there are enough rows and the destination is a chunk set
			IChunkSet dest = (IChunkSet) destination;
			int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				IChunk<?> fromChunk = chunks[fromColumns[c]];
				IChunk<?> toChunk = dest.getColumn(toColumns[c]);
				Chunks.bind(fromChunk, toChunk).transfer(rowsMapping, numRows);
			}
		} else {
			// Simple (sub-optimal) transfer
			int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				chunks[fromColumns[c]].transfer(destination, toColumns[c], rowsMapping, numRows);
			}
		}
	}

	/**
	 * Copies every column of this set into toChunks, which must line up column for column with
	 * this set's chunks.
	 */
	public void transfer(IChunk<?>[] toChunks, int[] rowsMapping) {
		transfer(chunks, toChunks, rowsMapping);
	}

	/**
	 * Transfers the contents of 'from' to 'to' according to the defined rows mapping. The rows mapping is a contiguous
	 * array of [from, to] pairs that must be copied.
	 */
	protected static void transfer(IChunk<?>[] from, IChunk<?>[] to, int[] rowsMapping) {

		// Pairs are stored flat, so {3, 0, 7, 1} copies source row 3 to target row 0 and source
		// row 7 to target row 1, giving numRows 2.
		final int numRows = rowsMapping.length / 2;
		final TIntList notHistoryColumns = new TIntArrayList(from.length);
		for (int i = 0; i < from.length; ++i) {
			// Decorated chunks move their own values. The remaining column indexes are collected
			// so they can go through the generic column transfer in one call.
			if (from[i] instanceof IDecoratedChunk) {
				((IDecoratedChunk)from[i]).transferDecoratedValues(to[i], rowsMapping, numRows);
			} else {
				notHistoryColumns.add(i);
			}
		}
		int[] columns = notHistoryColumns.toArray();
		// Wraps both arrays in bare ChunkSets so the instance transfer can pick bindings. The same
		// index list serves as source and target columns because from[i] pairs with to[i].
		new ChunkSet(from).transfer(columns, new ChunkSet(to), columns, rowsMapping, numRows);
	}

	// Specialised read methods

	@Override
	public boolean isNull(int row, int column) {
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

	// Specialised write methods

	@Override
	public void write(int row, int column, Object value) {
		chunks[column].write(row, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		chunks[column].writeInt(row, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		chunks[column].writeDouble(row, value);
	}
	
	@Override
	public void writeBoolean(int row, int column, boolean value) {
		chunks[column].writeBoolean(row, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		chunks[column].writeLong(row, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		chunks[column].writeFloat(row, value);
	}

	/**
	 * Creates the field index map for a list of field names. Fails if at least one duplicate field name is found.
	 */
	protected static final TObjectIntMap<String> createChunkIndex(List<String> chunkIds) {
		final int numChunks = chunkIds.size();
		TObjectIntMap<String> chunkIndex = new QObjectIntMap<>(-1, numChunks);
		for (int c = 0; c < numChunks; c++) {
			final String chunkId = chunkIds.get(c);
			// Trove put returns the value previously mapped to the key, or the map's no-entry
			// value when the key was new, so any other result means the name appeared earlier in
			// the list.
			int previousIndex = chunkIndex.put(chunkId, c);
			// make sure we do not define the same field twice
			if (previousIndex != chunkIndex.getNoEntryValue()) {
				// Example: names [a, b, a] fail on the second a, after a and b have already been
				// put.
				throw new IllegalArgumentException("Duplicate field name violation: " + chunkId);
			}
		}
		return chunkIndex;
	}

	protected static final List<String> createChunkIds(TObjectIntMap<String> chunkIndex) {
		final int numChunks = chunkIndex.size();
		// Each name goes into the slot given by its index, so the indexes must be exactly 0 to
		// size-1. Arrays.asList then returns a fixed-size list over that array.
		final String[] chunkIds = new String[numChunks];
		chunkIndex.forEachEntry(new TObjectIntProcedure<String>() {
			@Override
			public boolean execute(String name, int index) {
				chunkIds[index] = name;
				return true;
			}
		});
		return Arrays.asList(chunkIds);
	}

	protected static final List<String> extractChunkIds(IRecordFormat recordFormat) {
		final int fieldCount = recordFormat.getFieldCount();
		final List<String> chunkIds = new ArrayList<String>(fieldCount);
		for (int c = 0; c < fieldCount; c++) {
			chunkIds.add(recordFormat.getFieldName(c));
		}
		return chunkIds;
	}

	protected static IChunk<?>[] createTransientChunks(
		IRecordFormat recordFormat,
		int chunkSize,
		int[] selectedColumns,
		TIntIntMap singValueFieldMap) {
		return createChunks(recordFormat, chunkSize, selectedColumns, singValueFieldMap, null, true, false);
	}

	protected static IChunk<?>[] createChunks(
		IRecordFormat recordFormat,
		int chunkSize,
		int[] selectedColumns,
		TIntIntMap singValueFieldMap,
		IAllocationSettings[] allocationSettings,
		boolean isTransient,
		boolean allowCompression) {

		final int numFields = recordFormat.getFieldCount();
		// The array is sized to the full field count. When selectedColumns is given, only those
		// slots are filled and the rest stay null.
		IChunk<?>[] chunks = new IChunk<?>[numFields];
		IChunkAllocator allocator = Chunks.allocator(isTransient);

		if (selectedColumns == null) {
			for (int c = 0; c < numFields; c++) {
				// A field listed in singValueFieldMap gets a ChunkSingleInteger holding the mapped
				// value, whatever its declared type.
				if (singValueFieldMap.containsKey(c)) {
					chunks[c] = new ChunkSingleInteger(chunkSize, singValueFieldMap.get(c));
				} else {
					final int type = recordFormat.getType(c);
					IChunk<?> chunk;
					// Dictionary fields without compression are stored as plain integer chunks
					// from the allocator. Other fields get a chunk chosen by type, with
					// allocationSettings indexed by field number when the array is present.
					if (Types.isDictionary(type) && !allowCompression) {
						chunk = allocator.allocateChunkInteger(chunkSize, false);
					} else {
						chunk = allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[c]);
					}
					chunks[c] = chunk;
				}
			}
		} else {
			// Makes the same per-field choice as above, but only for the listed field numbers.
			for (int s = 0; s < selectedColumns.length; s++) {
				int c = selectedColumns[s];
				if (singValueFieldMap.containsKey(c)) {
					chunks[c] = new ChunkSingleInteger(chunkSize, singValueFieldMap.get(c));
				} else {
					final int type = recordFormat.getType(c);
					IChunk<?> chunk;
					if (Types.isDictionary(type) && !allowCompression) {
						chunk = allocator.allocateChunkInteger(chunkSize, false);
					} else {
						chunk = allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[c]);
					}
					chunks[c] = chunk;
				}
			}
		}

		return chunks;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		final List<String> ids = this.chunkIds;
		final int numChunks = chunks.length;

		// Stream layout: freed-row count, chunk count, each chunk as an object, a names flag, then
		// one UTF name per chunk. readExternal reads back in exactly this order.
		out.writeInt(this.freeRows);

		// chunks
		out.writeInt(numChunks);
		for (int c = 0; c < numChunks; c++) {
			out.writeObject(chunks[c]);
		}

		// ids
		final boolean hasIds = ids != null;
		out.writeBoolean(hasIds);
		if (hasIds) {
			for (int c = 0; c < numChunks; c++) {
				// Needs a name for every chunk index, or ids.get throws.
				out.writeUTF(ids.get(c));
			}
		}
	}

	/**
	 * Writes the same layout limited to the chosen columns, in the order given. Reading it back
	 * yields a set whose column i is column selectedChunksIndexes[i] of this one, with names
	 * renumbered from 0.
	 */
	public void writeExternal(ObjectOutput out, int[] selectedChunksIndexes) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		final List<String> ids = this.chunkIds;

		out.writeInt(this.freeRows);

		// chunks
		final int numSelectedChunks = selectedChunksIndexes.length;
		out.writeInt(numSelectedChunks);
		for (int c = 0; c < numSelectedChunks; c++) {
			out.writeObject(chunks[selectedChunksIndexes[c]]);
		}

		// ids
		final boolean hasIds = ids != null;
		out.writeBoolean(hasIds);
		if (hasIds) {
			for (int c = 0; c < numSelectedChunks; c++) {
				out.writeUTF(ids.get(selectedChunksIndexes[c]));
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		this.freeRows = in.readInt();

		// chunks
		final int numChunks = in.readInt();
		// Replaces the chunk array outright. Names and index are rebuilt only when the flag is
		// set; otherwise they keep their prior values, which are null on a set made with the
		// no-argument constructor.
		this.chunks = new IChunk[numChunks];
		for (int c = 0; c < numChunks; c++) {
			final IChunk<?> chunk = (IChunk<?>) in.readObject();
			this.chunks[c] = chunk;
		}

		// ids
		final boolean hasIds = in.readBoolean();
		if (hasIds) {
			this.chunkIds = new ArrayList<String>(numChunks);
			// Each name maps to its position in the stream. Unlike createChunkIndex, a repeated
			// name is not rejected here, and the later position replaces the earlier one.
			this.chunkIndex = new QObjectIntMap<String>(-1, numChunks);
			for (int c = 0; c < numChunks; c++) {
				String chunkId = in.readUTF();
				this.chunkIds.add(chunkId);
				this.chunkIndex.put(chunkId, c);
			}
		}
	}

	public SparseChunkSet toSparseChunkSet(IChunk<?>[] underlyings, IRowMapping mapping, int newChunkSize, int numFreeRows) {
		// Builds the sparse chunks from underlyings, not from this set's chunks, but reuses this
		// set's names and index, so underlyings must follow the same column order. ChunkHistory
		// columns get the history-aware sparse wrapper, and all others get a plain SparseChunk.
		final int nFields = underlyings.length;
		SparseChunk<?, ?>[] sparseChunks = new SparseChunk[nFields];
		for (int field = 0; field < nFields; ++field) {
			if (underlyings[field] instanceof ChunkHistory) {
				sparseChunks[field] = new ChunkHistory.SparseChunkHistory<>((ChunkHistory) underlyings[field], mapping);
			} else {
				sparseChunks[field] = new SparseChunk<>(underlyings[field], mapping);
			}
		}
		return new SparseChunkSet(chunkIndex, chunkIds, sparseChunks, mapping, newChunkSize, numFreeRows);
	}
	
	
	public boolean isSparseChunkSet() {
		return false;
	}

	/**
	 * @see com.selsaren.chunk.IHasDeletableRows#freeRow(int)
	 */
	@Override
	public void freeRow(int row) {
		freeRow(chunks, row);
	}

	protected void freeRow(IChunk<?>[] chunks, int row) {
		for (int i = 0; i < chunks.length; i++) {
			IChunk<?> chunk = chunks[i];
			// Only non-primitive chunks are cleared, by writing null at the row; primitive columns
			// keep their old values. The counter goes up once per call, so freeing the same row
			// twice counts it twice.
			if (!chunk.isPrimitive()) {
				chunk.write(row, null);
			}
		}
		this.freeRows++;
	}

	/**
	 * @see com.selsaren.chunk.IHasDeletableRows#getFreeRows()
	 */
	@Override
	public int getFreeRows() {
		return freeRows;
	}

	public int getPhysicalChunkSize() {
		return physicalChunkSize;
	}

	public IChunk<?>[] getColumns() {
		return chunks;
	}

	/**
	 * Creates a reader over this chunk set for the given record format.
	 */
	public IRecordSet.IRecordSetReader createReader(IRecordFormat recordFormat) {
		return new ChunkRecordReader(recordFormat, this);
	}

	public boolean isDead() {
		return false;
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder b = new MemoryStatisticBuilder();
		// Walks columns in name order and tags each chunk's statistic with its field name,
		// skipping names whose index is negative. The name list must be present.
		for (String chunkId : this.chunkIds) {
			int index = this.chunkIndex.get(chunkId);
			if (index >= 0) {
				IChunk<?> c = this.chunks[index];
				IMemoryStatistic chunkStatistic = c.getMemoryStatistic();
				chunkStatistic.getAttributes().put("fieldName", new StringStatisticAttribute(chunkId));
				b.withChild(chunkStatistic);
			}
		}
		// The set-level node records capacity, freed count and concrete class, so subclasses
		// appear under their own class name.
		return b.withName("ChunkSet")
				.withAttribute("physicalChunkSize", this.getPhysicalChunkSize())
				.withAttribute("freeRows", this.getFreeRows())
				.withAttribute("class", this.getClass().getName())
				.withCreatorClass(this.getClass())
				.build();
	}

	@Override
	public String toString() {
		return "ChunkSet ["
				+ "physicalChunkSize=" + physicalChunkSize
				+ ", chunkIndex=" + chunkIndex
				+ ", chunkIds=" + chunkIds
				+ ", chunks=" + Arrays.toString(chunks)
				+ ", freeRows=" + freeRows
				+ ", isSparseChunkSet()=" + isSparseChunkSet()
				+ "]";
	}

}
