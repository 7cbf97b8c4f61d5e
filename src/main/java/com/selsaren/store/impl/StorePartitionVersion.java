/*
 * Captures, for one epoch, the most recent versions of a store partition's record set, key index,
 * primary indexes, secondary indexes and concrete references, and rejects any component whose
 * epoch id differs from the partition's. Discarding and both squash operations are forwarded to
 * the captured record set and index versions in order: records first, then primary indexes, then
 * secondary indexes by array position. References are touched only by linkConcreteReferences,
 * which asks each one to retrieve its versions. The nested user wrapper forwards everything to
 * another partition version except getRecords, which rewraps the record set with a schema version.
 */
package com.selsaren.store.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersionDelegate;
import com.selsaren.multiversion.squash.ISquashablePrimaryRecordIndexVersion;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.multiversion.squash.ISquashableSecondaryRecordIndexVersion;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IPrimaryRecordIndexVersion;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.ISecondaryRecordIndexVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Version of a store partition, holding the versions of its records, indexes and references.
 */
public class StorePartitionVersion extends ABasedVersion<StorePartitionVersion, StorePartitionBase, StorePartitionTransaction> implements ISquashableStorePartitionVersion {

	/**
	 * Null when the base partition has no content; accessors then return null and markAsDiscarded
	 * skips it.
	 */
	protected final ISquashableRecordSetVersion records;
	protected final List<IConcreteReferenceVersion> concreteReferences;
	protected final ISquashablePrimaryRecordIndexVersion[] primaryIndexes;
	protected final ISquashableSecondaryRecordIndexVersion[] secondaryIndexes;
	/**
	 * Null either when the partition has no content or when its content has no key index.
	 */
	protected final ISquashablePrimaryRecordIndexVersion keyIndex;

	/**
	 * Builds a store partition version from an
	 * uncommited (or detached) store partition.
	 * @param epoch
	 * @param base store partition; when it has no content, the version has no records and no indexes.
	 */
	public StorePartitionVersion(final IEpoch epoch, final StorePartitionBase base) {
		super(epoch, base);
		final StorePartitionContent content = base.content;
		final StoreBase store = base.store.getBase();
		// A partition without content gets null records and empty index arrays; index loops then
		// do nothing, and markAsDiscarded skips the null records.
		if(content != null) {
			// Each component version must belong to the same epoch as this partition version; for
			// example, a partition at epoch 7 whose records are still at epoch 6 throws
			// IllegalStateException here.
			final ISquashableRecordSetVersion records = content.getRecords().getMostRecentVersion();
			if(epoch.getId() != records.getEpochId()) {
				throw new IllegalStateException("Partition has " + epoch + ", but records have " +records.getEpochId());
			}
			this.records = records;
			keyIndex = content.keyIndex == null ? null : content.keyIndex.getMostRecentVersion();
			// The array length comes from the store's primary index factory count rather than from
			// the content's array, so the content must hold at least that many indexes or the loop
			// fails with an index error.
			final int numPrimaryIndexes  = store.primaryIndexesFactories.size();
			final ISquashablePrimaryRecordIndexVersion[] primaryIndexes = new ISquashablePrimaryRecordIndexVersion[numPrimaryIndexes];
			final IMultiVersionPrimaryRecordIndex[] mvPrimaryIndexes = content.getPrimaryIndexes();
			for(int i =0; i < numPrimaryIndexes; i++) {
				primaryIndexes[i] = mvPrimaryIndexes[i].getMostRecentVersion();
				if(epoch.getId() != primaryIndexes[i].getEpochId()) {
					throw new IllegalStateException("Partition epoch=" + epoch +", primary index epoch=" + primaryIndexes[i].getEpochId());
				}
			}
			this.primaryIndexes = primaryIndexes;
			// Same sizing and epoch rule as for primary indexes, driven by the store's secondary
			// index factory count.
			final int numSecondaryIndexes = store.secondaryIndexesFactories.size();
			final ISquashableSecondaryRecordIndexVersion[] secondaryIndexes = new ISquashableSecondaryRecordIndexVersion[numSecondaryIndexes];
			final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes = content.getSecondaryIndexes();
			for(int i = 0; i < numSecondaryIndexes; i++) {
				secondaryIndexes[i] = mvSecondaryIndexes[i].getMostRecentVersion();
				if(epoch.getId() != secondaryIndexes[i].getEpochId()) {
					throw new IllegalStateException("Partition epoch=" + epoch + ", secondary index epoch=" + secondaryIndexes[i].getEpochId());
				}
			}
			this.secondaryIndexes = secondaryIndexes;
		}
		else {
			this.records = null;
			keyIndex = null;
			// Empty arrays rather than null let the index loops in markAsDiscarded, squash and
			// squashAllAfter run zero times without null checks.
			this.primaryIndexes = new ISquashablePrimaryRecordIndexVersion[0];
			this.secondaryIndexes = new ISquashableSecondaryRecordIndexVersion[0];
		}
		// This count only sets the initial list capacity; the loop below adds one version per
		// entry of base.references, whatever the store reports.
		final int numConcreteRefs = base.store.getReferences().size();
		final List<IConcreteReferenceVersion> concreteReferences = new ArrayList<IConcreteReferenceVersion>(numConcreteRefs);
		final List<IMultiVersionConcreteReference> mvConcreteRefs = base.references;
		// References are captured even for a partition without content, so getReferenceCount can
		// be non-zero while records are null.
		for(IMultiVersionConcreteReference mvRef:mvConcreteRefs) {
			final IConcreteReferenceVersion refVersion = mvRef.getMostRecentVersion();
			if(epoch.getId() != refVersion.getEpochId()) {
				throw new IllegalStateException("Partition has " + epoch + ", and reference has " +refVersion.getEpochId());
			}
			concreteReferences.add(refVersion);
		}
		this.concreteReferences = concreteReferences;
	}

