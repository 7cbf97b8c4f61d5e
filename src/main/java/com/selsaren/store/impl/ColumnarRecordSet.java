package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.IMatchProcedure;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.IWritableRecordSet;
import com.selsaren.store.record.impl.Records;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * An implementation of {@link IRecordSet} using qfs chunks.
 * 
 */
public class ColumnarRecordSet extends AColumnChunkSet implements IRecordSetBase {
	/** needed for log lines in the class */
	 protected static final Logger logger = MessagesDatastore.getLogger(ColumnarRecordSet.class);

	/** Marker for rows which existed in no versions (including working version). They should be cleaned at the first opportunity */ 
	protected static final long EXIST_IN_NO_VERSION = -1L;

	/** Record format of this recordset*/
	protected final IRecordFormat recordFormat;

	/** Version of each row.
	 * - Row was created at version v iff version[row] = v
	 * - Row was deleted at version v iff version[row] = -v-1
	 * Each {@link #version} chunk has exactly 2^chunkOrder elements of type long
	 */
	protected IChunkLong[] version;
	
	/*
	 * List of fields indexes that are vector
	 */
	protected final TIntList vectorFieldsList = new TIntArrayList();

	/** Number of rows used across all versions */
	protected int size;

	/** Writer used to append records into the chunks */
	protected final ChunkRecordWriter writer;

	/** Indexes of all the fields */
	protected final int[] allFields;

	/** Value of each single value field, by field index */
	protected final TIntIntMap singleValueByField;

	/** Callback. Allows an external class to be notified when a chunk is discarded */
	protected IDiscardChunkProcedure discardProcedure;

	/** Allocation settings used when creating chunks */
	protected final IAllocationSettings[] allocationSettings;

	/**
	 * Create a {@link ColumnarRecordSet} with default parameters.
	 * 
	 * @param format
	 * @param chunkSize
	 */
	public ColumnarRecordSet(IRecordFormat format, int chunkSize) {
		this(format, chunkSize, null, new TIntIntHashMap());
	}

