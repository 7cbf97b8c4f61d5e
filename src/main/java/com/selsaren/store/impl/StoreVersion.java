package com.selsaren.store.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersionDelegate;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.multiversion.squash.ISquashableStoreVersion;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferenceVersion;
import com.selsaren.store.ref.impl.ReferenceVersion;
import com.selsaren.util.impl.CompletionSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Default implementation of a {@link IStoreVersion snapshot store}.
 * </p>
 * <p>
 * It can be linked to a fixed number of distant references, which linked stores MUST have an epoch ID declared by
 * the version graph that is older than the representing store's.
 * </p>
 *
 *
 */
public class StoreVersion extends ABasedVersion<StoreVersion, StoreBase, StoreTransaction> implements ISquashableStoreVersion {

	/** The array of partition versions of this store. If there is no data in a partition, null is stored instead. */
	protected final ISquashableStorePartitionVersion[] storePartitionVersions;

	/** Collection of links to other stores contained in the same datastore. */
	protected final List<IReferenceVersion> references;

	/** The number of non-null partitions stored in {@link #storePartitionVersions}. */
	protected final int partitionCount;

	/** Virtual store metadata. */
	protected final IStoreMetadata metadata;

	/**
	 * Constructor for store versions, using given store partitions.
	 *
	 * @param epoch
	 * @param base
	 * @param storePartitionVersions the partitions
	 */
	public StoreVersion(IEpoch epoch, StoreBase base, ISquashableStorePartitionVersion[] storePartitionVersions) {
		super(epoch, base);
		this.storePartitionVersions = storePartitionVersions;
		// partitionCount counts only the non-null entries, while getMaxPartitionId uses the array
		// length, so the two can differ.
		this.partitionCount = computeNumPartitions(this.storePartitionVersions);
		this.metadata = base.getMetadata();
		this.references = new ArrayList<IReferenceVersion>();
	}

	/**
	 * Computes the number of non-null partitions in a partition array.
	 *
	 * @param partitions the partition array to count the non-null partitions of.
	 *
	 * @return the number of non-null partitions.
	 */
	protected int computeNumPartitions(IStorePartitionVersion[] partitions) {
		// The parameter is ignored and the count is taken from the field, so the field must be
		// assigned before this is called.
		int partitionCount = 0;
		for (int p = 0, maxP = this.storePartitionVersions.length; p < maxP; p++) {
			if (this.storePartitionVersions[p] != null) {
				partitionCount += 1;
			}
		}
		return partitionCount;
	}

	@Override
	public ISquashableStorePartitionVersion getPartition(int partitionId) {

		// if the partition is outside the known partitions, return null.
		if (partitionId >= this.storePartitionVersions.length) {
			return null;
		}

		// return the partition stored at the given partition ID (possible null).
		return this.storePartitionVersions[partitionId];
	}

	@Override
	public int getPartitionCount() {
		return this.partitionCount;
	}

