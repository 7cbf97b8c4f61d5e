package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IReleasableVector;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for managing columns by chunks.
 */
public abstract class AColumnChunkSet implements IMemoryMonitored {
	/** logger */
	protected static final Logger LOGGER = Logger.getLogger(AColumnChunkSet.class.getName());

	/**
	 * Size of a column chunk, expressed as a power of 2.
	 */
	protected int chunkOrder;
	/**
	 * Chunk size - 1.
	 */
	protected int chunkMask;

	/**
	 * Column chunks of <b>all</b> partitions.
	 */
	protected ChunkSet[] chunks;

	/** Lock used to synchronize chunk creation/deletion */
	protected final Lock chunkChange = new ReentrantLock();

	/**
	 * Constructs a {@link AColumnChunkSet}.
	 */
	public AColumnChunkSet() {
	}

	/**
	 * Construct a {@link AColumnChunkSet}.
	 *
	 * @param chunkSize The size of a chunk
	 */
	public AColumnChunkSet(int chunkSize) {
		// Chunk sizes are handled as a power of two so row indexes can be split with shifts and
		// masks. The order comes from UnsafeUtil.getOrder, so a size that is not a power of two is
		// not stored as given.
		this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
		// All low bits set, for example order 10 gives 1024 - 1 = 1023; row & chunkMask is the
		// row's position inside its chunk.
		this.chunkMask = (1 << chunkOrder) - 1;
		this.chunks = new ChunkSet[0];
	}

	/**
	 * Allocate a new chunk set that contains all fields (columns) of this table
	 *
	 * @return a new chunk set
	 */
	protected abstract ChunkSet allocateChunkSet();

	/** @return the size of columns chunks. */
	public int getChunkSize() {
		// Always a power of two, for example order 10 gives 1024.
		return 1 << chunkOrder;
	}

	public int getChunkOrder() {
		return chunkOrder;
	}

	public int getChunkMask() {
		return chunkMask;
	}

	/** @return the maximum number of records these columns can hold */
	public int capacity() {
		ChunkSet[] chunks = this.chunks;
		final int numChunks = chunks != null ? chunks.length : 0;
		// With 3 chunks and order 10 this is 3 << 10 = 3072. A null array counts as zero chunks.
		return numChunks << chunkOrder;
	}

	/**
	 * Change the number of chunks per column in order to increase or decrease the number of
	 * records held by these columns. Note that when the capacity is lower than the
	 * current size, the last entries are discarded.
	 *
	 * @param numChunks The target number of chunks per column.
	 */
	protected void setChunkCount(final int numChunks) {
		ChunkSet[] oldChunks = chunks;
		final int numOldChunks = oldChunks != null ? oldChunks.length : 0;

		// The check runs without the lock, so two threads may both pass it; _setChunkCount then
		// recomputes from the current array under the lock.
		if (numChunks == numOldChunks) {
			return;
		}

        chunkChange.lock();
        try {
            _setChunkCount(numChunks);
        }
        finally {
            chunkChange.unlock();
        }
	}

	/**
	 * Change the number of chunks per column. lock is already acquired.
	 *
	 * @param numChunks The target number of chunks per column.
	 */
	protected void _setChunkCount(final int numChunks) {
		__setChunkCount(numChunks);
	}

	/**
	 * Default capacity change.
	 *
	 * @param numChunks The target number of chunks per column.
	 */
	protected void __setChunkCount(final int numChunks) {
		ChunkSet[] oldChunks = chunks;
		final int numOldChunks = oldChunks != null ? oldChunks.length : 0;

		ChunkSet[] newChunks = oldChunks != null
				? Arrays.copyOf(oldChunks, numChunks)
				: new ChunkSet[numChunks];

		if (numChunks < numOldChunks) {
			// Discarded chunks
			for (int c = numChunks; c < numOldChunks; c++) {
				// Discarded chunk sets are destroyed and their cleaners are handed to the active
				// collector instead of being run inline.
				if (!oldChunks[c].isDead()) {
					ActiveCollector.INSTANCE.register(oldChunks[c].destroy());
				}
			}
		}
		else {
			// New chunks
			for (int c = numOldChunks; c < numChunks; c++) {
				newChunks[c] = allocateChunkSet();
			}
		}

		// The new array is published only after every new slot is allocated, so a reader never
		// sees a null slot in the grown range.
		this.chunks = newChunks;
	}

