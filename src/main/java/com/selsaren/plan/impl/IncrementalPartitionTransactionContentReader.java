package com.selsaren.plan.impl;

import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.trove.impl.QIntArrayList;
import com.selsaren.trove.impl.QIntLinkedList;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Default {@link IPartitionTransactionContentReader} implementation for incremental queries and publication:
 * this implementation uses the transaction {@link IStorePartitionUpdate}
 * to determine which records are affected by the transaction and transferred to the reader.
 */
public class IncrementalPartitionTransactionContentReader extends APartitionTransactionContentReader {

	/**
	 * Block size this reader reports as its default; the initial reader uses 4096 instead.
	 */
	public static final int BLOCK_SIZE = 1024;
	
	protected final IStorePartitionUpdate partitionUpdate;
	/**
	 * Left holds the dropped partition's int arrays, handed as is to the dropped records stream;
	 * right is the partition whose latest version is scanned for the dropped rows.
	 */
	protected final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition;

	protected final TIntCollection addedRows;
	protected final TIntCollection deletedRows;
	protected final TIntCollection updatedNewRows;
	protected final TIntCollection updatedOldRows;
	protected final TIntList droppedRows;

	protected final IRecordStream addedRecordsStream;
	protected final IRecordStream deletedRecordsStream;
	protected final IPair<IRecordStream, IRecordStream> updatedRecordsStream;
	protected final IDroppedRecordStream droppedPartitionContentStream;

	/**
	 * Constructor
	 * 
	 * @param partitionUpdate Explicit update object
	 * @param droppedPartition Dropped partition content, can be null
	 */
	public IncrementalPartitionTransactionContentReader(
			RecordFlattener addedRecordsFlattener,
			RecordFlattener removedRecordsFlattener,
			RecordFlattener droppedRecordsFlattener,
			int partitionId,
			int selectionId,
			IRecordFormat format,
			IMixedWorkloadPool partitionPool,
			IStorePartitionUpdate partitionUpdate,
			IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {
		// The partition update and the dropped partition may each be null; every row collection
		// below is still set to a non-null value so the stream setup can call isEmpty on it.
		super(partitionId, selectionId, format, partitionPool);

		// Save reference
		this.partitionUpdate = partitionUpdate;
		this.droppedPartition = droppedPartition;

		// First we inspect the dropped partition to get the rows it contains
		if (this.droppedPartition != null)
			this.droppedRows = this.scanDroppedPartition(this.droppedPartition);
		else
			this.droppedRows = new QIntArrayList();

		// Transfer partition update to list or detect update that would yield an empty addedRows or deletedRows set
		if (this.partitionUpdate != null) {

			// If we run a merge, we can re-use some updates
			if (this.partitionUpdate instanceof MergingStorePartitionUpdate) {
				// A merging update already holds its added and removed rows, so they are reused
				// directly rather than copied.
				final MergingStorePartitionUpdate _update = (MergingStorePartitionUpdate) this.partitionUpdate;
				this.addedRows = _update.getAdded();
				this.deletedRows = _update.getRemoved();
				// Updated rows are exposed as update keys followed by the updated-by-target rows,
				// and old rows as update values followed by the same rows. Both wrappers only
				// support iteration, size and isEmpty, so the streams must only read them that
				// way.
				this.updatedNewRows = new TwoCollectionsWrapper(_update.getUpdate().keySet(), _update.getUpdatedByTarget());
				this.updatedOldRows = new TwoCollectionsWrapper(_update.getUpdate().valueCollection(), _update.getUpdatedByTarget());
			}

			// Otherwise we have to compute them
			else {

				// Fresh lists filled in by scanPartitionUpdate; updatedNewRows and updatedOldRows
				// receive one entry per update, so they stay the same length and paired by
				// position.
				this.addedRows = new QIntArrayList();
				this.deletedRows = new QIntArrayList();
				this.updatedNewRows = new QIntArrayList();
				this.updatedOldRows = new QIntArrayList();

				// Flatten to lists
				this.scanPartitionUpdate(this.partitionUpdate, this.addedRows, this.deletedRows, this.updatedNewRows, this.updatedOldRows);
			}

		}
		//	No partition update: nothing to add, delete or update
		else {
			// Empty lists, so all four streams built below end up null.
			this.addedRows = new QIntArrayList();
			this.deletedRows = new QIntArrayList();
			this.updatedNewRows = new QIntArrayList();
			this.updatedOldRows = new QIntArrayList();
		}

		// Create associated record streams
		this.droppedPartitionContentStream = droppedRows.isEmpty() ? null : new IncrementalDroppedRecordsStream(droppedRecordsFlattener, droppedRows, this.droppedPartition.getLeft());
		this.addedRecordsStream = this.addedRows.isEmpty() ? null : new IncrementalRecordsStream(addedRecordsFlattener, this.addedRows);
		this.deletedRecordsStream = this.deletedRows.isEmpty() ? null : new IncrementalRecordsStream(removedRecordsFlattener, this.deletedRows);
		final IncrementalRecordsStream updatedNewRecordsStream = this.updatedNewRows.isEmpty() ? null : new IncrementalRecordsStream(addedRecordsFlattener, this.updatedNewRows);
		final IncrementalRecordsStream updatedOldRecordsStream = this.updatedOldRows.isEmpty() ? null : new IncrementalRecordsStream(removedRecordsFlattener, this.updatedOldRows);

		// The pair is null only when both sides are empty; otherwise either side of the pair may
		// still be null.
		if (updatedNewRecordsStream == null && updatedOldRecordsStream == null)
			this.updatedRecordsStream = null;
		else
			this.updatedRecordsStream = new Pair<IRecordStream, IRecordStream>(updatedNewRecordsStream, updatedOldRecordsStream);
	}

	@Override
	protected int getDefaultBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Transfer dropped rows from version into a list
	 * 
	 * @param droppedPartition dropped partition to read
	 * @return TIntList containing dropped rows 
	 */
	protected TIntList scanDroppedPartition(IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {

		// Collect rows
		return _scanDroppedPartition(droppedPartition);
	}

	/**
	 * Transfer dropped rows from version into a list
	 * 
	 * @param droppedPartition dropped partition to read
	 * @return TIntList containing dropped rows 
	 */
	protected static TIntList _scanDroppedPartition(IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {

		// Only the most recent version of the dropped partition is scanned.
		final IMultiVersionStorePartition partition = droppedPartition.getRight();
		
		// Apply dropped partition.
		final ISquashableRecordSetVersion droppedViewRecords = partition.getMostRecentVersion().getRecords();

		// Integer.MIN_VALUE is passed as the list's no-entry value, so it cannot be told apart
		// from a real row.
		final TIntList result = new QIntLinkedList(Integer.MIN_VALUE);

		droppedViewRecords.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader record) {
				result.add(row);
				// Returning true keeps the scan going, so every record of the version is
				// collected.
				return true;
			}

			@Override
			public void complete() {
			}
		});

		return result;
	}