	@Override
	public IMultiVersionStore getStore() {
		return base.store;
	}

	@Override
	public int getPartitionId() {
		return base.partitionId;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return base.mixedWorkloadPool;
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		base.submitTask(task);
	}

	@Override
	public ISquashableRecordSetVersion getRecords() {
		return records;
	}

	@Override
	public ISquashablePrimaryRecordIndexVersion getKeyIndex() {
		return keyIndex;
	}

	@Override
	public IConcreteReferenceVersion getConcreteReference(int index) {
		// Delegates to ArrayList.get, so an index outside 0 to getReferenceCount() minus one
		// throws IndexOutOfBoundsException.
		return concreteReferences.get(index);
	}

	@Override
	public int getReferenceCount() {
		return concreteReferences.size();
	}

	@Override
	public ISquashablePrimaryRecordIndexVersion[] getPrimaryIndexes() {
		// Returns the field itself, so a caller that writes into the array changes the indexes
		// this version later discards or squashes.
		return primaryIndexes;
	}

	@Override
	public ISquashableSecondaryRecordIndexVersion[] getSecondaryIndexes() {
		return secondaryIndexes;
	}

	@Override
	public String toString() {
		// Produces text such as "Partition 3 of Store <name> epoch 12", using the store metadata
		// name and this version's epoch id.
		final StringBuilder builder = new StringBuilder();
		builder
		.append("Partition ")
		.append(getPartitionId())
		.append(" of Store " )
		.append(base.store.getMetadata().getName())
		.append(" epoch ")
		.append(getEpochId());
		return builder.toString();
	}

	@Override
	public void linkConcreteReferences() {
		//TODO what about linking primary or secondary indexes ?
		for(IConcreteReferenceVersion ref:concreteReferences) {
			// Each reference version resolves its own linked versions; the loop follows the order
			// in which references were captured in the constructor.
			ref.retrieveVersions();
		}
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return base.store.getMetadata();
	}

	@Override
	public void markAsDiscarded() {
		// Only the record set and indexes are discarded here; the captured reference versions are
		// left untouched.
		if(records != null) {
			records.markAsDiscarded();
		}
		for(int i = 0; i < primaryIndexes.length; i++) {
			primaryIndexes[i].markAsDiscarded();
		}
		for(int i = 0; i < secondaryIndexes.length; i++) {
			secondaryIndexes[i].markAsDiscarded();
		}
	}

