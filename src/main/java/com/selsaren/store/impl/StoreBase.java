package com.selsaren.store.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.index.IIndexBank;
import com.selsaren.index.impl.MapPartitionContentFactory;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.store.IDroppedPartitionInformation;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IPartitionIndexFactory;
import com.selsaren.store.IStoreBase;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.util.impl.CompletionSync;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements common functionality of store implementations.
 *
 *
 */
public class StoreBase implements IStoreBase {

	// Parent store

	/** Parent store */
	protected MultiVersionStore mvStore;

	/** Metadata associated to the store */
	protected final StoreMetadata storeMetadata;

	// Partitions

	/** Partitions by Id, can be sparse */
	protected IMultiVersionStorePartition[] partitions;

	/**
	 * Because we modify the list of partitions, we need a mutex to guarantee exclusion of
	 * partition creation, topology change etc.
	 */
	protected final Lock partitionLock;

	/** Number of existing partitions (at most the array size) */
	protected int partitionCount;

	/** Higher partition id */
	protected int maxPartitionId;

	// Indexes

	/** Factory of new key indexes */
	protected final IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> keyIndexFactory;

	/** Factory of new primary indexes */
	protected final MapPartitionContentFactory<TIntList, IMultiVersionPrimaryRecordIndex> primaryIndexesFactories;

	/** Factory of new secondary indexes */
	protected final MapPartitionContentFactory<TIntList, IMultiVersionSecondaryRecordIndex> secondaryIndexesFactories;

	/** Factory of new record sets */
	protected final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory;

	/** All the record fields indexed in the store */
	protected final int[] indexedFields;

	/**
	 * References declared from this store to other stores (from the ContentService point of
	 * view)<br>
	 * This collection is not ready for concurrency yet but should be. Note: we may want a highly
	 * concurrent set
	 */
	protected final List<IMultiVersionReference> references;

	/**
	 * References from other stores to this store (from the ContentService point of view)<br>
	 * This collection is not ready for concurrency yet but should be. Note: we may want a highly
	 * concurrent set
	 */
	protected final List<IMultiVersionReference> incomingReferences;

	/** The partition thread pool factory */
	protected final IPartitionThreadPoolFactory poolFactory;

	/** Indicate what to do if a duplicated key is found in a batch */
	protected final IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction;

	/** Indicate what to do if a key to remove is not found in the store */
	protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener;

	/** The dictionary provider for the dictionarized fields */
	protected final Records.IDictionaryProvider dictionaryProvider;

	/** The properties object */
	protected final Properties properties;

	/**
	 * Contains info about dropped partitions indexed by partition id.
	 * This map is useful to track the stuff to delete in a message queue, or to rollback a drop
	 * action.
	 */
	protected final Map<Integer, IDroppedPartitionInformation> droppedPartitionById = new HashMap<>();

	/**
	 * Commit-wide update where triggers registered for this store.
	 * The commit time update wheres are executed in ascending priority order (updateWhere of lower
	 * priorities are executed first).
	 * Each trigger name is unique within the list.
	 */
	protected final List<IUpdateWhereInfo> commitTimeUpdateWhereTriggers = new ArrayList<>();

	/**
	 * Insertion-time update wheres registered for this store.<br/>
	 * The insertion time update wheres are executed in ascending priority order (updateWhere of
	 * lower priorities are executed first).<br/>
	 * Each trigger name is unique within the list.
	 */
	protected final List<IInsertionTimeUpdateWhereInfo> insertionTimeUpdateWhereTriggers = new ArrayList<>();

	/**
	 * boolean to indicate whether the first empty transaction introduced in the constructor of
	 * MultiVersionStore is allowed to commit
	 */
	protected boolean isInitialTransactionPossible = true;

