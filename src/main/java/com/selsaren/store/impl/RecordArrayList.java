package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.index.IMatchProcedure;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List of records
 *
 *
 */
public class RecordArrayList extends TransactionalBase<RecordArrayListVersion> implements IRecordSetBase {

	/**
	 * Logger.
	 */
	protected static final Logger logger = MessagesDatastore.getLogger(RecordArrayList.class);

	/** Actual storage */
	protected final ChunkedColumn<IRecordReader> records;
	/** The record format */
	protected final IRecordFormat recordFormat;
	/** Logical deletions bitmap */
	protected ChunkedBitmap deletions;
	/**
	 * We need to track how many rows are freed for every chunk in order to not
	 * destroy again an already destroyed chunk
	 */
	protected int[] freeRowsByChunk = new int[0];
	/**
	 * Index of the next row to write, i.e. the number of rows written so far.
	 */
	protected int writeRow;

	/**
	 * Constructor
	 *
	 * @param recordFormat
	 * @param chunkSize
	 */
	public RecordArrayList(IRecordFormat recordFormat, int chunkSize) {
		this(recordFormat, new ChunkedColumn<IRecordReader>(chunkSize, true, null));
	}

	/**
	 * @param recordFormat
	 * @param records
	 */
	public RecordArrayList(IRecordFormat recordFormat, ChunkedColumn<IRecordReader> records) {
		super();
		this.records = records;
		this.recordFormat = recordFormat;

		this.writeRow = 0;
	}

	@Override
	public int size() {
		return writeRow;
	}

	@Override
	public int[] getAllFields() {
		return null;
	}

	@Override
	public IRecordReader read(int row) {
		return records.read(row);
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		final int numSelectedFields = selectedFields.length;
		final int[] result = new int[numSelectedFields];

		final IRecordReader record = records.read(row);

		for (int i = 0; i< numSelectedFields; ++i) {
			result[i] = record.readInt(selectedFields[i]);
		}

		return result;
	}

	@Override
	public void transfer(int[] fromRows,
			int[] fromFields,
			IWritableRecordBlock<?> toRecords,
			int[] toFields,
			int numRows) {
		assert fromFields.length == toFields.length;
		assert fromRows.length >= numRows;

		toRecords.ensureCapacity(numRows);

		final ChunkedColumn<IRecordReader> records = this.records;
		// Transfer the facts
		for (int i = 0; i < numRows; i++) {
			final int fromRow = fromRows[i];

			// Integer.MAX_VALUE in fromRows means there is no source row. Target slot i is left
			// unwritten, but later slots keep their positions.
			if(fromRow != Integer.MAX_VALUE) {				
				toRecords.writeStarted(i);
				toRecords.copy(records.read(fromRows[i]), fromFields, i, toFields);
				toRecords.writeComplete(i);
			}
		}
	}

	@Override
	public int append(IRecordReader record) {
		records.ensureCapacity(writeRow + 1);

		records.write(writeRow, record);
		// This returns the index the record was stored at, then advances writeRow, which is the
		// size.
		return writeRow++;
	}

	public boolean exists(int row) {
		final ChunkedColumn<IRecordReader> records = this.records;
		final ChunkedBitmap deletions = this.deletions;

		// Row has not been created yet
		if(row >= writeRow) {
			return false;
		}
		// Row has been free()ed but the chunk is not yet destroyed
		if(records.read(row) == null) {
			return false;
		}
		// Row has been logically deleted
		return deletions == null || !deletions.get(row);
	}

	protected ChunkedBitmap getDeletions() {
		return deletions;
	}

	@Override
	public void commit(int initialSize, IEpoch epoch, final ChunkedBitmap deletions) {
		// Logical deletions
		if(deletions != null) {
			deleteLogically(deletions);
		}
	}

	@Override
	public void truncate(int size) {
		final ChunkedColumn<IRecordReader> records = this.records;
		final int currentSize = writeRow;
		// Rows at size and above are nulled from the top down, but the free-row counters are left
		// as they are.
		for(int i = currentSize - 1; i >= size; i--) {
			// Null the record
			records.write(i, null);
		}
		writeRow = size;
	}

	/**
	 * Set the <code>rows</code> as deleted
	 * @param rows
	 */
	public void deleteLogically(ChunkedBitmap rows) {
		if(deletions == null) {
			// The bitmap is created lazily on the first deletion. After that it only accumulates
			// rows through or() and is never cleared here.
			deletions = new ChunkedBitmap(size());
		}
		deletions.or(rows);
	}

	/**
	 * Delete physical {@link IRecordReader} at all rows marked as true in the input {@link ChunkedBitmap}.
	 *
	 * @param unreachableRows
	 */
	protected void freeRows(final ChunkedBitmap unreachableRows) {
		if(null == unreachableRows) {
			return;
		}
		unreachableRows.forEachBit(new IMatchProcedure() {
			// Loop on rows to delete
			@Override
			public boolean match(long row) {
				freeRow((int) row);
				return true;
			}
		});
		// Check if any chunk can be freed
		cleanup();
	}