	@Override
	public int getMaxPartitionId() {
		return this.storePartitionVersions.length - 1;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public void linkReferences(List<IMultiVersionReference> references) {

		// References may be linked only once for each version.
		assert this.references.isEmpty();

		// Each target must not be newer than this version; the target's most recent version is
		// captured at link time.
		long epoch = this.epoch.getId();

		// loop through the provided reference, and add them to find all concrete references of the current partition versions
		for (IMultiVersionReference ref : references) {

			// extract the currently most recent store version of the target store.
			IStoreVersion targetVersion = ref.getTarget().getMostRecentVersion();

			// if the target store version is newer than this store version throw an exception.
			if (epoch < targetVersion.getEpochId()) {
				throw new IllegalStateException("Reference epoch=" + epoch + ", target store epoch=" + targetVersion.getEpochId());
			}
			this.references.add(new ReferenceVersion(ref.getMetadata(), ref.getTargetIndexId(), this.epoch, this, targetVersion));
		}

		// notify each partition so that it links its concrete references
		for (IStorePartitionVersion partition : this.storePartitionVersions) {
			if (partition != null) {
				partition.linkConcreteReferences();
			}
		}
	}

	@Override
	public List<IReferenceVersion> getReferences() {
		return references;
	}

	@Override
	public long getMaxSize() {
		long length = 0L;
		for (int p = 0; p < this.storePartitionVersions.length; p++) {
			IStorePartitionVersion partition = this.storePartitionVersions[p];
			if (partition != null) {
				IRecordSetVersion records = partition.getRecords();
				if (records != null) {
					// Counts the size of each record set, which can be more than the number of
					// valid rows.
					length += partition.getRecords().size();
				}
			}
		}
		return length;
	}

	@Override
	public String toString() {
		return "StoreV[" + this.metadata.getName() + "]@" + getEpochId() + " " + hashCode();
	}

	@Override
	public void markAsDiscarded() {
		for (int p = 0; p < this.storePartitionVersions.length; p++) {
			ISquashableStorePartitionVersion partition = this.storePartitionVersions[p];
			if (partition != null) {
				partition.markAsDiscarded();
			}
		}
	}

	@Override
	public void squash(ISquashableStoreVersion versionBefore, Set<ISquashableStoreVersion> forcefullyDiscardedVersions) {

		// schedule asynchronous partition-level squashes.
		CompletionSync sync = new CompletionSync();
		for(int p = 0; p < this.storePartitionVersions.length; p++) {
			final ISquashableStorePartitionVersion partitionAfter = this.storePartitionVersions[p];
			final ISquashableStorePartitionVersion partitionBefore = versionBefore == null ? null : versionBefore.getPartition(p);

			if(partitionAfter == null && partitionBefore == null) {
				continue;
			}

			// this will be the next most recent version
			if (partitionAfter != null && (partitionBefore == null || partitionBefore.getBase() == partitionAfter.getBase())) {
				CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						partitionAfter.squash(partitionBefore, null);
					}

					@Override
					protected void afterCompute(Throwable t) {
						// Completes even when the computation threw, so a failed partition cannot
						// leave the sync waiting forever.
						this.tryComplete();
					}
				};

				// The pending count is raised before the task is submitted, so the sync cannot
				// finish before the task does.
				sync.addToPendingCount(1);

				partitionAfter.getMixedWorkloadPool().getTransactionPool().submit(task);
			}
			else {
				// Otherwise the base has changed or the partition is gone: every version after the
				// old partition is squashed, then the new partition, if any, is squashed on its
				// own.
				CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						partitionBefore.squashAllAfter();
						if (partitionAfter != null) {
							partitionAfter.squash(null, null);
						}
					}

					@Override
					protected void afterCompute(Throwable t) {
						this.tryComplete();
					}
				};

				sync.addToPendingCount(1);

				partitionBefore.getMixedWorkloadPool().getTransactionPool().submit(task);
			}
		}

		// wait for all partitions to be squashed.
		sync.invoke();
	}

	/**
	 * The version of a store that will be obtained by most users as we don't want the users to have
	 * hands on versions after their expected time.
	 * @see com.selsaren.store.impl.StorePartitionVersion.UserStorePartionVersion
	 *
	 */
	public static class UserStoreVersion extends AVersionDelegate<IStoreVersion> implements IStoreVersion{

		/** the schema version to which it's linked **/
		protected final IDatastoreSchemaVersion schemaVersion;

		/**
		 * Constructor
		 * @param store the {@link IStoreVersion} to transform
		 * @param schema the {@link IDatastoreSchemaVersion} to set in the partitions of the store
		 */
		public UserStoreVersion(IStoreVersion store, IDatastoreSchemaVersion schema) {
			super(store);
			assert  store != null && schema != null;
			this.schemaVersion = schema;
		}

		/**
		 * Returns the delegate, but usage is explicitly discouraged.
		 * For expert users only
		 * @return the {@link IStoreVersion} which this is a view of
		 */
		public IStoreVersion getUnderlying(){
			return this.delegate;
		}

		@Override
		public IStorePartitionVersion getPartition(int partitionId) {
			// Each call wraps the partition in a new user view tied to the schema version; a null
			// partition stays null.
			IStorePartitionVersion p = this.delegate.getPartition(partitionId);
			return p == null ? null : new StorePartitionVersion.UserStorePartionVersion(p,this.schemaVersion);
		}

		@Override
		public String toString() {
			return this.delegate.toString();
		}

		@Override
		public int hashCode() {
			return this.delegate.hashCode();
		}

		@Override
		public int getPartitionCount() {
			return this.delegate.getPartitionCount();
		}

		@Override
		public int getMaxPartitionId() {
			return this.delegate.getMaxPartitionId();
		}

		@Override
		public IStoreMetadata getMetadata() {
			return this.delegate.getMetadata();
		}

		@Override
		public void linkReferences(List<IMultiVersionReference> references) {
			this.delegate.linkReferences(references);
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hashCode pass through to the delegate, so a view compares as the
			// underlying version but is not equal to it the other way round.
			return this.delegate.equals(obj);
		}

		@Override
		public List<? extends IReferenceVersion> getReferences() {
			return this.delegate.getReferences();
		}

		@Override
		public long getMaxSize() {
			return this.delegate.getMaxSize() ;
		}

		@Override
		public Records.IDictionaryProvider getDictionaryProvider() {
			return this.delegate.getDictionaryProvider();
		}
	}

	@Override
	public Records.IDictionaryProvider getDictionaryProvider() {
		return this.base.getDictionaryProvider();
	}

}