	@Override
	public void squash(
			final ISquashableStorePartitionVersion versionBefore,
			final Set<ISquashableStorePartitionVersion> forcefullyDiscardedVersions) {
		// Squashes records
		final ISquashableRecordSetVersion recordsVersionBefore = versionBefore == null? null : versionBefore.getRecords();
		// When versionBefore is null, every component is squashed against null; otherwise
		// component i is paired with component i of versionBefore, so both versions must share the
		// same index layout. The second argument is always passed as null.
		records.squash(recordsVersionBefore, null);
		for(int i = 0; i < primaryIndexes.length; i++) {
			final ISquashablePrimaryRecordIndexVersion before = versionBefore == null? null : versionBefore.getPrimaryIndexes()[i];
			primaryIndexes[i].squash(before, null);
		}
		for(int i = 0; i < secondaryIndexes.length; i++) {
			final ISquashableSecondaryRecordIndexVersion before = versionBefore == null? null : versionBefore.getSecondaryIndexes()[i];
			secondaryIndexes[i].squash(before, null);
		}

	}

	@Override
	public void squashAllAfter() {
		// Forwards to the record set and every index in the same order as squash; references are
		// not included.
		records.squashAllAfter();
		for(int i = 0; i < primaryIndexes.length; i++) {
			primaryIndexes[i].squashAllAfter();
		}
		for(int i = 0; i < secondaryIndexes.length; i++) {
			secondaryIndexes[i].squashAllAfter();
		}
	}
	
	/**
	 * Wrapper that returns user version of IStorePartitionVersion.
	 * 
	 * What does that mean ? we do not want to be able to read the private columns. So we give users a version that
	 * will not allow them to see them.
	 */
	public static class UserStorePartionVersion extends AVersionDelegate<IStorePartitionVersion> implements IStorePartitionVersion {

		/**
		 * Schema version for this schema. 
		 */
		protected final IDatastoreSchemaVersion schemaVersion;
		
		/**
		 * Versioned underlying version of a given store partition.
		 * @param underlying
		 * @param schemaVersion
		 */
		public UserStorePartionVersion(IStorePartitionVersion underlying, IDatastoreSchemaVersion schemaVersion) {
			super(underlying);
			// Checked only when assertions are enabled; otherwise a null argument is stored and
			// fails later on first use.
			assert underlying != null && schemaVersion != null;
			this.schemaVersion = schemaVersion;
		}

		@Override
		public IRecordSetVersion getRecords() {
			// A new user record set wrapper is built on every call, so the schema version filters
			// what the returned record set exposes and repeated calls return distinct objects.
			return new ARecordSetVersion.UserRecordSetVersion(delegate.getRecords(), schemaVersion);
		}

		@Override
		public int hashCode() {
			// Hashing is taken from the underlying version, so a wrapper lands in the same hash
			// bucket as the version it wraps.
			return delegate.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is decided by the underlying version's equals applied to the given object,
			// not by comparing wrappers.
			return delegate.equals(obj);
		}

		@Override
		public IMultiVersionStore getStore() {
			return delegate.getStore();
		}

		@Override
		public int getPartitionId() {
			return delegate.getPartitionId();
		}

		@Override
		public void submitTask(ForkJoinTask<?> task) {
			delegate.submitTask(task);
		}

		@Override
		public IPrimaryRecordIndexVersion getKeyIndex() {
			return delegate.getKeyIndex();
		}

		@Override
		public IConcreteReferenceVersion getConcreteReference(int index) {
			return delegate.getConcreteReference(index);
		}

		@Override
		public int getReferenceCount() {
			return delegate.getReferenceCount();
		}

		@Override
		public IPrimaryRecordIndexVersion[] getPrimaryIndexes() {
			// Index arrays come straight from the delegate without a user view; only the record
			// set is rewrapped.
			return delegate.getPrimaryIndexes();
		}

		@Override
		public ISecondaryRecordIndexVersion[] getSecondaryIndexes() {
			return delegate.getSecondaryIndexes();
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public void linkConcreteReferences() {
			delegate.linkConcreteReferences();
		}

		@Override
		public IStoreMetadata getStoreMetadata() {
			return delegate.getStoreMetadata();
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			return delegate.getMixedWorkloadPool();
		}

	}

}