	/**
	 * Frees all the rows with id > lastRowToKeep, destroying every chunk which can be fully deleted.
	 *
	 * @param lastRowToKeep
	 */
	protected void freeAllRowsAfter(int lastRowToKeep) {
		final int chunkSize = records.getChunkSize();
		// Chunks are destroyed whole from the first chunk that begins after lastRowToKeep. With
		// chunkSize 4 and lastRowToKeep 5 this gives ceil(6/4) = 2, so chunk 1 (rows 4..7) is kept
		// and only its rows 6 and 7 are freed one by one.
		final int firstChunkToDestroy = (int) Math.ceil(1d*(lastRowToKeep + 1) / chunkSize);
		// This is the chunk holding the last written row. With size() 10 and chunkSize 4 it is
		// floor(9/4) = 2. When size() is 0 the result is floor(-1/4) = -1 and the destroy loop
		// does not run.
		final int lastChunkToDestroy  = (int) Math.floor(1d*(size() - 1) / chunkSize);

		// The free-row counters must reach lastChunkToDestroy before the loop reads
		// freeRowsByChunk[chunkId].
		ensureCapacity(lastChunkToDestroy);

		// destroy all the last chunks that we can, skipping the already destroyed ones
		for (int chunkId = firstChunkToDestroy; chunkId <= lastChunkToDestroy; chunkId++) {
			// A value of -1 marks a chunk already handed to the collector, and destroying it a
			// second time has to be avoided.
			if (freeRowsByChunk[chunkId] != -1){
				destroyChunk(chunkId);
			}
		}

		// free the remaining rows after lastRowToKeep, in the chunk that is kept
		for (int i = lastRowToKeep+1; i < firstChunkToDestroy * chunkSize; i++) {
			if (!records.isNull(i)){
				freeRow(i);
			}
		}

		// Freeing rows in the kept chunk may bring its count to chunkSize, and cleanup then
		// destroys that chunk too.
		cleanup();
	}

	protected void destroyChunk(final int chunkId) {
		ensureCapacity(chunkId);

		// The -1 marker keeps cleanup() from destroying the chunk again. It also makes
		// getFreeRows() count the chunk as chunkSize freed rows.
		freeRowsByChunk[chunkId] = -1; // destroyed chunks have freeRowsByChunk = -1
		ActiveCollector.INSTANCE.register(records.destroy(chunkId));
	}

	@Override
	public void freeRow(final int row) {
		records.write(row, null);

		// increment for the given chunk ID
		final int chunkSize = records.getChunkSize();
		final int chunkId = row / chunkSize;
		ensureCapacity(chunkId);
		++freeRowsByChunk[chunkId];
	}

	protected void ensureCapacity(final int chunkId) {
		// to increase capacity if needed
		int[] freeRowsByChunk = this.freeRowsByChunk;
		// The counter array grows only to chunkId + 1 and never shrinks. Copied slots start at 0,
		// meaning no free rows.
		if (chunkId >= this.freeRowsByChunk.length) {
			freeRowsByChunk = Arrays.copyOf(this.freeRowsByChunk, chunkId + 1);
			this.freeRowsByChunk = freeRowsByChunk;
		}
	}

	/**
	 * Cleanup, aka delete all chunk which do not contain a row anymore
	 */
	protected void cleanup() {
		final int chunkSize = records.getChunkSize();
		final int[] freeRowsByChunk = this.freeRowsByChunk;
		final int chunkCount = freeRowsByChunk.length;
		for (int chunkId = 0; chunkId < chunkCount; ++chunkId) {
			final int detectedDeleted = freeRowsByChunk[chunkId];
			// Only a chunk whose count is exactly chunkSize is destroyed. After destroyChunk the
			// count is -1, so a destroyed chunk never matches again on later calls.
			if(detectedDeleted == chunkSize) {
				destroyChunk(chunkId);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Cleaned up: [Num rows: " + size() + ", Freed rows: " + getFreeRows() + "]");
		}
	}

	@Override
	public int getFreeRows() {
		final int chunkSize = records.getChunkSize();
		final int[] freeRowsByChunk = this.freeRowsByChunk;
		int numFreedRows = 0;

		for (final int freedByChunk : freeRowsByChunk) {
			numFreedRows += freedByChunk != -1 ? freedByChunk : chunkSize;
		}

		return numFreedRows;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RecordArrayList [size=");
		builder.append(writeRow);
		builder.append(']');
		return builder.toString();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return recordFormat;
	}

	public int getUsedRows() {
		return writeRow;
	}	

	@Override
	public IRecordSet.IRecordSetReader createRecordSetReader() {

		return new IRecordSet.IRecordSetReader() {

			/**
			 * Current reader iterating over this instance of {@link RecordArrayList}
			 */
			protected IRecordReader currentReader;

			@Override
			public long readLong(int position) {
				return currentReader.readLong(position);
			}

			@Override
			public int readInt(int position) {
				return currentReader.readInt(position);
			}

			@Override
			public float readFloat(int position) {
				return currentReader.readFloat(position);
			}

			@Override
			public double readDouble(int position) {
				return currentReader.readDouble(position);
			}

			@Override
			public boolean readBoolean(int position) {
				return currentReader.readBoolean(position);
			}

			@Override
			public Object read(int position) {
				return currentReader.read(position);
			}

			@Override
			public boolean isNull(int position) {
				return currentReader.isNull(position);
			}

			@Override
			public void transfer(IRecordAcceptor acceptor) {
				currentReader.transfer(acceptor);

			}

			@Override
			public void transfer(Object[] tuple) {
				currentReader.transfer(tuple);
			}

			@Override
			public int readHashCode(int fieldIndex) {
				return currentReader.readHashCode(fieldIndex);
			}

			@Override
			public Object read(String fieldName) {
				return currentReader.read(fieldName);
			}

			@Override
			public IRecordFormat getFormat() {
				return currentReader.getFormat();
			}

			@Override
			public void setRow(int row) {

				// Override the internal reader each time a new row is specified
				this.currentReader = RecordArrayList.this.records.read(row);
			}

			@Override
			public IRecord clone() {
				try {
					return currentReader.clone();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			/**
			 * Rethrows the given throwable without wrapping it, even if it is checked.
			 */
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		};
	}

}