	/**
	 * Constructor
	 *
	 * @param id Store identifier
	 * @param format Store content format
	 * @param parsers Field parsers
	 * @param indexBank Store indexes factory
	 * @param recordSetFactory The record set factory
	 * @param partitioning The store partitioning
	 * @param poolFactory The partition thread pool factory
	 * @param updateOnlyIfDifferent A flag that indicates if updated are executed only if the values
	 *        are different
	 * @param duplicateKeyWithinTransaction indicates what to do if a duplicated key is found in a
	 *        transaction
	 * @param removeUnknownKeyBehavior indicates what to do if a deletion key is not found in the store
	 * @param dictionaryProvider provides the string dictionaries used
	 *        to encode/decode the dictionarized fields.
	 * @param properties The store properties
	 */
	public StoreBase(
			int id,
			IStoreFormat format,
			Map<String, String> parsers,
			IIndexBank indexBank,
			IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory,
			IPartitioning partitioning,
			IPartitionThreadPoolFactory poolFactory,
			boolean updateOnlyIfDifferent,
			IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction,
			IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior,
			Records.IDictionaryProvider dictionaryProvider,
			Properties properties) {

		assert id >= 0;
		assert format != null;
		assert indexBank != null;
		assert partitioning != null;

		// Initialize partitions
		this.partitionCount = 0;
		// Starts with an empty array that PartitionProvider grows on demand. maxPartitionId is -1
		// so that loops up to it run zero times.
		this.partitions = new MultiVersionStorePartition[this.partitionCount];
		this.maxPartitionId = -1;
		this.partitionLock = new ReentrantLock();

		// Index factories
		this.recordSetFactory = recordSetFactory;
		this.poolFactory = poolFactory;
		this.keyIndexFactory = indexBank.getKeyIndex(format.getStoreName());
		this.primaryIndexesFactories = new MapPartitionContentFactory<>(indexBank.getPrimaryIndexes(format.getStoreName()));
		this.secondaryIndexesFactories = new MapPartitionContentFactory<>(indexBank.getSecondaryIndexes(format.getStoreName()));

		// The same key order is passed to StoreMetadata and to getIndexedFields.
		final TIntList[] primaryFields = indexBank.getPrimaryIndexes(format.getStoreName()).keySet().toArray(new TIntList[0]);
		final TIntList[] secondaryFields = indexBank.getSecondaryIndexes(format.getStoreName()).keySet().toArray(new TIntList[0]);

		// Store metadata
		this.storeMetadata = new StoreMetadata(
				id,
				format,
				parsers,
				primaryFields,
				secondaryFields,
				partitioning,
				poolFactory,
				updateOnlyIfDifferent);

		this.indexedFields = getIndexedFields(primaryFields, secondaryFields);
		this.duplicateKeyWithinTransaction = duplicateKeyWithinTransaction;

		this.properties = properties;

		// References
		this.references = new ArrayList<>();
		this.incomingReferences = new ArrayList<>();

		this.dictionaryProvider = dictionaryProvider;
		this.removeUnknownKeyListener = removeUnknownKeyBehavior;
	}

	/**
	 * Sets the multi version store that contains this store base.
	 * <p>
	 * This method should be called in the constructor of the MultiVersionStore, once the object
	 * is not fully initialized.
	 *
	 * @param mvStore the multi version store that contains this store base.
	 */
	protected void setMultiVersionStore(MultiVersionStore mvStore) {
		this.mvStore = mvStore;
	}

	@Override
	public IPartitionThreadPoolFactory getPoolFactory() {
		return poolFactory;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return storeMetadata;
	}

	@Override
	public int getMaxPartitionId() {
		return maxPartitionId;
	}

	@Override
	public int getPartitionCount() {
		return partitionCount;
	}

	@Override
	public int[] getIndexedFields() {
		return indexedFields;
	}

	@Override
	public Records.IDictionaryProvider getDictionaryProvider() {
		return dictionaryProvider;
	}

	@Override
	public IMultiVersionStorePartition getPartition(int partitionId) {
		// A partition id beyond the current array yields null instead of an exception. Negative
		// ids are not checked.
		if (partitionId >= partitions.length) {
			return null;
		} else {
			return partitions[partitionId];
		}
	}

