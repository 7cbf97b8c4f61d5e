package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Shared state and record block creation for partition content readers.
 */
public abstract class APartitionTransactionContentReader implements IPartitionTransactionContentReader {

	/** ID of the partition for which these changes are created */
	protected final int partitionId;

	/** ID of the selection that created this partition transaction content */
	protected final int selectionId;

	/** Format of the records inserted in this partition transaction */
	protected final IRecordFormat format;

	/**
	 * Partition pool to use for updating the selection listeners for this partition transaction content.
	 */
	protected final IMixedWorkloadPool partitionPool;

	/**
	 * Constructor.
	 * 
	 * @param partitionId id of the partition this is linked to
	 * @param format record format of added items in this transaction content
	 * @param selectionId selection id this transaction content has been triggered by.
	 * @param partitionPool mixed workload pool to use for updating the associated selection listeners
	 */
	public APartitionTransactionContentReader(int partitionId, int selectionId, IRecordFormat format, IMixedWorkloadPool partitionPool) {
		super();
		this.partitionId = partitionId;
		this.selectionId = selectionId;
		this.format = format;
		this.partitionPool = partitionPool;
	}

	/**
	 * Returns the default size to use for read blocks.
	 * 
	 * @return the default size to use for read blocks
	 */
	protected abstract int getDefaultBlockSize();

	@Override
	public IWritableRecordBlock<IRecordReader> createRecordBlock() {
		// Size comes from the subclass, for example 1024 for dropped partitions.
		return createRecordBlock(getDefaultBlockSize());
	}

	@Override
	@SuppressWarnings("unchecked")
	public IWritableRecordBlock<IRecordReader> createRecordBlock(int size) {
		// Every block is a chunk set block in this reader's record format, so blocks are writable
		// until marked immutable.
		return new ChunkSetRecordBlock(format, size);

	}
}