	/**
	 * Ensure these columns can accommodate at least the given capacity.
	 *
	 * @param capacity Minimal size to support
	 * @return the post operation column capacity
	 */
	public int ensureCapacity(int capacity) {
		// A capacity computed from an overflowing int sum shows up here as a negative value and is
		// rejected before any resize.
		if (capacity < 0) {
			// If the capacity is too large to fit in an int, an integer overflow occurs and
			// we get a negative number
			throw new QuartetRuntimeException("Required capacity is " + capacity + ". Please increase the number of partitions.");
		}
		if (capacity() < capacity) {
			chunkChange.lock();
			try {
				if (capacity() < capacity) {
					final int chunkOrder = this.chunkOrder;

					// Determine the number of chunks needed
					final int targetChunkCount = 1 + ((capacity - 1) >>> chunkOrder);
					setChunkCount(targetChunkCount);
				}
			} finally {
				chunkChange.unlock();
			}
		}
		return capacity();
	}

	/**
	 * Reduce the capacity of these columns, down to the first multiple of
	 * {@link #getChunkSize()} that can accommodate the given capacity. The removed entries are destroyed.
	 *
	 * @param capacity Minimal capacity to respect
	 * @return the post operation column capacity
	 */
	public int reduceCapacity(int capacity) {

		// Capacity only ever shrinks here; a larger request leaves the chunks unchanged.
		if (capacity() > capacity) {
			// Determine the number of chunks needed
			final int targetChunkCount = getNumChunks(capacity);
			setChunkCount(targetChunkCount);
		}
		return capacity();
	}

	protected int getNumChunks(int nbrRecords) {
		// Same ceiling division as ensureCapacity, but zero records map to zero chunks rather than
		// one.
		return 0 == nbrRecords ? 0 : ((nbrRecords - 1) >>> chunkOrder) + 1;
	}

	/**
	 * Set a new chunk at the given position in all columns and optionally destroy the old one.
	 *
	 * @param chunkId the chunk index
	 * @param newChunk the new chunk to insert, might be null
	 * @param destroy whether to destroy the old chunk
	 */
	protected void setChunk(int chunkId, ChunkSet newChunk, boolean destroy) {
		try {
			// lock() is inside the try, so if it throws, the finally unlocks a lock this thread
			// does not hold.
			chunkChange.lock();
			final ChunkSet oldChunk = chunks[chunkId];
			chunks[chunkId] = newChunk;
			// The old chunk is always destroyed. The _onDestroy callback runs only when requested,
			// and it runs here inside the locked section as its contract requires.
			ActiveCollector.INSTANCE.register(ActiveCollector.merge(
					oldChunk.destroy(),
					destroy ? this._onDestroy(chunkId) : ActiveCollector.EMPTY_CLEANER
					));
		} finally {
			chunkChange.unlock();
		}
	}

	/**
	 * Optional callback to perform an action when destroying a chunk. Must be called inside a {@link #chunkChange}
	 * locked section of code.
	 *
	 * @param chunkId the id of the chunk
	 * @return the cleaner to run
	 */
	protected abstract Runnable _onDestroy(int chunkId);

	/**
	 * Reset all values in the column to their default value.
	 */
	public void clear() {
		// Keep a single chunk
		reduceCapacity(1);

		// reduceCapacity(1) leaves at most one chunk set, so this loop resets at most one. A dead
		// tombstone is skipped because getChunks would throw.
		ChunkSet[] chunkSets = this.chunks;
		for (ChunkSet cs : chunkSets) {
			if (!cs.isDead()) {
				IChunk<?>[] chunks = cs.getChunks();
				// Clear columns
				final int numChunks = chunks.length;
				for (int c = 0; c < numChunks; c++) {
					chunks[c].reset();
				}
			}
		}
	}

