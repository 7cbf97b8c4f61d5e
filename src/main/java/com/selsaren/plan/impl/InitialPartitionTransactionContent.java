package com.selsaren.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.plan.IRecordStream;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.selection.ICompositeSelectionListener;

import java.util.Collection;
import java.util.Iterator;

/**
 * An {@link IPartitionTransactionContent} implementation used for initial queries, where all the content of
 * an existing partition is read and transfered to the {@link IPartitionTransactionContentReader}.
 */
public class InitialPartitionTransactionContent extends APartitionTransactionContent {

	/** The store partition on which the records are read */
	protected final IStorePartitionView partition;

	/** The query used to filter out the relevant records */
	protected final ICompiledQuery conditionQuery;

	/** The {@link RecordFlattener} used to browse and read the store partition content */
	protected final RecordFlattener flattener;

	/**
	 * Constructor
	 *
	 * @param partitionId the ID of the considered partition
	 * @param selectionId the ID of the selection
	 * @param partition the partition on which the records are read
	 * @param conditionQuery the query used to filter out the relevant records. Can be null.
	 * @param flatteningInstructions the instructions used by the {@link RecordFlattener}
	 * @param format the {@link IRecordFormat} for the selection (that might differ from the one of the store partition)
	 * @param partitionPool the pool for parallel requests on the partition
	 */
	public InitialPartitionTransactionContent(
			int partitionId,
			int selectionId,
			IStorePartitionView partition,
			ICompiledQuery conditionQuery,
			int[] flatteningInstructions,
			IRecordFormat format,
			IMixedWorkloadPool partitionPool) {
		super(partitionId, selectionId, format, partitionPool);
		this.partition = partition;
		this.conditionQuery = conditionQuery;
		// The flattener is built once and shared by every reader this content creates.
		flattener = new RecordFlattener(partition, flatteningInstructions, format);
	}

	@Override
	public IPartitionTransactionContentReader createReader() {
		// Select the relevant rows
		ICursor rowsCursor;
		if (conditionQuery != null) {
			// With no condition every row of the partition is selected; with a condition only the
			// rows the query returns are selected.
			rowsCursor = conditionQuery.run(this.partition);
		} else {
			rowsCursor = new FullPartitionCursor(this.partition.getRecords());
		}

		// Every call creates a new cursor and reader, so each publication reads the partition from
		// the start.
		return new InitialPartitionTransactionContentReader(
				flattener,
				this.partition.getRecords(),
				rowsCursor,
				this.format,
				selectionId,
				partitionId,
				partitionPool);
	}

	@Override
	protected CancellableRecursiveTask<Void> createPublishTask(Collection<ICompositeSelectionListener> listeners) {
		return new CancellableRecursiveTask<Void>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Void compute() {
				final IPartitionTransactionContentReader reader = createReader();
				IWritableRecordBlock<IRecordReader> recordsBuffer;

				// We only handle the case of added rows for initial transactions
				IRecordStream addedRecordsStream = reader.getAddedRecordsStream();
				if (addedRecordsStream != null) {
					recordsBuffer = reader.createRecordBlock();
					// The loop stops on the first transfer that returns 0 rows, which happens once
					// the cursor is exhausted.
					while (addedRecordsStream.transfer(recordsBuffer) > 0) {
						// notify the listeners
						for (ICompositeSelectionListener listener : listeners) {
							listener.recordsAdded(getSelectionId(), getPartitionId(), recordsBuffer);
						}

						// Get a record buffer for the next transfer
						recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
					}
				}
				return null;
			}
		};
	}

	/**
	 * Implementation of {@link ICursor} returning all the rows of a partition (if there is no
	 * condition to find them).
	 */
	protected static class FullPartitionCursor extends RecordSetRowsIterator implements ICursor {

		/** The current row, -1 before the first call to {@link #next()} */
		protected int currentRow = -1;

		/**
		 * Constructor
		 *
		 * @param records the records of the store partition
		 */
		public FullPartitionCursor(IRecordSetView records) {
			super(records);
		}

		@Override
		protected int computeNumRows(IRecordSetView records) {
			// Every row index from the record set's size counts, with no filtering.
			return this.records.size();
		}

		@Override
		public boolean hasNext() {
			return hasNextRow();
		}

		@Override
		public boolean next() {
			// When no row is left, currentRow keeps its last value.
			if (hasNextRow()) {
				this.currentRow = nextRow();
				return true;
			}
			return false;
		}

		@Override
		public int getCurrentRow() {
			return this.currentRow;
		}

		@Override
		public IRecordFormat getRecordFormat() {
			// This cursor supplies row indices only; all record-level access throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecordReader getRecord() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName(int fieldIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int rowsBufferSize) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<IRecordReader> iterator() {
			throw new UnsupportedOperationException();
		}
	}

}
