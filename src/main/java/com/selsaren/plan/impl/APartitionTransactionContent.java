package com.selsaren.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.trove.impl.QIntArrayList;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.TIntList;

import java.util.Collection;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Logger;

/**
 * Partial implementation of {@link IPartitionTransactionContent}.
 * 
 * 
 */
public abstract class APartitionTransactionContent implements IPartitionTransactionContent {

	protected static final Logger logger = MessagesDatastore.getLogger(APartitionTransactionContent.class);

	/** ID of the partition for which these changes are created */
	protected final int partitionId;

	/** ID of the selection that created this partition transaction content */
	protected final int selectionId;

	/** Format of the records inserted in this partiton transaction */
	protected final IRecordFormat format;

	/**
	 * Mixed workload pool to use for updating the selection listeners for this partition transaction content.
	 */
	protected final IMixedWorkloadPool partitionPool;

	/**
	 * Constructor.
	 * 
	 * @param partitionId id of the partition this is linked to
	 * @param format record format of added items in this transaction content
	 * @param selectionId selection id this transaction content has been triggered by.
	 * @param partitionPool partition pool
	 */
	public APartitionTransactionContent(int partitionId, int selectionId, IRecordFormat format, IMixedWorkloadPool partitionPool) {
		super();

		this.partitionId = partitionId;
		this.selectionId = selectionId;
		this.format = format;
		this.partitionPool = partitionPool;
	}

	/** {@inheritDoc} */
	@Override
	public TIntList getAvailablePartitionIds() {
		// A single-partition content exposes only its own id.
		final QIntArrayList res = new QIntArrayList();
		res.add(this.partitionId);
		return res;
	}

	/** {@inheritDoc} */
	@Override
	public IPartitionTransactionContent getPartitionContent(int partitionId) {
		// Any other id returns null, matching the contract that only available ids give a content.
		if (partitionId != this.partitionId) {
			return null;
		} else {
			return this;
		}
	}

	@Override
	public IMixedWorkloadPool getPartitionPool() {
		return this.partitionPool;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	/** {@inheritDoc} */
	@Override
	public int getSelectionId() {
		return selectionId;
	}

	/**
	 * Returns a new task to execute in order to publish the changes contained by this partition transaction content to the given selection listeners.
	 * 
	 * @param listeners list of {@link ICompositeSelectionListener}s to update
	 * @return the new task
	 */
	protected abstract CancellableRecursiveTask<Void> createPublishTask(Collection<ICompositeSelectionListener> listeners);

	/** {@inheritDoc} */
	@Override
	public void publishToListeners(Collection<ICompositeSelectionListener> listeners) {
		CancellableRecursiveTask<Void> publishTask = createPublishTask(listeners);
		// Publication has to run in the transaction pool of this partition's mixed workload pool.
		ForkJoinPool targetPool = getPartitionPool().getTransactionPool();
		ForkJoinPool currentPool = ForkJoinTask.getPool();
		// Comparing pools tells whether the caller already runs in a worker of the target pool.
		if (currentPool == targetPool) {
			// ok: we are already running inside the right pool
			publishTask.invoke();
		} else {
			// not OK: we are not running inside the right pool: warn and re-submit into the right one.
			logger.warning(MessageUtil.formMessage("datastore", "WARN_PARTITION_CONTENT_WRONG_POOL", new Object[] { this, listeners }));
			// Blocks the caller until the task has run in the target pool, so publication stays
			// synchronous either way.
			targetPool.invoke(publishTask);
		}
	}

	/**
	 * Tries to re-use the given <code>recordsBuffer</code> (by clearing it) or create a new one if the <code>recordsBuffer</code> is immutable.
	 * 
	 * @param reader the reader that will read in the buffer
	 * @param recordsBuffer the buffer (maybe) to reuse
	 * @return a buffer ready to be filled up
	 */
	@SuppressWarnings("unchecked")
	protected IWritableRecordBlock<IRecordReader> reuseOrCreateRecordBuffer(IPartitionTransactionContentReader reader, IWritableRecordBlock<IRecordReader> recordsBuffer) {
		// XXX Maybe we could implement an efficient clear() method for immutable record blocks.
		if (!recordsBuffer.isImmutable()) {
			// Clearing is needed because transfer never empties the buffer, so old records would
			// be sent again.
			recordsBuffer.clear();
		} else {
			// An immutable buffer cannot be cleared, so a fresh block of default size replaces it.
			recordsBuffer = reader.createRecordBlock();
		}
		return recordsBuffer;
	}

}
