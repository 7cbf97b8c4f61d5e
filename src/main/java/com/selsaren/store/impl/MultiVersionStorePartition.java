package com.selsaren.store.impl;

import com.selsaren.fwk.ordering.impl.EpochComparator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.TransactionType;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IIncomingReferenceHolder;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IMultiVersionStorePartition}.
 */
public class MultiVersionStorePartition extends ATransactionalMultiVersion<StorePartitionBase, StorePartitionTransaction, StorePartitionVersion>
		implements IMultiVersionStorePartition {

	/**
	 * Constructor builds a {@link IMultiVersionStorePartition} instance for a given {@link StorePartitionBase}.
	 * 
	 * @param base
	 */
	public MultiVersionStorePartition(StorePartitionBase base) {
		super(base, null, null);
		base.setMultiVersion(this);

		// Create an initial empty content
		final IEpoch epoch = base.allocatePartitionContent();
		// createVersion ignores its transaction argument, so the initial version can be built
		// without a transaction.
		final StorePartitionVersion initialVersion = createVersion(epoch, null);

		// Set the most recent version immediately
		setLatest(initialVersion);

		// Now the partition content is set, we can link concrete references
		initialVersion.linkConcreteReferences();
	}

	@Override
	protected StorePartitionTransaction createNewTransaction() {
		// The transaction type is decided each time a transaction is created. It is INITIAL only
		// while the store allows an initial transaction, and INCREMENTAL otherwise.
		return new StorePartitionTransaction(base, base.store.isInitialTransactionPossible() ? TransactionType.INITIAL : TransactionType.INCREMENTAL);
	}

	@Override
	protected StorePartitionVersion createVersion(IEpoch epoch, StorePartitionTransaction transaction) {
		return new StorePartitionVersion(epoch, base);
	}

	@Override
	public StorePartitionBase getBase() {
		return base;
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
	public int getChunkSize() {
		return base.content.records.getChunkSize();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return base.mixedWorkloadPool;
	}

	@Override
	public void compress(boolean destroyOnly) {
		// The field is read once, so the null check and the call see the same content. Nothing
		// happens while no content is allocated.
		final StorePartitionContent content = base.content;
		if (content != null) {
			content.compress(destroyOnly);
		}
	}

	/**
	 * Allocates the content of the partition at the most recent epoch of the partitions targeted by the store's
	 * references, then creates the concrete references to these partitions.
	 * 
	 * @return the epoch of the allocated content
	 */
	protected IEpoch allocatePartitionContent() {
		final int partitionId = base.partitionId;

		final StoreBase store = base.store.getBase();

		// Find the most recent epoch among the target partitions
		IEpoch epoch = Epoch.INITIAL_EPOCH;

		// For each partition references (we want to get the most recent epoch of each partition we want to target)
		for (final IMultiVersionReference ref : store.getReferences()) {
			// Every reference target must be a MultiVersionStore; any other target fails here with
			// a ClassCastException.
			final MultiVersionStore refStore = (MultiVersionStore) ref.getTarget();

			final IPartitioning partitioning = getStore().getMetadata().getPartitioning();
			final IPartitioning refPartitioning = refStore.getMetadata().getPartitioning();

			// Maps this partition id onto the target store's partitioning, using the
			// owner-to-target field mapping of the reference.
			final int targetPartitionId = refPartitioning.getPartitionId(partitioning, createFieldIndexMapping(ref.getMetadata()), partitionId);
			// Looking up the target partition creates it if it does not exist yet.
			final IEpoch targetPartitionEpoch = refStore.getBase().getOrCreatePartition(targetPartitionId).getMostRecentVersion().getEpoch();

			// Keeps the most recent epoch found
			if (EpochComparator.INSTANCE.compare(epoch, targetPartitionEpoch) < 0) {
				epoch = targetPartitionEpoch;
			}
		}

		// And allocate the content to the partition
		if (base.content != null) {
			// Content that already exists must be at exactly the epoch computed above. Otherwise
			// this throws and nothing is changed.
			if (base.content.getKeyIndex().getMostRecentVersion().getEpochId() != epoch.getId()) {
				throw new IllegalStateException("The content of the base (epoch id " + base.content.getKeyIndex().getMostRecentVersion().getEpochId()
						+ ") should be at the same epoch as the allocation (epoch id " + epoch.getId() + ").");
			}
			// The content is already allocated, nothing to do here
			return epoch;
		}

		// With no key index factory, the content is built without a key index.
		StorePartitionContent content = new StorePartitionContent(store.recordSetFactory.create(partitionId, epoch.getId()),
				store.keyIndexFactory == null ? null : store.keyIndexFactory.create(partitionId, epoch.getId()),
				store.primaryIndexesFactories.create(partitionId, epoch.getId()), store.secondaryIndexesFactories.create(partitionId, epoch.getId()));

		// Initial epoch has to be committed already
		if (epoch.getId() > 0) {
			content.commit(epoch);
		}

		// Set the allocation
		base.content = content;

		// Allocate references to dependencies
		for (final IMultiVersionReference ref : store.getReferences()) {
			final MultiVersionStore refStore = (MultiVersionStore) ref.getTarget();

			final IPartitioning partitioning = getStore().getMetadata().getPartitioning();
			final IPartitioning refPartitioning = refStore.getMetadata().getPartitioning();

			final int targetPartitionId = refPartitioning.getPartitionId(partitioning, createFieldIndexMapping(ref.getMetadata()), getPartitionId());
			final IMultiVersionStorePartition targetPartition = refStore.getBase().getOrCreatePartition(targetPartitionId);
			final IMultiVersionConcreteReference concreteReference = ref.getOrCreateConcreteReference(this, targetPartition, epoch);
			// Each concrete reference is recorded on both sides: in this partition's outgoing list
			// and in the target's incoming references.
			base.references.add(concreteReference);

			// Add to the target partition's reverse-dependencies
			targetPartition.getIncomingReferences().addOrReplace(concreteReference);
		}

		// Chunk discard procedure
		List<IDiscardableChunkComponent> discardableChunkComponents = new ArrayList<>();
		// The list is built after all references are created. The discard procedure therefore sees
		// every concrete reference, then only the secondary indexes that can discard chunks, in
		// that order.
		discardableChunkComponents.addAll(getConcreteReferences());
		for (IMultiVersionSecondaryRecordIndex idx : content.secondaryIndexes) {
			if (idx instanceof IDiscardableChunkComponent) {
				discardableChunkComponents.add((IDiscardableChunkComponent) idx);
			}
		}
		content.records.setDiscardProcedure(new DiscardChunkProcedure(discardableChunkComponents));

		return epoch;
	}

	/**
	 * Create a field indices mapping from the field names.
	 * 
	 * @param ref {@link IReferenceMetadata}
	 * @return the mapping from owned field indices to target field indices.
	 */
	protected static TIntIntMap createFieldIndexMapping(IReferenceMetadata ref) {
		// Owner and target field indices are paired by position. For example owner fields {2, 5}
		// and target fields {0, 1} give 2->0 and 5->1.
		return new TIntIntHashMap(ref.getOwnerFields(), ref.getTargetFields());
	}

	@Override
	public Runnable destroy() {
		// Content is released before the outgoing references. The runnables returned by each
		// destroy call are combined into the single one returned.
		final List<Runnable> toDestroy = new ArrayList<>();

		// Release residual references to the partition
		toDestroy.add(base.content.destroy());
		for (final IMultiVersionConcreteReference concreteReference : base.references) {
			toDestroy.add(concreteReference.destroy());
		}

		return ActiveCollector.merge(toDestroy);
	}

	@Override
	public void rollback() {
		// The pending drop is undone before the superclass rollback runs.
		base.rollbackDropOperation();

		super.rollback();
	}

	@Override
	public void drop() {
		// Instances are dead
		setLatest(null);
		base.drop();
		// Clearing both the latest version and the transaction is what isDropped tests for.
		transaction = null;
	}

	/**
	 * @return true if the partition is dropped.
	 */
	protected boolean isDropped() {
		// Both are null only after drop, so a partition that merely has no transaction is not
		// dropped.
		return latest == null && transaction == null;
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return base.store.getMetadata();
	}

	@Override
	public IStorePartitionContent getContent() {
		return base.content;
	}

	@Override
	public List<IMultiVersionConcreteReference> getConcreteReferences() {
		return base.references;
	}

	@Override
	public IIncomingReferenceHolder getIncomingReferences() {
		return base.incomingReferences;
	}

	@Override
	public String toString() {
		return getClass().getName() + " partition id='" + base.partitionId + "' of " + base.store.getMetadata().getName() + " hashcode= @" + hashCode();
	}

	/**
	 * Procedure to call when a chunk is discarded.
	 */
	protected static class DiscardChunkProcedure implements IDiscardChunkProcedure {
		protected final List<? extends IDiscardableChunkComponent> components;

		/**
		 * Build a {@link DiscardChunkProcedure} based on a list of components
		 * 
		 * @param components
		 */
		public DiscardChunkProcedure(List<? extends IDiscardableChunkComponent> components) {
			// The list is kept as given, not copied.
			this.components = components;
		}

		@Override
		public Runnable onChunkDiscarded(int chunkId) {
			List<Runnable> toDestroy = new ArrayList<>();
			// One runnable per component for the same chunk id, merged into the result.
			for (IDiscardableChunkComponent comp : components) {
				toDestroy.add(comp.discardChunk(chunkId));
			}
			return ActiveCollector.merge(toDestroy);
		}
	}

}