	/**
	 * Creates a Columnar record set using specified allocation settings and single values.
	 * 
	 * @param format
	 * @param chunkSize
	 * @param settings
	 * @param singleValuesByField
	 */
	public ColumnarRecordSet(IRecordFormat format, int chunkSize, IAllocationSettings[] settings, TIntIntMap singleValuesByField) {
		super(chunkSize);
		this.recordFormat = format;
		this.allocationSettings = settings;
		this.writer = new ChunkRecordWriter();

		// Init fields and vector fields
		int[] allFields = new int[format.getFieldCount()];
		// Field indexes run from 0 to getFieldCount() - 1. Off-heap vector fields are also
		// recorded in vectorFieldsList.
		for (int i = 0; i < allFields.length; i++) {
			allFields[i] = i;
			if (Types.isOffHeapVector(format.getType(i))) {
				this.vectorFieldsList.add(i);
			}
		}
		this.allFields = allFields;

		// Starts with no version chunks. __setVersionCount grows this array in step with the
		// column chunks.
		this.version = new IChunkLong[0];
		this.singleValueByField = singleValuesByField;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int[] getAllFields() {
		return allFields;
	}


	@Override
	protected TIntList getVectorFieldsList() {
		return this.vectorFieldsList;
	}

	/**
	 * The row < visibleSize test runs first, so a version chunk is never read past the visible
	 * size.
	 */
	public boolean exists(int row, long epoch, long visibleSize) {
		assert row >= 0 : "Negative row value: " + row;
		long rowVersion;
		return row < visibleSize && ((rowVersion = this.readVersion(row)) > 0L || -rowVersion - 1L > epoch);
	}

	/**
	 * Returns the first row at or after row that exists for epoch, or -1 if none is found before
	 * visibleSize.
	 */
	public int getNextValidRow(final int row, final long epoch, final long visibleSize) {
		assert row >= 0 : "Negative row value: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r < visibleSize; r++) {
			final int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				// When a dead chunk is seen, the scan jumps to the first row of the next chunk.
				// With capacity 8 and r = 13: r + 8 = 21, and rounding down gives 16.
				final IChunkLong versionChunk = this.version[cId];

				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: " + capacity + " " + versionChunk.capacity();
					// Set next row to the next chunk
					r += capacity;
					// Round r to the next multiple of capacity
					r = (r / capacity) * capacity;
				}
				prevCId = cId;
			}
			// This row exists?
			if (this.exists(r, epoch, visibleSize))
				return r;
		}
		return -1;
	}

	/**
	 * Walks backwards and returns the last row at or before row that exists for epoch, or -1.
	 */
	public int getPreviousValidRow(final int row, final long epoch, final long visibleSize) {
		assert row < visibleSize : "Row was above visible size: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r >= 0; r--) {
			final int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				final IChunkLong versionChunk = this.version[cId];

				// In a dead chunk, r is rounded down to the chunk's first row, so the next r--
				// lands in the previous chunk. With capacity 8 and r = 13, r becomes 8.
				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: " + capacity + " " + versionChunk.capacity();
					// Round r to the first item in the chunk
					r = (r / capacity) * capacity;
				}
				prevCId = cId;
			}
			// This row exists?
			if (this.exists(r, epoch, visibleSize))
				return r;
		}
		return -1;
	}

	/**
	 * Fences before the read so that version writes done before it are seen in order.
	 */
	public long readVersion(int row) {
		// Enforce write ordering
		ActiveCollector.needsFencing(true);
		IChunkLong versionChunk = this.version[row >>> this.chunkOrder];
		return versionChunk.readLong(row & this.chunkMask);
	}

	/**
	 * Marks the provided row as created at the specified epoch
	 * 
	 * @param row
	 * @param epoch
	 */
	protected void markCreated(int row, long epoch) {
		int chunkId = row >>> this.chunkOrder;
		int chunkRow = row & this.chunkMask;
		this.version[chunkId].writeLong(chunkRow, epoch);
	}

	/**
	 * Marks the provided row as deleted at the specified epoch
	 * 
	 * @param row
	 * @param epoch
	 */
	protected void markDeleted(int row, long epoch) {
		int chunkId = row >>> this.chunkOrder;
		int chunkRow = row & this.chunkMask;
		this.version[chunkId].writeLong(chunkRow, -epoch - 1L);
	}

	@Override
	public IRecordReader read(int row) {
		IRecordSet.IRecordSetReader rsr = this.createRecordSetReader();
		rsr.setRow(row);

		return rsr;
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		ActiveCollector.needsFencing(true);
		int chunkId = row >>> this.chunkOrder;
		int chunkRow = row & this.chunkMask;
		return this.chunks[chunkId].readDictionarizedFields(chunkRow, selectedFields);
	}

	@Override
	public int append(IRecordReader record) {
		int currentSize = this.size;
		// May allocate a new chunk set, and through _setChunkCount a matching version chunk.
		this.ensureCapacity(currentSize + 1);

		int chunkId = currentSize >>> this.chunkOrder;
		int chunkRow = currentSize & this.chunkMask;
		ChunkSet chunk = this.chunks[chunkId];
		ChunkRecordWriter writer = this.writer;
		writer.setWriteRow(chunkRow, chunk);
		record.transfer(writer);

		// Size is updated only once the record is written
		this.size = currentSize + 1;
		return currentSize;
	}

	@Override
	protected void _setChunkCount(int numChunks) {
		this.__setChunkCount(numChunks);
		this.__setVersionCount(numChunks);
	}

	/**
	 * Sets versions chunks count
	 * 
	 * @param numChunks
	 */
	protected void __setVersionCount(int numChunks){
		IChunkLong[] version = this.version;
		int numOldChunk = version.length;
		// Arrays.copyOf drops the trailing version chunks when shrinking. When growing, it leaves
		// nulls, which the loop below fills.
		version = Arrays.copyOf(version, numChunks);
		if (numOldChunk < numChunks) {
			for (int c = numOldChunk; c < numChunks; c++) {
				// Chunks are filled by default with a version of 0
				version[c] = Chunks.allocator().allocateChunkLong(1 << this.chunkOrder, 0L);
			}
		}

		this.version = version;
	}

	@Override
	protected ChunkSet allocateChunkSet() {
		return new ChunkSet(this.recordFormat, 1 << this.chunkOrder, this.createChunks(1 << this.chunkOrder));
	}

	@Override
	protected IChunk<?>[] createChunks(int chunkSize) {
		return ChunkSet.createChunks(this.recordFormat, chunkSize, this.allFields, this.singleValueByField, this.allocationSettings, false, true);
	}

	@Override
	public void commit(int initialSize, IEpoch epoch, ChunkedBitmap deletions) {
		// The epoch must be positive. Epoch 0 would store a creation as the uncommitted value 0
		// and a deletion as EXIST_IN_NO_VERSION.
		if (epoch.getId() <= 0L)
			throw new IllegalArgumentException("Negative or null epoch " + epoch);

		long epochId = epoch.getId();
		int currentSize = this.size;

		// Mark all appended rows as created at this epoch
		for (int row = initialSize; row < currentSize; row++) {
			this.markCreated(row, epochId);
		}

		if (deletions != null) {
			deletions.forEachBit(new IMatchProcedure() {
				@Override
				public boolean match(long row) {
					ColumnarRecordSet.this.markDeleted((int) row, epochId);
					return true;
				}
			});
		}
	}

	@Override
	public void truncate(int size) {
		// truncate only shrinks: a size larger than the current one leaves size as it is.
		int prevSize = this.size;
		this.size = Math.min(prevSize, size);
		// Reduce capacity if possible
		this.reduceCapacity(this.size);
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		int chunkOrder = this.chunkOrder;
		int chunkMask = this.chunkMask;
		ChunkSet[] chunks = this.chunks;

		assert fromFields.length == toFields.length;
		assert fromRows.length >= numRows;

		// Make sure there is enough memory
		toRecords.ensureCapacity(numRows);
		for (int i = 0; i < numRows; i++) {
			if (fromRows[i] != Integer.MAX_VALUE) {
				toRecords.writeStarted(i);
			}
		}

		// Holds pairs (row in chunk, destination row), for at most numRows pairs. Consecutive
		// source rows in the same chunk are grouped into one chunk transfer. The batch is flushed
		// whenever the chunk id changes.
		int[] chunkRowsMapping = new int[numRows << 1];
		int chunkNumRows = 0;
		int currentChunkId = -1;

		// Transfer all chunks using chunk transfers
		ActiveCollector.needsFencing(true);
		for (int i = 0; i < numRows; i++) {
			int fromRow = fromRows[i];
			if (fromRow != Integer.MAX_VALUE) {
				int chunkId = fromRow >>> chunkOrder;
				if (chunkId != currentChunkId) {
					if (chunkNumRows > 0) {
						// Rows that go back to a chunk already seen, after visiting another one,
						// start a new batch. This costs more transfer calls but still gives
						// correct results.
						chunks[currentChunkId].transfer(fromFields, toRecords, toFields, chunkRowsMapping, chunkNumRows);
						chunkNumRows = 0;
					}
					currentChunkId = chunkId;
				}

				int mappingIdx = chunkNumRows << 1;
				chunkRowsMapping[mappingIdx] = fromRow & chunkMask; // fromChunkRow
				chunkRowsMapping[mappingIdx + 1] = i; // toRecordSetRow
				chunkNumRows++;
			}
		}

		if (chunkNumRows > 0) {
			chunks[currentChunkId].transfer(fromFields, toRecords, toFields, chunkRowsMapping, chunkNumRows);
		}

		for (int i = 0; i < numRows; i++) {
			int fromRow = fromRows[i];
			if (fromRow != Integer.MAX_VALUE) {
				toRecords.writeComplete(i);
			}
		}

	}

	public void scan(long epoch, int visibleSize, IRecordProcedure procedure) {
		this.scan(epoch, visibleSize, procedure, -1);
	}

	/**
	 * A negative nonNullField means nulls are allowed. Otherwise, rows whose value for that field
	 * is null are skipped. The scan stops early as soon as procedure.process returns false, and
	 * complete() is always called exactly once.
	 */
	public void scan(long epoch, int visibleSize, IRecordProcedure procedure, int nonNullField) {
		int left = visibleSize;
		int chunkSize = 1 << this.chunkOrder;
		ChunkSet[] chunks = this.chunks;
		IChunkLong[] versions = this.version;

		boolean allowNull = nonNullField < 0;
		int c = 0;
		// left counts the visible rows not yet scanned, so the last chunk only scans its used
		// part. For example, with chunks of 8 and visibleSize 19, the limits are 8, 8 and then 3.
		for (; c < chunks.length && left > 0; left -= chunkSize, c++) {
			ChunkSet chunk = chunks[c];
			IChunkLong version = versions[c];
			int row = 0;

			assert chunk != null : "Chunk cannot be null " + c + " - row " + row;
			// Skip chunks destroyed at a previous version
			if (!chunk.isDead() && !version.isDead()) {
				IRecordSet.IRecordSetReader reader = this.createReader(chunk);
				IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
				int chunkBase = c << this.chunkOrder;
				int chunkLimit = Math.min(left, chunkSize);

				// Enforce ordering of writes before reading
				ActiveCollector.needsFencing(true);

				if (allowNull) {
					for (; row < chunkLimit; row++) {
						// Visible if created at or before epoch, or deleted after it
						long rowVersion = version.readLong(row);
						// A version of 0 (uncommitted) or -1 (existing in no version) never
						// matches, because ~(-1) is 0, which is not greater than a non-negative
						// epoch.
						if ((rowVersion > 0L && rowVersion <= epoch) || ~rowVersion > epoch) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				} else {
					for (; row < chunkLimit; row++) {
						// Visible if created at or before epoch, or deleted after it
						long rowVersion = version.readLong(row);
						if (((rowVersion > 0L && rowVersion <= epoch) || ~rowVersion > epoch) && !uniqueField.isNull(row)) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				}
			}

		}
		procedure.complete();
	}

	/**
	 * Performs a backward diff between the current rows and a reference version.
	 * 
	 * @param referenceVersion
	 *        Epoch of the reference version (previous version)
	 * @param referenceVersionVisibleSize
	 *        Reference version (previous version) visible size
	 * @param procedure
	 *        Executes on each diff row
	 */
	protected void scanDiffReverseOrder(long referenceVersion, int referenceVersionVisibleSize, IRecordDiffProcedure procedure) {
		int chunkSize = 1 << this.chunkOrder;
		IChunkLong[] versionChunks = this.version;
		// Starting in the last chunk (partially filled)
		int numRowsInChunk = this.size - ((versionChunks.length - 1) << this.chunkOrder);

		for (int c = versionChunks.length - 1; c >= 0; c--) {

			final IChunkLong versions = versionChunks[c];
			final ChunkSet chunk = this.chunks[c];

			// Check if chunkSet exists or is a dead one.
			if (!versions.isDead() && !chunk.isDead()) {
				// Enforce ordering to enable handling concurrent adaptations
				ActiveCollector.needsFencing(true);

				final IRecordSet.IRecordSetReader reader = this.createReader(chunk);
				int chunkBase = c << this.chunkOrder;
				for (int rowInChunk = numRowsInChunk - 1; rowInChunk >= 0; rowInChunk--) {
					long version = versions.readLong(rowInChunk);
					int row = chunkBase + rowInChunk;
					boolean addedAfter = version > referenceVersion;
					// ~referenceVersion > version holds when version < -referenceVersion-1, that
					// is, for a deletion at an epoch after the reference. With reference 5, ~5 is
					// -6, so a row deleted at 7 (stored as -8) matches. This only counts for rows
					// that were visible in the reference version.
					boolean deletedAfter = row < referenceVersionVisibleSize && (~referenceVersion) > version;
					// Report rows added or deleted after the reference version
					if (addedAfter || deletedAfter) {
						reader.setRow(rowInChunk);
						procedure.process(reader, row, addedAfter, deletedAfter);
					}
				}
				// Every chunk below the first one visited is full.
				numRowsInChunk = chunkSize;
			}
		}
	}

	public void scan(long epoch, int visibleSize, IRecordProcedure procedure, TIntList filteredRows, int nonNullField) {
		if (filteredRows == null) {
			this.scan(epoch, visibleSize, procedure, nonNullField);
		} else {
			this.scanFilteredRows(procedure, filteredRows, nonNullField);
		}
	}

	/**
	 * Scans only the given rows, skipping rows of destroyed chunks and, when nonNullField is not negative, rows
	 * whose value for that field is null.
	 * 
	 * @param procedure
	 * @param filteredRows
	 * @param nonNullField
	 */
	protected void scanFilteredRows(IRecordProcedure procedure, TIntList filteredRows, int nonNullField) {
		assert filteredRows != null;
		int chunkOrder = this.chunkOrder;
		int length = filteredRows.size();
		if (length == 0) {
			procedure.complete();
			return;
		}
		ChunkSet[] chunks = this.chunks;

		boolean allowNulls = nonNullField < 0;
		ChunkSet currentChunk = null;
		IChunk<?> nullCheckChunk = null;
		IRecordSet.IRecordSetReader reader = null;

		// Process all rows
		for (int f = 0; f < length; f++) {
			int row = filteredRows.get(f);
			int chunkId = row >>> chunkOrder;
			int chunkBase = chunkId << chunkOrder;
			ChunkSet chunk = chunks[chunkId];

			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			// Skip chunks destroyed at a previous version
			if (!chunk.isDead()) {
				// Enable reading after fence
				ActiveCollector.needsFencing(true);
				// The reader and the null-check column are reused while consecutive rows stay in
				// the same chunk.
				if (currentChunk != chunk) {
					reader = this.createReader(chunk);
					nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
				}

				if (allowNulls) {
					reader.setRow(row - chunkBase);
					if (!procedure.process(row, reader)) {
						procedure.complete();
						return;
					}
				} else if (!nullCheckChunk.isNull(row - chunkBase)) {
					reader.setRow(row - chunkBase);
					if (!procedure.process(row, reader)) {
						procedure.complete();
						return;
					}

				}
				currentChunk = chunk;
			}
		}
		procedure.complete();
	}

	/**
	 * Scans the working state: any row with version >= 0 is visible. That covers rows committed as
	 * created and rows appended but not committed (version 0). Deleted rows and freed rows are
	 * excluded.
	 */
	public void scanInTransaction(IRecordProcedure procedure, int nonNullField) {
		int left = this.size;
		int chunkSize = 1 << this.chunkOrder;
		ChunkSet[] chunks = this.chunks;
		IChunkLong[] versions = this.version;

		boolean allowNull = nonNullField < 0;
		int c = 0;
		for (; c < chunks.length && left > 0; left -= chunkSize, c++) {
			ChunkSet chunk = chunks[c];
			IChunkLong version = versions[c];
			int row = 0;

			assert chunk != null : "Chunk cannot be null " + c + " - row " + row;
			// Skip chunks destroyed at a previous version
			if (!chunk.isDead() && !version.isDead()) {
				// Enforce ordering of showing off rows visible in current version
				ActiveCollector.needsFencing(true);

				IRecordSet.IRecordSetReader reader = this.createReader(chunk);
				int chunkBase = c << this.chunkOrder;
				int chunkLimit = Math.min(left, chunkSize);
				IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);

				if (allowNull) {
					for (; row < chunkLimit; row++) {
						long rowVersion = version.readLong(row);
						if (rowVersion >= 0L) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				} else {
					for (; row < chunkLimit; row++) {
						long rowVersion = version.readLong(row);
						if (rowVersion >= 0L && !uniqueField.isNull(row)) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				}
			}

		}
		procedure.complete();
	}

	/**
	 * Same as the two-argument scan, but also hides the rows set in the pending deletions bitmap.
	 * A null bitmap falls back to the plain scan.
	 */
	public void scanInTransaction(IRecordProcedure procedure, int nonNullField, ChunkedBitmap deletions) {
		if (deletions == null) {
			this.scanInTransaction(procedure, nonNullField);
		} else {

			int left = this.size;
			int chunkSize = 1 << this.chunkOrder;
			ChunkSet[] chunks = this.chunks;
			IChunkLong[] versions = this.version;

			boolean allowNull = nonNullField < 0;
			int c = 0;
			for (; c < chunks.length && left > 0; left -= chunkSize, c++) {
				ChunkSet chunk = chunks[c];
				IChunkLong version = versions[c];
				int row = 0;

				assert chunk != null : "Chunk cannot be null " + c + " - row " + row;
				// Skip chunks destroyed at a previous version
				if (!chunk.isDead() && !version.isDead()) {

					// Enforce ordering of showing off rows visible in current version
					ActiveCollector.needsFencing(true);

					IRecordSet.IRecordSetReader reader = this.createReader(chunk);
					int chunkBase = c << this.chunkOrder;
					int chunkLimit = Math.min(left, chunkSize);
					IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);

					if (allowNull) {
						for (; row < chunkLimit; row++) {
							long rowVersion = version.readLong(row);
							if (rowVersion >= 0L && !deletions.get(chunkBase + row)) {
								reader.setRow(row);
								if (!procedure.process(chunkBase + row, reader)) {
									procedure.complete();
									return;
								}
							}
						}
					} else {
						for (; row < chunkLimit; row++) {
							long rowVersion = version.readLong(row);
							if (rowVersion >= 0L && !deletions.get(chunkBase + row) && !uniqueField.isNull(row)) {
								reader.setRow(row);
								if (!procedure.process(chunkBase + row, reader)) {
									procedure.complete();
									return;
								}
							}
						}
					}
				}

			}
			procedure.complete();
		}
	}

	/**
	 * epoch is not used. Visibility comes only from filteredRows and deletions.
	 */
	public void scanInTransaction(long epoch, IRecordProcedure procedure, TIntList filteredRows, int nonNullField, ChunkedBitmap deletions) {
		if (filteredRows == null) {
			this.scanInTransaction(procedure, nonNullField, deletions);
		} else if (deletions == null) {
			this.scanFilteredRows(procedure, filteredRows, nonNullField);
		} else {
			int chunkOrder = this.chunkOrder;
			int length = filteredRows.size();
			if (length == 0) {
				procedure.complete();
				return;
			}
			ChunkSet[] chunks = this.chunks;
			boolean allowNulls = nonNullField < 0;
			ChunkSet currentChunk = null;
			IChunk<?> nullCheckChunk = null;
			IRecordSet.IRecordSetReader reader = null;

			// Process all rows
			for (int i = 0; i < length; i++) {
				int row = filteredRows.get(i);
				int chunkId = row >>> chunkOrder;
				int chunkBase = chunkId << chunkOrder;
				ChunkSet chunk = chunks[chunkId];

				assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
				// Skip chunks destroyed at a previous version
				if (!chunk.isDead()) {
					// Enable reading after fence (TODO: maybe move the fence outside of the loop?)
					ActiveCollector.needsFencing(true);
					if (currentChunk != chunk) {
						reader = this.createReader(chunk);
						nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
					}

					if (allowNulls) {
						if (!deletions.get(row)) {
							reader.setRow(row - chunkBase);
							if (!procedure.process(row, reader)) {
								procedure.complete();
								return;
							}
						}
					} else if (!nullCheckChunk.isNull(row - chunkBase) && !deletions.get(row)) {
						reader.setRow(row - chunkBase);
						if (!procedure.process(row, reader)) {
							procedure.complete();
							return;
						}
					}
					currentChunk = chunk;
				}
			}
			procedure.complete();
		}
	}

	/**
	 * Creates a reader that can read values from the provided chunk. TODO Pooling
	 * 
	 * @param chunk
	 */
	public IRecordSet.IRecordSetReader createReader(ChunkSet chunk) {
		return chunk.createReader(this.recordFormat);
	}

	/**
	 * Frees all rows deleted at or before toEpoch within a range of rows from a chunkSet
	 * 
	 * @param chunkId
	 * @param fromEpoch
	 * @param toEpoch
	 * @param fromRow
	 * @param toRow
	 */
	protected void freeRowsInRange(int chunkId, long fromEpoch, long toEpoch, int fromRow, int toRow) {
		IChunkLong version = this.version[chunkId];
		ChunkSet chunk = this.chunks[chunkId];

		assert 0 <= fromRow & toRow <= version.capacity();

		// Clean up row that have been created on a version and deleted in a further version
		for (int row = fromRow; row < toRow; row++) {
			long rowVersion = version.readLong(row);
			if (rowVersion < EXIST_IN_NO_VERSION && toEpoch >= -rowVersion - 1) {
				// Mark row as existing in no version
				version.writeLong(row, EXIST_IN_NO_VERSION);
				// Mark row empty for all chunks
				chunk.freeRow(row);
				this.onFreeingRow(chunkId, row);
			}
		}
	}

	/**
	 * Callback that can be used when a row is freed.
	 * 
	 * @param chunkId
	 * @param rowInChunk
	 */
	protected void onFreeingRow(int chunkId, int rowInChunk) {
		// Do nothing
	}

	@Override
	public void freeRow(int row) {
		final int chunkId = row >>> this.chunkOrder;
		final int rowInChunk = row & this.chunkMask;
		this.chunks[chunkId].freeRow(rowInChunk);
		this.onFreeingRow(chunkId, rowInChunk);
	}

	/**
	 * Rounds a compression factor into an actual possible number
	 * 
	 * @param x
	 * @return
	 */
	public static double roundCompressionFactor(double x) {
		double n = -Math.floor(Math.log(1 - x) / Math.log(2));
		return 1. - Math.pow(2, -n);
	}

	@Override
	protected Runnable _onDestroy(int chunkId) {
		// The tombstone is put in place before the old chunk is destroyed, so later reads of this
		// chunk see EXIST_IN_NO_VERSION and a dead chunk. The returned cleaner runs both the
		// version chunk's cleanup and the discard callback, if one is set.
		IChunkLong versionChunk = this.version[chunkId];
		this.version[chunkId] = new TombStoneVersionChunk(versionChunk.capacity());
		IDiscardChunkProcedure proc = this.discardProcedure;

		return ActiveCollector.merge(
				versionChunk.destroy(),
				proc != null ? proc.onChunkDiscarded(chunkId) : ActiveCollector.EMPTY_CLEANER);
	}

	public double readDouble(int row, int column) {
		ChunkSet chunk = this.chunks[row >>> this.chunkOrder];
		return chunk.readDouble(row & this.chunkMask, column);
	}

	public long readLong(int row, int column) {
		ChunkSet chunk = this.chunks[row >>> this.chunkOrder];
		return chunk.readLong(row & this.chunkMask, column);
	}
	
	/**
	 * Registers a procedure which will be called when a {@link ChunkSet} must be discarded.
	 * 
	 * @param discardProcedure
	 */
	public void setDiscardProcedure(IDiscardChunkProcedure discardProcedure) {
		this.discardProcedure = discardProcedure;
	}

	/**
	 * Gets the {@link IRecordFormat} of this recordset.
	 */
	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	/**
	 * Adds up the physical size of every live chunk set. Null and dead chunk sets count as 0.
	 */
	public int getUsedRows() {

		int usedRows = 0;

		for (int i = 0; i < this.chunks.length; i++) {

			ChunkSet chunk = this.chunks[i];

			if (chunk != null && !chunk.isDead()) {
				usedRows += chunk.getPhysicalChunkSize();
			}

		}

		return usedRows;

	}

	/**
	 * Try to reduce memory usage by removing freed rows.
	 */
	public void compress(boolean destroyOnly) {

		compress(this.size, destroyOnly);

	}

	@Override
	protected IRowPredicate freeRowPredicate(final int chunkId) {

		IChunkLong version = this.version[chunkId];
		// A row counts as free only once its version is EXIST_IN_NO_VERSION.
		return row -> version.readLong(row) == -1l;

	}

	/**
	 * Frees the rows that are unreachable between the 2 versions
	 * 
	 * @param versionBefore
	 * @param versionAfter
	 */
	protected void freeUnreachableRows(ISquashableRecordSetVersion versionBefore, ISquashableRecordSetVersion versionAfter) {
		long epochBefore = SquashUtil.getEpoch(versionBefore);
		long epochAfter = versionAfter.getEpochId();
		// A null versionBefore means scanning from row 0. SquashUtil provides the matching epoch.
		int fromRow = versionBefore == null ? 0 : versionBefore.size();
		int toRow = versionAfter.size();
		// The range starts at epochBefore + 1, so deletions made in versionBefore itself are not
		// part of it.
		this.freeUnreachableRows(epochBefore + 1, epochAfter, fromRow, toRow);
	}

	/**
	 * Frees the rows that are unreachable between the 2 epochs
	 * 
	 * @param fromEpoch
	 * @param toEpoch
	 * @param fromRow
	 * @param toRow
	 */
	protected void freeUnreachableRows(long fromEpoch, long toEpoch, int fromRow, int toRow) {
		int chunkSize = 1 << this.chunkOrder;
		int fromChunkId = fromRow >>> this.chunkOrder;
		// When toRow is 0, toChunkId is -1 and the loop doesn't run.
		int toChunkId = (0 == toRow) ? -1 : ((toRow - 1) >>> this.chunkOrder);
		for (int chunkId = fromChunkId; chunkId <= toChunkId; chunkId++) {
			assert chunkId < this.chunks.length : chunkId + " " + Arrays.toString(this.chunks) + " " + toRow + " " + toChunkId + " " + this.chunkOrder;
			ChunkSet chunkSet = this.chunks[chunkId];
			IChunkLong version = this.version[chunkId];
			// TODO: indicate the chunk as frozen at versionAfter ?
			if (!chunkSet.isDead() && !(version instanceof TombStoneVersionChunk)) {
				int chunkMinRow = chunkId * chunkSize;
				int chunkMaxRow = (chunkId + 1) * chunkSize - 1;

				assert fromRow <= chunkMaxRow;
				assert toRow >= chunkMinRow;

				// Clips [fromRow, toRow) to each chunk. With chunks of 8, fromRow 5 and toRow 19,
				// chunk 0 gets [5, 8), chunk 1 gets [0, 8) and chunk 2 gets [0, 3).
				int frRowInChunk = fromRow <= chunkMinRow ? 0 : (fromRow & this.chunkMask);
				int toRowInChunk = toRow > chunkMaxRow ? chunkSize : (toRow & this.chunkMask);
				this.freeRowsInRange(chunkId, fromEpoch, toEpoch, frRowInChunk, toRowInChunk);
			}
		}
	}

	/**
	 * Frees all rows created after the given version
	 * 
	 * @param versionBefore
	 */
	protected void freeAllRowsCreatedAfter(ISquashableRecordSetVersion versionBefore) {
		this.freeAllRowsCreatedAfter(versionBefore.size());
	}

	/**
	 * Frees all rows at or above sizeBefore, destroying the chunks that only contain such rows
	 * 
	 * @param sizeBefore
	 */
	protected void freeAllRowsCreatedAfter(int sizeBefore) {
		int chunkSize = 1 << this.chunkOrder;
		// With chunks of 8, sizeBefore 13 and size 30, chunks 2 and 3 are destroyed whole. Rows 5
		// to 7 of chunk 1 are then freed one by one.
		int firstChunkToDestroy = (int) Math.ceil(1.0 * sizeBefore / chunkSize);
		int lastChunkToDestroy = (int) Math.floor(1.0 * (this.size - 1) / chunkSize);
		// Clean up all chunks entirely above sizeBefore
		for (int chunkId = firstChunkToDestroy; chunkId <= lastChunkToDestroy; chunkId++) {
			if (!this.chunks[chunkId].isDead()) { // Free chunks only once
				this.destroyChunk(chunkId);
			}
		}
		// If sizeBefore is not a multiple of the chunk size, the rows of its chunk must be freed one by one
		if (firstChunkToDestroy == 0 || sizeBefore % chunkSize == 0) // No more rows to free
			return;
		ChunkSet chunk = this.chunks[firstChunkToDestroy - 1];
		IChunkLong version = this.version[firstChunkToDestroy - 1];
		if (chunk.isDead() || version.isDead()) // If destroyed during the loop
			return;
		boolean isLastChunk = (this.size < firstChunkToDestroy * chunkSize);
		// The partial chunk is either full, or the last used chunk, holding size & chunkMask rows.
		// With size 14, it holds 6 rows, so rows 5 and 6 are freed.
		int sizeInChunk = isLastChunk ? ((1 + (this.size - 1)) & this.chunkMask) : chunkSize;
		int sizeBeforeInChunk = sizeBefore % chunkSize;
		for (int row = sizeBeforeInChunk; row < sizeInChunk; row++) {
			long rowVersion = version.readLong(row);
			// Rows already freed are skipped, so onFreeingRow is called only once per row.
			if (rowVersion != EXIST_IN_NO_VERSION) {
				chunk.freeRow(row);
				// Mark row as existing in no version
				version.writeLong(row, EXIST_IN_NO_VERSION);
				this.onFreeingRow(firstChunkToDestroy - 1, row);
			}
		}
	}
	
	@Override
	public IVersion getOldestVersion() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setOldestVersion(IVersion v) {
		// Do nothing
	}

	/**
	 * Writer that can write directly on data. It involves accessing a chunkset thus the row routed.
	 * 
	 * 
	 */
	public class InPlaceRecordWriter implements IWritableRecordSet {

		/** Fence held while accessing the current row; renewed on each setRow */
		protected Object fence = ActiveCollector.INSTANCE.acquireFence();
		protected int row;

		@Override
		public void setRow(int row) {
			this.row = row;
			ActiveCollector.INSTANCE.releaseFence(this.fence);
			this.fence = ActiveCollector.INSTANCE.acquireFence();
		}

		@Override
		public void writeLong(int position, long value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			ColumnarRecordSet.this.chunks[chunkId].writeLong(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void writeInt(int position, int value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			ColumnarRecordSet.this.chunks[chunkId].writeInt(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void writeFloat(int position, float value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			ColumnarRecordSet.this.chunks[chunkId].writeFloat(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void writeDouble(int position, double value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;

			ColumnarRecordSet.this.chunks[chunkId].writeDouble(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void writeBoolean(int position, boolean value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			ColumnarRecordSet.this.chunks[chunkId].writeBoolean(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void write(int position, Object value) {
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			ColumnarRecordSet.this.chunks[chunkId].write(ColumnarRecordSet.this.chunkMask & this.row, position, value);
		}

		@Override
		public void addLong(int position, long addedValue) {
			// The add methods read and then write, so they are not atomic.
			this.writeLong(position, readLong(position) + addedValue);
		}

		@Override
		public void addInt(int position, int addedValue) {
			this.writeInt(position, readInt(position) + addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			this.writeFloat(position, readFloat(position) + addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			this.writeDouble(position, readDouble(position) + addedValue);
		}

		@Override
		public long readLong(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].readLong(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].readInt(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public float readFloat(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].readFloat(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public double readDouble(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].readDouble(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public boolean readBoolean(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].readBoolean(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].read(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
			return ColumnarRecordSet.this.chunks[chunkId].isNull(ColumnarRecordSet.this.chunkMask & this.row, position);
		}

		@Override
		public IRecordFormat getFormat() {
			return ColumnarRecordSet.this.recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			// TODO Replace when needed
			throw new UnsupportedOperationException();
		}

		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return this.read(ColumnarRecordSet.this.recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public IRecord clone() {
			ActiveCollector.needsFencing(true);
			return Records.copy(this);
		}

		@Override
		public IRecordReader cloneInPlace() {
			ActiveCollector.needsFencing(true);
			// Returns a separate reader on the same row, not a writer.
			return ColumnarRecordSet.this.read(this.row);
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return null;
		}

	}

	/**
	 * Writer that is able to write on single value fields (which are stored apart).
	 * 
	 * 
	 */
	public class InPlaceRecordWriterWithSingleValueField extends InPlaceRecordWriter implements IWritableRecordSet {

		/**
		 * Copy-on-write target for single-value fields. Writes never change the shared
		 * singleValueByField map. After setRow, the shared map is read until the first write to a
		 * single-value field copies it here.
		 */
		protected final TIntIntMap REUSE = new TIntIntHashMap();

		/** to which the writes of single value fields have to be forwarded */
		protected TIntIntMap writableSingleValueFields;

		protected boolean cloned;

		@Override
		public void setRow(int row) {
			super.setRow(row);
			this.writableSingleValueFields = ColumnarRecordSet.this.singleValueByField;
			this.cloned = false;
		}

		/**
		 * Whether or not a field is a single value field, whose value is kept in a map rather than in the chunks
		 * 
		 * @param position
		 * @return
		 */
		protected boolean partitionByValue(int position) {
			return ColumnarRecordSet.this.singleValueByField.containsKey(position);
		}

		/**
		 * putAll overwrites every key of the shared map, so values copied for an earlier row are
		 * replaced.
		 */
		protected void cloneIfNotYet() {
			if (!this.cloned) {
				this.cloned = true;
				this.writableSingleValueFields = this.REUSE;
				this.REUSE.putAll(ColumnarRecordSet.this.singleValueByField);
			}
		}

		@Override
		public void writeInt(int position, int value) {
			if (this.partitionByValue(position)) {
				this.cloneIfNotYet();
				this.writableSingleValueFields.put(position, value);
			} else {
				int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
				ColumnarRecordSet.this.chunks[chunkId].writeInt(ColumnarRecordSet.this.chunkMask & this.row, position, value);
			}
		}

		@Override
		public void write(int position, Object value) {
			if (this.partitionByValue(position)) {
				this.cloneIfNotYet();
				// Values written to a single-value field must be Integer.
				this.writableSingleValueFields.put(position, (Integer) value);
			} else {
				int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
				ColumnarRecordSet.this.chunks[chunkId].write(ColumnarRecordSet.this.chunkMask & this.row, position, value);
			}
		}

		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			if (this.partitionByValue(position)) {
				return this.writableSingleValueFields.get(position);
			} else {
				int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
				return ColumnarRecordSet.this.chunks[chunkId].readInt(ColumnarRecordSet.this.chunkMask & this.row, position);
			}
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			if (this.partitionByValue(position)) {
				return this.writableSingleValueFields.get(position);
			} else {
				int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
				return ColumnarRecordSet.this.chunks[chunkId].read(ColumnarRecordSet.this.chunkMask & this.row, position);
			}
		}

		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			if (this.partitionByValue(position)) {
				// Single-value fields are never null.
				return false;
			} else {
				int chunkId = this.row >>> ColumnarRecordSet.this.chunkOrder;
				return ColumnarRecordSet.this.chunks[chunkId].isNull(ColumnarRecordSet.this.chunkMask & this.row, position);
			}
		}

		@Override
		public IRecordReader cloneInPlace() {
			ActiveCollector.needsFencing(true);
			final InPlaceRecordWriterWithSingleValueField clone = new InPlaceRecordWriterWithSingleValueField();
			clone.setRow(this.row);
			if (this.cloned) {
				// Copy the overridden single values
				clone.writableSingleValueFields = new TIntIntHashMap(this.writableSingleValueFields);
			}
			return clone;
		}
	}

	public IWritableRecordSet getInPlaceUpdatableRecordSet() {
		// The single-value subclass is used only when some field has a single value.
		if (this.singleValueByField.isEmpty()) {
			return new InPlaceRecordWriter();
		} else {
			return new InPlaceRecordWriterWithSingleValueField();
		}
	}

	@Override
	public IRecordSet.IRecordSetReader createRecordSetReader() {
		return new ColumnarRecordSetReader(this);
	}

	@Override
	public int getFreeRows() {
		int[] freeRows = getNumFreedRows();
		int s = 0;
		for (int a : freeRows) {
			s += a;
		}
		return s;
	}

	/**
	 * Reader on columnar recordset, only capable of reading values.
	 * 
	 * 
	 */
	static class ColumnarRecordSetReader implements IRecordSet.IRecordSetReader {

		/** Fence acquired when the reader is created */
		protected final Object fence = ActiveCollector.INSTANCE.acquireFence();

		protected int row;
		protected final ColumnarRecordSet crs;

		public ColumnarRecordSetReader(ColumnarRecordSet underlying) {
			this.crs = underlying;
		}

		@Override
		public long readLong(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].readLong(this.crs.chunkMask & this.row, position);
		}

		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].readInt(this.crs.chunkMask & this.row, position);
		}

		@Override
		public float readFloat(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].readFloat(this.crs.chunkMask & this.row, position);
		}

		@Override
		public double readDouble(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].readDouble(this.crs.chunkMask & this.row, position);

		}

		@Override
		public boolean readBoolean(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].readBoolean(this.crs.chunkMask & this.row, position);
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].read(this.crs.chunkMask & this.row, position);
		}

		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = this.row >>> this.crs.chunkOrder;
			return this.crs.chunks[chunkId].isNull(this.crs.chunkMask & this.row, position);
		}

		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return this.read(this.crs.recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public IRecordFormat getFormat() {
			return this.crs.recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			// TODO Replace when needed
			throw new UnsupportedOperationException();
		}

		@Override
		public void setRow(int row) {
			this.row = row;
		}

		/**
		 * Copies the current row into a standalone record.
		 */
		@Override
		public IRecord clone() {
			ActiveCollector.needsFencing(true);
			return Records.copy(this);
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder vBuilder = new MemoryStatisticBuilder().withName("qfs_version");

		for (int i = 0; i <version.length; i++) {
			if (this.version[i] != null) {
				vBuilder.withChild(this.version[i].getMemoryStatistic());
			}
		}

		return new MemoryStatisticBuilder()
				.withChild(super.getMemoryStatistic())
				.withChild(vBuilder.withCreatorClass(this.getClass()).build())
				.withName("recordset")
				.withCreatorClass(this.getClass())
				.build();
	}

	/**
	 * Read-only version chunk replacing a destroyed one: every row reads as existing in no version.
	 *
	 */
	protected static class TombStoneVersionChunk extends AChunk<Long> implements IChunkLong {

		final int capacity;

		/**
		 * Use to create some tombstone version chunks
		 * 
		 * @param capacity
		 */
		public TombStoneVersionChunk(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public int capacity() {
			return this.capacity;
		}

		@Override
		public Long read(int position) {
			return this.readLong(position);
		}

		@Override
		public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
			// Transfer all versions
			int j = 0;
			for (int i = 0; i < numRows; i++) {
				int from = rowsMapping[j++];
				int to = rowsMapping[j++];

				// rowsMapping holds (from, to) pairs, as in ColumnarRecordSet.transfer.
				destination.writeLong(to, destinationColumn, this.readLong(from));
			}
		}

		@Override
		public void reset() {
			// Do nothing
		}

		@Override
		public Runnable destroy() {
			return ActiveCollector.EMPTY_CLEANER;
		}

		@Override
		public boolean isPrimitive() {
			return true;
		}

		@Override
		public boolean isDead() {
			return true;
		}

		@Override
		public boolean isNull(int position) {
			return false;
		}

		/**
		 * Every position reads as existing in no version, so the tombstone never matches a
		 * visibility check.
		 */
		@Override
		public long readLong(int position) {
			assert position < this.capacity : "Position was " + position + " while capacity is " + this.capacity;
			return EXIST_IN_NO_VERSION;
		}

		@Override
		public void write(int position, Object value) {
			throw new IllegalStateException("A TombStone is read only.");
		}

		@Override
		public void fill(final long value) {
			// Unsupported
			throw new IllegalStateException("A TombStone is read only.");
		}

		@Override
		protected long getOffHeapMemoryUsed() {
			return 0;
		}

		@Override
		protected long getOnHeapMemoryUsed() {
			return 24;
		}
	}

	/**
	 * Callback for rows that were added or deleted after a reference version.
	 *
	 */
	protected interface IRecordDiffProcedure {
		/**
		 * Processes a row added or deleted after the reference version
		 * 
		 * @param reader
		 *        On the row to process
		 * @param row
		 *        Absolute index of the row to process (between 0 and size - 1)
		 * @param addedAfter
		 *        Whether the row was added after
		 * @param deletedAfter
		 *        Whether the row was deleted after
		 */
		void process(IRecordReader reader, int row, boolean addedAfter, boolean deletedAfter);
	}

}
