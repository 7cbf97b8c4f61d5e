package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.ref.IIncomingReferenceHolder;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.impl.IncomingReferenceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinTask;

/**
 * Base of a store partition, shared by its {@link MultiVersionStorePartition}, its versions and its
 * transactions: the store, the content (records and indexes), the pool running the partition's work and
 * the concrete references from and to the partition.
 */
public class StorePartitionBase {

	/** Store owning the partition */
	protected final MultiVersionStore store;

	/** Identifier of the partition within its store */
	protected final int partitionId;

	/** All the record fields indexed in the store */
	protected final int[] indexedFields;

	/** Pool running the work of the partition */
	protected final IMixedWorkloadPool mixedWorkloadPool;

	/** Content of the partition, null until it is allocated */
	protected volatile StorePartitionContent content;

	/** Concrete references from this partition to the partitions of the target stores */
	protected final List<IMultiVersionConcreteReference> references;

	/** Concrete references from other partitions to this partition */
	protected final IIncomingReferenceHolder incomingReferences;

	/** The multi-version partition built over this base */
	protected MultiVersionStorePartition mvStorePartition;

	/**
	 * Constructor
	 *
	 * @param store the store owning the partition
	 * @param partitionId the identifier of the partition
	 */
	public StorePartitionBase(MultiVersionStore store, int partitionId) {
		this.store = store;
		this.partitionId = partitionId;
		this.indexedFields = store.getBase().getIndexedFields();
		// The pool is cached by partition in the factory, so a dropped partition can restore it
		this.mixedWorkloadPool = store.getBase().getPoolFactory().create(partitionId, 0L);
		// A copy-on-write list lets drop() and rollbackDropOperation() iterate without locking
		// while references are added.
		this.references = new CopyOnWriteArrayList<>();
		this.incomingReferences = new IncomingReferenceHolder();
	}

	/**
	 * Sets the multi-version partition built over this base.
	 *
	 * @param mvStorePartition the multi-version partition
	 */
	protected void setMultiVersion(MultiVersionStorePartition mvStorePartition) {
		this.mvStorePartition = mvStorePartition;
	}

	/**
	 * Allocates the content of the partition and its concrete references.
	 *
	 * @return the epoch of the allocated content
	 */
	protected IEpoch allocatePartitionContent() {
		// setMultiVersion() must have been called before; otherwise mvStorePartition is null here.
		return mvStorePartition.allocatePartitionContent();
	}

	/**
	 * Runs the task on the query pool of the partition.
	 *
	 * @param task the task to run
	 */
	public void submitTask(ForkJoinTask<?> task) {
		// Partition tasks run on the query pool of the partition's pool.
		mixedWorkloadPool.getQueryPool().execute(task);
	}

	/**
	 * Restores the targets of the concrete references that a drop of their target partition has changed.
	 */
	protected void rollbackDropOperation() {
		// Undoes on every concrete reference the change made when their target partition was
		// dropped.
		for (IMultiVersionConcreteReference reference : references) {
			reference.rollbackDropOperation();
		}
	}

	/**
	 * Drops the content and the concrete references of the partition: their versions can no longer be
	 * used. The memory is freed by {@link MultiVersionStorePartition#destroy()}.
	 */
	protected void drop() {
		// The volatile field is read once, so the null check and the use see the same content.
		// Content that was never allocated is skipped, but the references are still dropped.
		final StorePartitionContent content = this.content;
		if (content != null) {
			content.drop();
		}
		for (IMultiVersionConcreteReference reference : references) {
			reference.drop();
		}
	}

	/**
	 * @return the statistics of the chunks holding the records of the partition
	 */
	public ChunkSetStatistics computeStatistics() {
		// Read once, as in drop(). Without content, the statistics cover no chunk set and use a
		// chunk size of 1.
		final StorePartitionContent content = this.content;
		if (content != null && content.records instanceof MultiVersionColumnarRecordSet) {
			return ((MultiVersionColumnarRecordSet) content.records).computeStatistics();
		}
		// Records stored line by line hold no chunk set
		return ChunkSetStatistics.computeStatistics(new ChunkSet[0], 0, content == null ? 1 : content.records.getChunkSize());
	}

	/**
	 * @return the histogram of the usage of the vectors holding the records of the partition
	 */
	public int[] getVectorsUsageHistogram() {
		// Read once, as in drop().
		final StorePartitionContent content = this.content;
		if (content != null && content.records instanceof MultiVersionColumnarRecordSet) {
			return ((MultiVersionColumnarRecordSet) content.records).getVectorsUsageHistogram();
		}
		// Records stored line by line use no vector
		return new int[ChunkSetStatistics.NUM_HISTOGRAM_BUCKETS];
	}

	@Override
	public String toString() {
		return "StorePartitionBase [store=" + store.getMetadata().getName() + ", partitionId=" + partitionId + "]";
	}

}
