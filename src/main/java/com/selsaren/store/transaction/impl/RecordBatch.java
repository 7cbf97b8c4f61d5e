package com.selsaren.store.transaction.impl;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.record.impl.AppendOnlyRecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.transaction.IDrainedRecordBatch;
import com.selsaren.store.transaction.IRecordBatch;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/** Default implementation of a {@link IRecordBatch}. */
public class RecordBatch implements IRecordBatch {
	/** Size of blocks of records. */
	public static final int BLOCK_SIZE = 1024;

	/** The transaction manager linked to the batch. */
	protected final ITransactionManager transactionManager;
	/** Associative array of {@link Deque} of {@link IByteRecordBlock} indexed by the store id. */
	protected final Deque<IWritableByteRecordBlock>[] batches;
	/** Number of rows by store that have been added in pending batches. */
	protected final int[] batchesSize;
	/** Flag indicating if the batch has no pending rows. */
	protected volatile boolean empty;

	/** Constructor. */
	public RecordBatch(ITransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		this.empty = true;

		// The arrays are sized once from the store count, so store ids must lie in 0 to count
		// minus 1. Stores added later are not covered.
		int numStores = transactionManager.getMetadata().getStoreCount();
		this.batches = new Deque[numStores];
		this.batchesSize = new int[numStores];
		for (int storeId = 0; storeId < numStores; storeId++) {
			this.batches[storeId] = createStoreBatch();
		}
	}

	@Override
	public int size(final int storeId) {
		return this.batchesSize[storeId];
	}

	@Override
	public boolean isEmpty(int storeId) {
		return this.batches[storeId].isEmpty();
	}

	@Override
	public boolean isEmpty() {
		return this.empty;
	}

	protected Deque<IWritableByteRecordBlock> createStoreBatch() {
		return new LinkedList<>();
	}

	@Override
	public void addAll(int storeId, IWritableByteRecordBlock records) {
		Deque<IWritableByteRecordBlock> queue = this.batches[storeId];
		int numRecords = records.size();

		// If there is only a single row, then transfer its content into a dedicated record block.
		if (numRecords == 1) {
			// Single rows are grouped into shared blocks of BLOCK_SIZE (1024). This avoids queuing
			// one tiny block per row, for example 3000 single adds give 3 blocks, not 3000.
			IWritableByteRecordBlock currentBlock = queue.peekLast();
			if (currentBlock == null || currentBlock.getCapacity() == currentBlock.size()) {
				// Create a chunk block if there is no previous block or if the block is full.
				IStoreFormat storeFormat = transactionManager.getMetadata().getStoreMetadata(storeId).getStoreFormat();
				currentBlock = new AppendOnlyRecordBlock(BLOCK_SIZE, storeFormat.getRecordFormat());
				queue.addLast(currentBlock);
			}

			// Insert the single record.
			Records.transfer(records, 0, currentBlock, currentBlock.size());
		} else {
			// Appends the record block 'as is'.
			queue.addLast(records);
		}

		// The count covers rows, not blocks, so a single row adds 1 even when no new block was
		// made.
		this.batchesSize[storeId] += numRecords;

		// empty is volatile. Writing only on the change avoids a volatile write on every add.
		if (this.empty) {
			this.empty = false;
		}
	}

	@Override
	public IDrainedRecordBatch drain() {
		// Create a copy of the queue and return it along with the store ids.
		// Replace the drained queue array with empty queues.
		// List will be cast to Collection if required by elements of the structure.
		List<? extends IByteRecordBlock>[] records = new List[this.batches.length];
		TIntList storeIds = new TIntArrayList(records.length);
		for (int storeId = 0; storeId < records.length; storeId++) {
			Deque<IWritableByteRecordBlock> storeBatch = this.batches[storeId];
			if (!storeBatch.isEmpty()) {
				// The deque is copied and then replaced, not cleared, so the drained lists stay
				// valid while new adds go to fresh queues.
				records[storeId] = new ArrayList<>(storeBatch);
				storeIds.add(storeId);
				this.batches[storeId] = createStoreBatch();
				this.batchesSize[storeId] = 0;

			} else {
				// Stores with no rows get an empty list instead of null, so get(storeId) never
				// returns null for an id in range.
				records[storeId] = Collections.emptyList();
			}
		}

		// This is set after the loop without any lock, so an add running at the same time as a
		// drain can be lost from the empty flag.
		this.empty = true;
		return new DrainedRecordBatch(records, storeIds.toArray());
	}

	protected static class DrainedRecordBatch implements IDrainedRecordBatch {
		/** Drained array. Only element at value in {@link #storeIds} ones are not empty. */
		protected final List<? extends IByteRecordBlock>[] records;
		/** Ids of the stores having rows in their batch. */
		protected final int[] storeIds;

		public DrainedRecordBatch(List<? extends IByteRecordBlock>[] records, int[] storeIds) {
			this.records = records;
			this.storeIds = storeIds;
		}

		@Override
		public int[] getStoreIds() {
			return this.storeIds;
		}

		@Override
		public List<? extends IByteRecordBlock> get(int storeId) {
			return this.records[storeId];
		}

		@Override
		public boolean isEmpty() {
			return this.storeIds.length == 0;
		}
	}
}