	@Override
	public void registerAllReferences(IMultiVersionReference[] references) {
		storeMetadata.registerAllReferences(references);

		for (IMultiVersionReference r : references) {
			this.references.add(r);
			// Registers each reference on both ends: as an outgoing reference here and as an
			// incoming reference on the target store's base.
			r.getTarget().getBase().getIncomingReferences().add(r);
		}
	}

	@Override
	public List<IMultiVersionReference> getReferences() {
		return references;
	}

	@Override
	public List<IMultiVersionReference> getIncomingReferences() {
		return incomingReferences;
	}

	protected void submitForEachPartition(CountedCompleter<?> sync, final IPartitionAction action) {
		// Takes a snapshot of the bound so the loop does not depend on concurrent growth of the
		// array. Null slots belong to dropped or never-created partitions and are skipped.
		final int maxPartitionId = this.maxPartitionId;

		for (int p = 0; p <= maxPartitionId; p++) {
			final IMultiVersionStorePartition partition = this.partitions[p];
			if (partition != null) {
				// Run the action on the partition as a child task of the given sync
				final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						action.run(this, partition);
					}

					@Override
					protected void afterCompute(Throwable t) {
						// Calls tryComplete whatever the outcome, including an exception, so the
						// parent's pending count always goes down.
						tryComplete();
					}
				};
				// The pending count is raised before submit, so sync cannot complete while this
				// child task is still running.
				sync.addToPendingCount(1);

				partition.getMixedWorkloadPool().getTransactionPool().submit(task);
			}
		}
	}

	protected void doForEachPartition(IPartitionAction action) {
		final CompletionSync sync = new CompletionSync();
		submitForEachPartition(sync, action);
		// Runs the sync in the calling thread and waits until every submitted partition task has
		// completed.
		sync.invoke();
	}

	/**
	 * Retrieves all the indexed fields
	 *
	 * @param primaryFields All the primary fields
	 * @param secondaryFields All the secondary fields
	 *
	 * @return indexed fields
	 */
	protected int[] getIndexedFields(TIntList[] primaryFields, TIntList[] secondaryFields) {
		// Gather indexed fields
		final TIntCollection fields = new TIntHashSet(this.storeMetadata.getStoreFormat().getRecordFormat().getFieldCount());
		// A field used by several indexes is kept only once because the set removes duplicates.
		// The result is sorted in ascending order.
		for (TIntList pi : primaryFields) {
			fields.addAll(pi);
		}
		for (TIntList si : secondaryFields) {
			fields.addAll(si);
		}

		final int[] result = fields.toArray();
		Arrays.sort(result);

		return result;
	}

	/**
	 * Retrieves a partition, creating it if it does not already exist
	 *
	 * @param partitionId The partition identifier
	 *
	 * @return the partition
	 */
	protected IMultiVersionStorePartition getOrCreatePartition(int partitionId) {
		IMultiVersionStorePartition partition = getPartition(partitionId);
		if (partition == null) {
			final PartitionProvider provider = new PartitionProvider(partitionId);
			try {
				// Uses managedBlock so that a fork-join worker that waits for partitionLock lets
				// the pool compensate with another thread instead of starving it.
				ForkJoinPool.managedBlock(provider);
				partition = provider.getPartition();
			} catch (InterruptedException e) {
				throw new QuartetRuntimeException("There was an interruption during the allocation of partition " + partitionId, e);
			}
		}
		return partition;
	}

	/**
	 * Drops a partition that is not referenced by any other partitions, forking if this is not the
	 * case.
	 * <p>
	 * If the partition is referenced by other partitions, a new empty partition
	 * will be created and will replace the old partition in the referencing partitions.
	 * <p>
	 * In order to perform this operation, we need to lock several partition locks.
	 *
	 * @param partitionId the id of the partition to drop.
	 * @param valuesByField the map of values used to select the partition.
	 */
	protected void dropPartition(int partitionId, TIntIntMap valuesByField) {
		IMultiVersionStorePartition partition = getPartition(partitionId);
		// In the current implementation, it should not happen that the partition is already dropped.
		if (partition == null) {
			// should not be possible
			return;
		}

		final PartitionDropper dropper = new PartitionDropper(partition, valuesByField);
		try {
			// Uses managedBlock so that a worker blocked on the locks of several stores can be
			// compensated by the pool.
			ForkJoinPool.managedBlock(dropper);
		} catch (InterruptedException e) {
			throw new QuartetRuntimeException("There was an interruption during the drop of partition " + partitionId, e);
		}
	}

	@Override
	public TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions() {
		final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> dropped = new TIntObjectHashMap<>();
		for (IDroppedPartitionInformation info : this.droppedPartitionById.values()) {
			final List<int[]> conditions = new ArrayList<>();
			for (TIntSet fields : info.getDropConditionFields()) {
				conditions.add(fields.toArray());
			}
			dropped.put(
					info.getPartition().getPartitionId(),
					new Pair<>(
							conditions,
							info.getPartition()));
		}
		return dropped;
	}

	@Override
	public void rollbackDropOperation() {
		for (Map.Entry<Integer, IDroppedPartitionInformation> e : this.droppedPartitionById.entrySet()) {
			final int partitionId = e.getKey();
			// Holds the empty partition that dropPartition put in place when the old one had
			// incoming references, or null when no such partition was created.
			final IMultiVersionStorePartition newPartition = this.partitions[partitionId];
			final IDroppedPartitionInformation info = e.getValue();
			final IMultiVersionStorePartition oldPartition = info.getPartition();
			// Restores the original partition and its caches, undoing every drop recorded in this
			// transaction.
			this.partitions[partitionId] = oldPartition;
			if (null == newPartition) {
				this.partitionCount++;
			}

			if (this.keyIndexFactory != null) {
				this.keyIndexFactory.setCache(partitionId, info.getKeyIndex());
			}
			this.primaryIndexesFactories.setCache(partitionId, info.getPrimaryIndexes());
			this.secondaryIndexesFactories.setCache(partitionId, info.getSecondaryIndexes());
			this.poolFactory.setCache(partitionId, info.getPool());
			for (IMultiVersionConcreteReference ref : oldPartition.getConcreteReferences()) {
				// If a recreated partition took over the incoming references, the existing entry
				// is replaced. If the old references had been removed, they are added back.
				if (null != newPartition) {
					ref.getTargetPartition().getIncomingReferences().replace(ref);
				} else {
					ref.getTargetPartition().getIncomingReferences().addOrReplace(ref);
				}
			}
		}
		this.droppedPartitionById.clear();
	}

	@Override
	public Lock getPartitionLock() {
		return this.partitionLock;
	}

	/**
	 * Drops the content of the dropped partitions and clears the cache of dropped partitions
	 */
	protected void prepareCommit() {
		// Runs the real content drop only at commit. Until then the old partition stays in
		// droppedPartitionById so that it can be rolled back.
		for (IDroppedPartitionInformation info : this.droppedPartitionById.values()) {
			info.getPartition().drop();
		}
		this.droppedPartitionById.clear();
	}

	/**
	 * Basic implementation of the {@link IDroppedPartitionInformation} interface.
	 *
	 */
	protected static class DroppedPartitionInformation implements IDroppedPartitionInformation {
		/** The partition that has been dropped */
		protected final IMultiVersionStorePartition partition;

		/** Key index of the dropped partition */
		protected IMultiVersionPrimaryRecordIndex keyIndex;

		/** Primary indexes of the dropped partition */
		protected Map<TIntList, IMultiVersionPrimaryRecordIndex> primaryIndexes;

		/** Secondary indexes of the dropped partition */
		protected Map<TIntList, IMultiVersionSecondaryRecordIndex> secondaryIndexes;

		/** Mixed work pool of the dropped partition */
		protected IMixedWorkloadPool pool;
		/** Sets of fields used by the drop conditions applied to the partition. */
		protected List<TIntSet> dropConditionFields = new ArrayList<>();

		/**
		 * Constructs an empty list of information about the partition.
		 *
		 * @param partition the partition that has been dropped.
		 */
		public DroppedPartitionInformation(IMultiVersionStorePartition partition) {
			this.partition = partition;
		}

		@Override
		public IMultiVersionStorePartition getPartition() {
			return partition;
		}

		@Override
		public IMultiVersionPrimaryRecordIndex getKeyIndex() {
			return keyIndex;
		}

		@Override
		public Map<TIntList, IMultiVersionPrimaryRecordIndex> getPrimaryIndexes() {
			return primaryIndexes;
		}

		@Override
		public Map<TIntList, IMultiVersionSecondaryRecordIndex> getSecondaryIndexes() {
			return secondaryIndexes;
		}

		@Override
		public IMixedWorkloadPool getPool() {
			return pool;
		}

		@Override
		public List<TIntSet> getDropConditionFields() {
			return dropConditionFields;
		}
	}

	/**
	 * Creates a new store partition with the given id.
	 * @param partitionId the id of the partition to create.
	 * @return the new partition.
	 */
	protected MultiVersionStorePartition createPartition(int partitionId) {
		MultiVersionStorePartition partition = new MultiVersionStorePartition(new StorePartitionBase(this.mvStore, partitionId));
		return partition;
	}

	/**
	 * Utility class used to exclusively operate the drop of a partition.
	 * <p>
	 * Note that the semantic of the isReleasable() method here is not the same as described in the
	 * javadoc of {@link ForkJoinPool.ManagedBlocker}. It returns true if the partition to drop is
	 * no longer the current partition, and makes the block method do nothing.
	 */
	protected class PartitionDropper implements ForkJoinPool.ManagedBlocker {

		/** Id of the partition to drop */
		protected final int partitionId;

		/** Old partition to drop */
		protected final IMultiVersionStorePartition oldPartition;

		/** List of used fields used to record the dropping condition */
		protected final TIntSet dropConditionFields;

		/**
		 * Creates a partition dropper.
		 *
		 * @param oldPartition the old partition to drop.
		 * @param valuesByField a map containing values that can be matched over the partition.
		 */
		public PartitionDropper(IMultiVersionStorePartition oldPartition, TIntIntMap valuesByField) {
			this.partitionId = oldPartition.getPartitionId();
			this.oldPartition = oldPartition;
			// Only the field ids from the map are kept as the drop condition. The values
			// themselves are not stored.
			this.dropConditionFields = valuesByField.keySet();
		}

		@Override
		public boolean block() throws InterruptedException {
			if (!isReleasable()) {
				// we lock all the stores related to the drop
				final List<IMultiVersionStore> storesToLock = StoreBase.this.getReferencingStores();
				storesToLock.add(StoreBase.this.mvStore);
				for (IMultiVersionStore referencingStore : storesToLock) {
					referencingStore.getBase().getPartitionLock().lock();
				}

				try {
					// Checks again after taking the locks, because another thread may have dropped
					// or replaced the partition between the first check and the lock.
					if (isReleasable()) {
						// here the partition has changed, we do not need to perform this drop
						return true;
					}

					final DroppedPartitionInformation info = StoreBase.this.dropPartition(this.oldPartition);
					info.dropConditionFields.add(this.dropConditionFields);

					// an earlier drop of this partition keeps its information, only the condition is added
					if (StoreBase.this.droppedPartitionById.containsKey(this.partitionId)) {
						StoreBase.this.addDropCondition(this.partitionId, this.dropConditionFields);
					} else {
						StoreBase.this.droppedPartitionById.put(this.partitionId, info);
					}
				} finally {
					// release locks
					for (IMultiVersionStore referencingStore : storesToLock) {
						referencingStore.getBase().getPartitionLock().unlock();
					}
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// Compares by identity with the live slot. Once this partition has been dropped, or
			// replaced by a recreated empty one, the drop becomes a no-op and is not repeated.
			return this.oldPartition != StoreBase.this.partitions[this.partitionId];
		}

	}

	/**
	 * Drops the given partition in this store, recreating an empty partition for the referencing
	 * partitions if needed, and cleaning caches.
	 * <p>
	 * This method should be called in a partition lock to avoid data races.
	 *
	 * @param partitionToDrop the partition to delete.
	 * @return the drop info attached to the dropped partition.
	 */
	@Override
	public DroppedPartitionInformation dropPartition(IMultiVersionStorePartition partitionToDrop) {
		// Clears references to the partition in this store.
		final int partitionId = partitionToDrop.getPartitionId();
		// This must run under the partition locks, as PartitionDropper.block does. Readers of the
		// array are not synchronised.
		this.partitions[partitionId] = null;

		// Generates info about the dropped partition.
		final DroppedPartitionInformation info = new DroppedPartitionInformation(partitionToDrop);
		info.pool = this.poolFactory.removeCache(partitionId);

		// References from other partitions to the dropped partition
		final List<IMultiVersionConcreteReference> oldIncomingReferences = partitionToDrop.getIncomingReferences().getConcreteReferences();

		// A partition that other partitions still point to cannot simply disappear. An empty
		// partition with the same id takes its place, and the dictionaries are kept so that
		// references stay valid.
		if (!oldIncomingReferences.isEmpty()) {
			// If we have referencing partitions, we remove the caches but keep the dictionaries
			info.keyIndex = this.keyIndexFactory == null ? null : this.keyIndexFactory.removeCacheButKeepDictionary(partitionId);
			info.primaryIndexes = this.primaryIndexesFactories.removeCacheButKeepDictionary(partitionId);
			info.secondaryIndexes = this.secondaryIndexesFactories.removeCacheButKeepDictionary(partitionId);

			// The slot was set to null above, so createPartition only builds the object. The slot
			// is filled again only after every incoming reference has been redirected to the new
			// partition.
			final IMultiVersionStorePartition recreatedPartition = this.createPartition(partitionId);

			assert this.partitions[partitionId] == null;

			for (IMultiVersionConcreteReference oldConcreteRef : oldIncomingReferences) {
				oldConcreteRef.updateTarget(recreatedPartition);
				recreatedPartition.getBase().incomingReferences.addOrReplace(oldConcreteRef);
			}
			this.partitions[partitionId] = recreatedPartition;
		} else {
			// Otherwise we remove all caches.
			info.keyIndex = this.keyIndexFactory == null ? null : this.keyIndexFactory.removeCache(partitionId);
			info.primaryIndexes = this.primaryIndexesFactories.removeCache(partitionId);
			info.secondaryIndexes = this.secondaryIndexesFactories.removeCache(partitionId);
			for (IMultiVersionConcreteReference ref : partitionToDrop.getConcreteReferences()) {
				ref.getTargetPartition().getIncomingReferences().remove(ref);
			}
			// The count drops only when no replacement partition is created. maxPartitionId is
			// left as it is, so later scans up to it must skip null slots.
			this.partitionCount--;
		}

		return info;
	}

	@Override
	public List<IMultiVersionStore> getReferencingStores() {
		final List<IMultiVersionStore> owners = QfsCollections.map(this.incomingReferences, IReference::getOwner);
		// we sort the list so that a store comes before the stores it can reach.
		Collections.sort(owners, new Comparator<IMultiVersionStore>() {

			@Override
			public int compare(IMultiVersionStore left, IMultiVersionStore right) {
				final IStoreMetadata leftMeta = left.getMetadata();
				final IStoreMetadata rightMeta = right.getMetadata();

				if (canReach(rightMeta, leftMeta)) {
					return 1;
				} else if (canReach(leftMeta, rightMeta)) {
					return -1;
				} else {
					return Integer.compare(rightMeta.getId(), leftMeta.getId());

				}
			}
		});
		return owners;
	}

	/**
	 * Checks if the store "to" is reachable through references from the store "from".
	 *
	 * @param from the metadata of a store.
	 * @param to the target of a reference.
	 * @return if "to" is reachable from "from" or equals to.
	 */
	protected boolean canReach(IStoreMetadata from, IStoreMetadata to) {
		// Stores are compared by id. A store therefore counts as reaching itself.
		if (from.getId() == to.getId()) {
			return true;
		}

		// Recursive depth-first search with no visited set. It terminates only if the reference
		// graph between stores has no cycle.
		for (IReferenceMetadata ref : from.getReferencesMetadata()) {
			if (canReach(ref.getTargetStoreMetadata(), to)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds a drop condition used for a partition that has already been dropped. If the drop condition
	 * has already been used, then we do nothing.
	 *
	 * @param partitionId the identifier of the partition.
	 * @param dropConditionFields the set of fields used in the drop condition.
	 */
	protected void addDropCondition(int partitionId, TIntSet dropConditionFields) {
		if (this.droppedPartitionById.containsKey(partitionId)) {
			final IDroppedPartitionInformation info = this.droppedPartitionById.get(partitionId);
			// Equal field sets are recorded only once. The check relies on the equality of
			// TIntSet.
			if (!info.getDropConditionFields().contains(dropConditionFields)) {
				info.getDropConditionFields().add(dropConditionFields);
			}
		}
	}

	/**
	 * Utility class used to exclusively retrieve (possibly create) a partition.
	 */
	protected class PartitionProvider implements ForkJoinPool.ManagedBlocker {

		/** Id of the partition to retrieve */
		protected final int partitionId;

		/** (Possibly created) partition */
		protected IMultiVersionStorePartition partition;

		/**
		 * Constructor
		 *
		 * @param partitionId Id of the partition to retrieve
		 */
		PartitionProvider(int partitionId) {
			this.partitionId = partitionId;
			this.partition = StoreBase.this.getPartition(this.partitionId);
		}

		@Override
		public boolean block() throws InterruptedException {
			// Uses double-checked creation. The lock is taken only when no partition is visible
			// yet, and the slot is read again under the lock, so concurrent callers get the same
			// single instance.
			if (!isReleasable()) {
				final Lock l = partitionLock;
				l.lock();
				try {
					if (partitionId >= partitions.length) {
						// Grows the array to the smallest power of two that is strictly greater
						// than partitionId. For example, id 5 needs 6 slots, highestOneBit(6) is
						// 4, so the length becomes 8; id 7 needs 8 slots, which is already a power
						// of two, so the length is 8.
						int hob = Integer.highestOneBit(partitionId + 1);
						int requiredLength = hob == partitionId + 1 ? hob : hob << 1;
						partitions = Arrays.copyOf(partitions, requiredLength);
					}

					partition = partitions[partitionId];
					if (partition == null) {
						partition = createPartition(partitionId);

						partitions[partitionId] = partition;
						partitionCount++;
						maxPartitionId = Math.max(maxPartitionId, partitionId);
					}
				} finally {
					l.unlock();
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// A partition that is already known counts as releasable. Otherwise the array is read
			// again without the lock, and the partition found is cached in the field, so a null
			// result means block() still has to run.
			return partition != null || (partition = StoreBase.this.getPartition(this.partitionId)) != null;
		}

		/**
		 * @return Retrieved or created partition
		 */
		IMultiVersionStorePartition getPartition() {
			return partition;
		}

	}

	/**
	 * register {@link IUpdateWhereInfo update where command}
	 *
	 * @param trigerInfo command to be executed at commit
	 * @throws DatastoreTransactionException if there is already a trigger with the same name in the list
	 */
	protected void registerUpdateWhereTrigger(IUpdateWhereInfo trigerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(trigerInfo, commitTimeUpdateWhereTriggers);
	}

	/**
	 * register {@link IInsertionTimeUpdateWhereInfo insertion-time update where command}
	 *
	 * @param trigerInfo the insertion-time update-where query.
	 * @throws DatastoreTransactionException if there is already a trigger with the same name in the list
	 */
	protected void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo trigerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(trigerInfo, insertionTimeUpdateWhereTriggers);
	}

	/**
	 * register {@link IUpdateWhereInfo update where command}
	 *
	 * @param trigerInfo command to be executed at commit
	 * @param l the list to register the trigger in
	 * @throws DatastoreTransactionException if there is already a trigger with the same name in the list
	 */
	protected <T extends IUpdateWhereInfo> void registerUpdateWhereTrigger(T trigerInfo, List<T> l) throws DatastoreTransactionException {
		// first we check for unicity
		for (T updateWhereStoreInfo : l) {
			if (trigerInfo.getName().equals(updateWhereStoreInfo.getName())) {
				throw new DatastoreTransactionException(String.format(
						"There is already a trigger with requested name %s in the trigger list of store %s.",
						trigerInfo.getName(),
						getMetadata().getName()));
			}
		}

		int newTriggerIndex = 0;
		final Iterator<T> updateWhereTriggersIterator = l.iterator();
		// Inserts the trigger after every trigger with a strictly lower priority. A trigger with
		// equal priority therefore goes before the existing ones of that priority.
		while (updateWhereTriggersIterator.hasNext() && updateWhereTriggersIterator.next().getPriority() < trigerInfo.getPriority()) {
			newTriggerIndex++;
		}

		l.add(newTriggerIndex, trigerInfo);
	}

	/**
	 * unregister {@link IUpdateWhereInfo update where command}
	 *
	 * @param triggerName the name of the trigger to remove from the trigger list.
	 * @param insertionTimeTrigger indicates whether the trigger should be removed from the insertion-time or commit-time list.
	 * @throws DatastoreTransactionException if there is no registered trigger with the provided name in the list
	 */
	protected void unregisterUpdateWhereTrigger(String triggerName, boolean insertionTimeTrigger) throws DatastoreTransactionException {
		final List<? extends IUpdateWhereInfo> triggers = insertionTimeTrigger ? insertionTimeUpdateWhereTriggers : commitTimeUpdateWhereTriggers;
		int indexToRemove = -1;
		int index = 0;
		for (IUpdateWhereInfo updateWhereStoreInfo : triggers) {
			if (triggerName.equals(updateWhereStoreInfo.getName())) {
				indexToRemove = index;
				break;
			}
			index++;
		}
		// Throws an exception when no trigger has that name, rather than ignoring the request.
		if (indexToRemove < 0) {
			throw new DatastoreTransactionException(String.format(
					"There is no registered trigger with name %s in the trigger list of store %s.",
					triggerName,
					getMetadata().getName()));

		}
		triggers.remove(indexToRemove);
	}

	@Override
	public List<IUpdateWhereInfo> getCommitTimeUpdateWhereTriggers() {
		return commitTimeUpdateWhereTriggers;
	}

	@Override
	public List<IInsertionTimeUpdateWhereInfo> getInsertionTimeUpdateWhere() {
		return insertionTimeUpdateWhereTriggers;
	}

	public boolean isInitialTransactionPossible() {
		return this.isInitialTransactionPossible;
	}

	public void markInitialTransactionAsImpossible() {
		this.isInitialTransactionPossible = false;
	}


	protected interface IPartitionAction {
		/**
		 * Entry point of the action. Performs something on the given partition. The parent task is
		 * also given, so that the partition can attach children to this task
		 */
		void run(CountedCompleter<?> sync, IMultiVersionStorePartition partition);
	}
}