	/**
	 * Transfer added/deleted or updated rows from partition update into lists
	 * 
	 * @param partitionUpdate update to read
	 * @param addedRows added rows
	 * @param deletedRows destination for deleted rows
	 * @param updatedNewRows destination for new updated rows
	 * @param updatedOldRows destination for old updated rows
	 */
	protected void scanPartitionUpdate(
			IStorePartitionUpdate partitionUpdate,
			TIntCollection addedRows,
			TIntCollection deletedRows,
			TIntCollection updatedNewRows,
			TIntCollection updatedOldRows) {

		// Each update calls back once with its old and new row; the two are appended to parallel
		// lists so that index i in both refers to the same update.
		partitionUpdate.execute(new IStorePartitionUpdate.IProcedure() {

			@Override
			public void recordAdded(int row) {
				addedRows.add(row);
			}

			@Override
			public void recordDeleted(int row) {
				deletedRows.add(row);
			}

			@Override
			public void recordUpdated(int pastRow, int currentRow) {
				updatedNewRows.add(currentRow);
				updatedOldRows.add(pastRow);
			}

			@Override
			public void complete() {
			}
		});
	}

	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return this.deletedRecordsStream;
	}

	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return this.updatedRecordsStream;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return this.droppedPartitionContentStream;
	}

	/**
	 * Read-only {@link TIntCollection} over 2 collections, iterated one after the other
	 */
	protected static class TwoCollectionsWrapper extends IteratorReadOnlyCollection {

		protected final TIntCollection firstCollection;
		protected final TIntCollection secondCollection;

		/**
		 * Constructor
		 * 
		 * @param firstCollection collection iterated first
		 * @param secondCollection collection iterated second
		 */
		public TwoCollectionsWrapper(TIntCollection firstCollection, TIntCollection secondCollection) {
			this.firstCollection = firstCollection;
			this.secondCollection = secondCollection;
		}

		@Override
		public TIntIterator iterator() {
			// Fresh iterators on every call, so each iteration starts over from the first
			// collection.
			return new TwoIteratorsWrapper(firstCollection.iterator(), secondCollection.iterator());
		}

		@Override
		public int size() {
			// Sum of both sizes; a row present in both collections is counted twice, matching what
			// iteration returns.
			return this.firstCollection.size() + this.secondCollection.size();
		}

		@Override
		public boolean isEmpty() {
			return this.firstCollection.isEmpty() && this.secondCollection.isEmpty();
		}
	}

	/**
	 * Wrapper over 2 {@link TIntIterator}
	 */
	protected static class TwoIteratorsWrapper implements TIntIterator {

		protected final TIntIterator first;
		protected final TIntIterator second;

		/**
		 * @param first iterator read first
		 * @param second iterator read once the first one is exhausted
		 */
		public TwoIteratorsWrapper(TIntIterator first, TIntIterator second) {
			super();
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean hasNext() {
			return first.hasNext() || second.hasNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int next() {
			// The second iterator is read only once the first is exhausted, so order is the first
			// collection then the second; NoSuchElementException is thrown once both are empty.
			if (first.hasNext())
				return first.next();
			else if (second.hasNext())
				return second.next();
			else
				throw new NoSuchElementException();
		}

	}

	/**
	 * Mocks a {@link TIntCollection} that only supports iteration; all other operations are unsupported.
	 */
	protected static abstract class IteratorReadOnlyCollection implements TIntCollection {

		@Override
		public boolean add(int entry) {
			throwUnsupp();
			// Never reached, because throwUnsupp always throws; the return statement only
			// satisfies the compiler.
			return false;
		}

		@Override
		public void clear() {
			throwUnsupp();
		}

		@Override
		public boolean forEach(TIntProcedure procedure) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean contains(int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public int[] toArray() {
			throwUnsupp();
			return null;
		}

		@Override
		public int[] toArray(int[] dest) {
			throwUnsupp();
			return null;
		}

		@Override
		public boolean addAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(Collection<? extends Integer> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(int[] array) {
			throwUnsupp();
			return false;
		}

		/**
		 * Also unsupported, so a caller cannot learn this collection's no-entry value.
		 */
		@Override
		public int getNoEntryValue() {
			throwUnsupp();
			return -1;
		}

		@Override
		public boolean remove(int entry) {
			throwUnsupp();
			return false;
		}

		protected void throwUnsupp() {
			throw new UnsupportedOperationException();
		}
	}
}