	/**
	 * Compress columns up to a given work size.
	 *
	 * @param workSize The work size
	 * @param destroyOnly Whether only empty chunks are destroyed, without compression nor vector collection
	 */
	public void compress(int workSize, boolean destroyOnly) {

		// Clean chunks until the last full one
		final int chunkSize = 1 << chunkOrder;
		// Integer division counts only fully used chunks; the partial last chunk is handled after
		// the loop.
		int numChunks = workSize / chunkSize;
		for (int chunkId = 0; chunkId < numChunks; chunkId++) {
			ChunkSet chunkSet = chunks[chunkId];
			if (!chunkSet.isDead()) {

				// Cross-checks the free-row counter kept by the chunk set against a full scan of
				// the free-row predicate. It runs only with assertions enabled.
				assert chunkSet.getPhysicalChunkSize() - chunkSet.getFreeRows() == this.getChunkSize() - this.actualNumberOfFreeRows(chunkId)
						: "The number of used rows in the chunk " + chunkId
						+ " was expected to be " + (chunkSet.getPhysicalChunkSize() - chunkSet.freeRows)
						+ " but was " + (this.getChunkSize() - this.actualNumberOfFreeRows(chunkId))
						+ " in ChunkSet " + chunkSet + " of columns " + this
						+ " with freeRowPredicate " + this.freeRowPredicate(chunkId);

				final int currentChunkSize = chunkSet.getPhysicalChunkSize();
				final int numFreedRowsChunk = chunkSet.getFreeRows();

				// A fully free chunk is replaced by the shared tombstone, so later accesses to it
				// fail with DiscardedEpochException.
				if (numFreedRowsChunk == currentChunkSize) {
					// all rows are unused, destroy chunk
					this.destroyChunk(chunkId);

					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.fine("Destroyed chunk " + chunkId + " of " + this + ".");
					}
				} else {
					// replace dense chunk set by a sparse one with fewer rows
					if (!destroyOnly && Chunks.shouldCompress(currentChunkSize, numFreedRowsChunk)) {

						this.compressChunk(chunkId);

						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.fine("Compressed chunk " + chunkId + " of " + this + " to sparse chunk set.");
						}
					}
					// Vector collection still runs on chunks that were just compressed, but only
					// when destroyOnly is false.
					if (!destroyOnly) {
						// Clean vectors
						collectVectors(chunkId, chunkSize);
					}
				}
			}
		}
		if (!destroyOnly) {
			// Clean last chunk
			collectVectors(numChunks, workSize % chunkSize);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Cleaned up: " + createChunkStateSummary(this.chunks, this.chunks.length));
		}
	}

	/**
	 * Collects the vectors of the used rows of a given chunk.
	 *
	 * @param chunkId The id of the chunk
	 * @param workSize The number of rows to scan in the chunk
	 */
	protected void collectVectors(final int chunkId, final int workSize) {

		// Nothing to scan when no field holds vectors or no rows are requested.
		if (getVectorFieldsList().size() == 0 || workSize == 0)
			return;
		ChunkSet[] chunks = this.chunks;

		if (chunkId >= chunks.length)
			// The chunk has not been allocated, ignore it.
			return;

		final ChunkSet chunkSet = chunks[chunkId];
		final IRowPredicate predicate = this.freeRowPredicate(chunkId);

		getVectorFieldsList().forEach(fieldIndex -> {
			for (int row = 0; row < workSize; ++row) {
				if (!predicate.test(row)) {
					// Only rows that are not free are read. Vector fields are expected to hold
					// IReleasableVector values, and the cast fails otherwise.
					final IReleasableVector v = (IReleasableVector) chunkSet.read(row, fieldIndex);
					if (v != null) {
						v.collect();
					}
				}
			}
			// Returning true tells the Trove forEach to continue with the next field.
			return true;
		});
	}

	/**
	 * Return the block -> usage histogram
	 * @return The vector usage histogram
	 */
	public int[] getVectorsUsageHistogram() {
		// Ten buckets, one per garbage-percentage range.
		final int[] hist = new int[10];
		ChunkSet[] chunks = this.chunks;
		// A block can be shared by several vectors, so it is counted once across all chunks and
		// columns.
		final Set<IBlock> blocks = new HashSet<>();
		for (int chunkId = 0; chunkId < chunks.length; ++chunkId) {
			final ChunkSet c = chunks[chunkId];
			if (!c.isDead()) {
				final IRowPredicate predicate = this.freeRowPredicate(chunkId);

				getVectorFieldsList().forEach(new TIntProcedure() {
					@Override
					public boolean execute(int column) {
						for (int row = 0; row < c.getPhysicalChunkSize(); ++row) {
							if (!predicate.test(row)) {
								final IReleasableVector v = (IReleasableVector) c.read(row, column);
								if (v instanceof IBlockVector) {
									final IBlock b = ((IBlockVector) v).getBlock();
									if (!blocks.contains(b)) {
										blocks.add(b);
										final double percentG = b.getPercentGarbage();
										// Bound value in [0, 9]
										++hist[Math.min(9, (int) (percentG / 10))];
									}
								}
							}
						}
						return true;
					}
				});
			}
		}

		return hist;
	}

	/**
	 * Returns the list of vector fields.
	 *
	 * @return The list of vector fields.
	 */
	protected abstract TIntList getVectorFieldsList();

	/**
	 * Replaces a dense chunk set by a sparse one feeded with the used rows of a dense chunk set.
	 *
	 * @param chunkId the id of the chunk to update
	 */
	protected void compressChunk(int chunkId) {
		final ChunkSet oldChunkSet = chunks[chunkId];
		final int numValidRows = oldChunkSet.getPhysicalChunkSize() - oldChunkSet.getFreeRows();
		// The sparse chunk is sized to the next power of two, for example 600 used rows gives 1024
		// slots, 424 of them free.
		final int newSparseChunkSize = nextPowerOfTwo(numValidRows);

		// create columns of sparse chunk set
		final IChunk<?>[] underlyingChunks = this.createChunks(newSparseChunkSize);

		// create row mapping
		IRowMapping.IWritableRowMapping mapping = createRowMapping(numValidRows);
		// Pairs of source row and destination row, stored flat, so two ints per used row.
		final int[] arrayMapping = new int[2 * numValidRows];
		mapRows(mapping, arrayMapping, this.freeRowPredicate(chunkId));

		// transfer data from dense to sparse chunk set
		oldChunkSet.transfer(underlyingChunks, arrayMapping);

		// create new chunk set
		final ChunkSet sparseChunkSet = oldChunkSet.toSparseChunkSet(underlyingChunks,
				mapping,
				newSparseChunkSize,
				newSparseChunkSize - numValidRows);

		// set chunk at position chunkId in all columns
		setChunk(chunkId, sparseChunkSet, false);
	}


	/**
	 * Used for debugging in the compress() method.
	 * @param chunkId The id of the chunk.
	 * @return The number of free rows.
	 */
	protected int actualNumberOfFreeRows(final int chunkId) {
		final IRowPredicate freeRowPredicate = this.freeRowPredicate(chunkId);
		int freeRows = 0;
		for (int i = 0; i < getChunkSize(); i++) {
			if (freeRowPredicate.test(i)) {
				freeRows++;
			}
		}
		return freeRows;
	}

	/**
	 * Destroy a chunk in all columns.
	 *
	 * @param chunkId the id of the chunk to destroy
	 */
	protected void destroyChunk(int chunkId) {
		setChunk(chunkId, TombStoneChunkSet.INSTANCE, true);
	}

	/**
	 * Create an array of <code>chunkSize</code> uninitialized columns.
	 *
	 * @param chunkSize the size of the columns
	 * @return the list of uninitialized columns of size <code>chunkSize</code>
	 */
	protected abstract IChunk<?>[] createChunks(int chunkSize);

	/**
	 * Creates a predicate used to test whether a row is free or not.
	 *
	 * @param chunkId The id of the chunk.
	 * @return the predicate to test free rows
	 */
	protected abstract IRowPredicate freeRowPredicate(int chunkId);

	public IRowMapping.IWritableRowMapping createRowMapping(int numValidRows) {
		// Small mappings use a hash map. From 512 used rows on, a column mapping sized to the full
		// chunk is used instead.
		if (numValidRows < 512) {
			return new HashMapRowMapping(numValidRows);
		} else {
			return new ColumnIntegerRowMapping(this.getChunkSize());
		}
	}

	protected void mapRows(IRowMapping.IWritableRowMapping rowMapping, int[] arrayMapping, IRowPredicate freeRowPredicate) {

		int row = 0;
		for (int i = 0; i < getChunkSize(); i++) {
			if (!freeRowPredicate.test(i)) {
				// Used rows are packed densely in their original order, for example used rows 3
				// and 7 map to 0 and 1.
				rowMapping.map(i, row);
				arrayMapping[2 * row] = i;
				arrayMapping[2 * row + 1] = row;

				row++;
			}
		}
	}

	protected static String createChunkStateSummary(ChunkSet[] chunks, int numChunks) {
		int countDead = 0;
		int countSC = 0;
		for (int i = 0; i < numChunks; i++) {
			final ChunkSet cs = chunks[i];
			// A tombstone must be tested with isDead first, because isSparseChunkSet throws on it.
			if (cs.isDead()) {
				countDead++;
			} else if (cs.isSparseChunkSet()) {
				countSC++;
			}
		}
		return "[Num chunks: " + numChunks +
				", sparse chunks: " + countSC +
				", detroyed chunks: " + countDead + "]";
	}

	protected static int nextPowerOfTwo(int value) {
		// getOrder is expected to round up, for example 600 gives 1024. Zero rows would fail the
		// assertion, and compress only compresses chunks that still hold used rows.
		assert value > 0 : String.valueOf(value);
		return 1 << UnsafeUtil.getOrder(value);
	}

	public int[] getNumFreedRows() {
		ChunkSet[] chunks = this.chunks;
		final int[] freeRows = new int[chunks.length];
		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			if (!chunk.isDead()) {
				// Dead chunks report 0 because the tombstone throws on getFreeRows.
				freeRows[chunkId] = chunk.getFreeRows();
			}
		}
		return freeRows;
	}

	public ChunkSetStatistics computeStatistics(int workSize) {
		return ChunkSetStatistics.computeStatistics(chunks, workSize, 1 << chunkOrder);
	}


    /**
     * A single shared placeholder for destroyed chunks. Every data access throws
     * DiscardedEpochException, and callers must test isDead before touching it.
     */
    static protected class TombStoneChunkSet extends ChunkSet {

        final static protected TombStoneChunkSet INSTANCE = new TombStoneChunkSet();

        @Override
        public boolean isDead() {
            return true;
        }

        @Override
        public int getColumnIndex(final String columnName) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public SparseChunkSet toSparseChunkSet(
                final IChunk<?>[] underlyingChunks,
                final IRowMapping mapping,
                final int newChunkSize, final int numFreeRows) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public IChunk<?>[] getChunks() {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public IChunk<?> getColumn(int columnIndex) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

		@Override
		public List<String> getColumnNames() {
			throw new DiscardedEpochException("This epoch has been garbage collected");
		}

		@Override
        public Runnable destroy() {
            // Destroying a tombstone again throws, so a chunk that is already dead must not be
            // passed to setChunk, and shrinking skips it.
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public int[] readDictionarizedFields(
                int row, int[] selectedFields) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void transfer(
                int[] fromColumns,
                IWritableTable destination,
                int[] toColumns,
                int[] rowsMapping,
                int numRows) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void freeRow(final int row) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public int getFreeRows() {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public int getPhysicalChunkSize() {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public IRecordSet.IRecordSetReader createReader(IRecordFormat recordFormat) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void transfer(IChunk<?>[] toChunks, int[] rowsMapping) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public boolean isNull(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public Object read(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public boolean readBoolean(final int row, final int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public int readInt(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public long readLong(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public double readDouble(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public float readFloat(int row, int column) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void write(int row, int column, Object value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void writeInt(int row, int column, int value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void writeDouble(int row, int column, double value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void writeBoolean(int row, int column, boolean value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void writeLong(int row, int column, long value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void writeFloat(int row, int column, float value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

		@Override
        public void writeExternal(ObjectOutput out) throws IOException {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

		@Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public boolean isSparseChunkSet() {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public IChunk<?>[] getColumns() {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			// A tombstone holds no data, so it reports a zero footprint.
			return new MemoryStatisticBuilder()
					.withMemoryFootPrint(0L, 0L)
					.withCreatorClass(getClass())
					.build();
		}
    }

	protected interface IRowPredicate {
		boolean test(int row);
	}

    /** {@inheritDoc} */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder b = new MemoryStatisticBuilder();

		for(int i = 0; i < chunks.length; ++i) {
			if(chunks[i] != null) {
				b.withChild(chunks[i].getMemoryStatistic());
			}
		}

		return b
			.withCreatorClass(this.getClass())
			.build();
	}

}
