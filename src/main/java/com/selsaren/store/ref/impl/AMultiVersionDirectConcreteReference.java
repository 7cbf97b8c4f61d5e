package com.selsaren.store.ref.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.IPrimaryRecordIndexVersion;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.transaction.impl.TransactionalStorePartitionView;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for concrete reference using an {@link IMultiVersionPrimaryRecordIndex} as the target index.
 */
public abstract class AMultiVersionDirectConcreteReference extends
		AMultiVersionConcreteReference<AMultiVersionDirectConcreteReference.AConcreteReferenceVersion, IPrimaryRecordIndexTransaction, IPrimaryRecordIndexVersion> {

	/**
	 * The last "real" target partition that was dropped, which should be used if the drop of the partition is rolledback
	 */
	protected final AtomicReference<IMultiVersionStorePartition> droppedTarget;
	/** The foreign references. That is to say, rows mapped to target partition indices */
	protected final ColumnInteger mapping;
	/** Number of filled cells in {@link #mapping}. */
	protected int mappingSize;

	/** The head version. */
	protected volatile IConcreteReferenceVersion head;
	/** The current transaction if any. */
	protected volatile IConcreteReferenceTransaction transaction;
	/** The target index on which the reference is implemented. */
	protected volatile IMultiVersionPrimaryRecordIndex mvIndex;
	/** The id of the target {@link #mvIndex} among the {@link IMultiVersionStorePartition}'s indexes. */
	protected final int targetIndexId;

	/**
	 * Constructs the {@link AMultiVersionDirectConcreteReference}.
	 * 
	 * @param reference
	 * @param ownerPartition
	 * @param targetPartition
	 * @param targetIndex
	 * @param targetIndexId
	 * @param epoch
	 */
	public AMultiVersionDirectConcreteReference(
			IMultiVersionReference reference,
			IMultiVersionStorePartition ownerPartition,
			IMultiVersionStorePartition targetPartition,
			IMultiVersionPrimaryRecordIndex targetIndex,
			int targetIndexId,
			IEpoch epoch) {
		super(reference, ownerPartition, targetPartition);
		this.mvIndex = targetIndex;
		this.targetIndexId = targetIndexId;
		this.mapping = new ColumnInteger(ownerPartition.getChunkSize(), false);
		this.head = createVersion(epoch);
		this.droppedTarget = new AtomicReference<>();
	}

	@Override
	public void updateTarget(IMultiVersionStorePartition newTarget) {
		// Only the first target before any commit is remembered: later updates in the same epoch
		// leave it untouched, so a rollback restores the pre-drop target rather than an
		// intermediate one.
		droppedTarget.compareAndSet(null, mvTargetPartition);
		doUpdateTarget(newTarget);
	}

	/**
	 * Effectively updates the target partition.
	 * 
	 * @param newTarget
	 */
	protected void doUpdateTarget(IMultiVersionStorePartition newTarget) {
		this.mvTargetPartition = newTarget;
		// The new target must expose a primary index at the same id, otherwise the array access
		// fails.
		this.mvIndex = newTarget.getContent().getPrimaryIndexes()[targetIndexId];
	}

	/**
	 * Creates a new version for the reference.
	 * 
	 * @param epoch Contains metadata such as the id of the epoch containing the change being committed.
	 * @return The version.
	 */
	abstract protected IConcreteReferenceVersion createVersion(IEpoch epoch);

	/**
	 * Creates a new {@link IConcreteReferenceTransaction} from a {@link IConcreteReferenceVersion}.
	 * 
	 * @return
	 */
	abstract protected IConcreteReferenceTransaction createTransaction(IConcreteReferenceVersion refVersion);

	/**
	 * Maps the specified source row to the specified key of the target partition index.
	 * 
	 * @param ownerRow
	 * @param key
	 */
	protected void mapRow(int ownerRow, int key) {
		ColumnInteger mapping = this.mapping;

		// Rows are zero-based, so writing row 9 needs at least 10 filled cells; the size only ever
		// grows, never shrinks when a lower row is written.
		int newSize = ownerRow + 1;
		if (newSize > this.mappingSize) {
			mapping.ensureCapacity(newSize); // Allocate new chunks, if needed.
			this.mappingSize = newSize;
		}
		mapping.writeInt(ownerRow, key);
	}

	@Override
	public IConcreteReferenceVersion commit(IEpoch epoch) {
		// A commit makes the last drop final, so there is nothing left to roll back to.
		this.droppedTarget.set(null);
		// Epoch ids must strictly increase; committing the same or an older epoch twice is
		// rejected before the head is replaced.
		if (epoch.getId() <= this.head.getEpochId()) {
			throw new IllegalStateException(this + ": cannot commit epoch " + epoch.getId() + " when the current one is already " + this.head.getEpochId());
		}

		// The transaction is cleared only after the new head exists, so getOrCreateTransaction
		// never builds on a stale version.
		this.head = this.createVersion(epoch);
		this.transaction = null;
		return this.head;
	}

	@Override
	public IConcreteReferenceVersion getMostRecentVersion() {
		return this.head;
	}

	@Override
	public IConcreteReferenceTransaction getTransaction() {
		return this.transaction;
	}

	@Override
	public IConcreteReferenceTransaction getOrCreateTransaction() {
		// Double-checked locking on the volatile field: at most one transaction is created per
		// epoch even with concurrent callers.
		if (this.transaction == null) {
			synchronized (this) {
				if (this.transaction == null) {
					this.transaction = this.createTransaction(this.head);
				}
			}
		}
		return this.transaction;
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		return this.mapping.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return this.mapping.isChunkDiscarded(chunkId);
	}

	@Override
	public void rollbackDropOperation() {
		// Clearing while reading makes a second rollback a no-op; nothing happens if no drop was
		// recorded.
		final IMultiVersionStorePartition oldTarget = this.droppedTarget.getAndSet(null);
		if (oldTarget != null) {
			this.doUpdateTarget(oldTarget);
		}
	}

	@Override
	public void rollback() {
		// Fails with a NullPointerException when no transaction is open.
		this.transaction.rollback();
		synchronized (this) {
			this.transaction = null;
		}
	}

	/**
	 * Gets the foreign references. That is to say, rows mapped to target partition indices
	 * 
	 * @return
	 */
	public ColumnInteger getMapping() {
		return this.mapping;
	}

	/**
	 * Transfers the targeted rows of the referencing rows.
	 * 
	 * @param index
	 * @param owningRows
	 * @param referencedRows
	 * @param numRows
	 */
	protected void transferReferencedRows(IPrimaryRecordIndex index, int[] owningRows, int[] referencedRows, int numRows) {
		// The fence keeps mapping chunks from being reclaimed while values are read from them.
		Object fence = this.acquireFence();
		try {
			/*
			 * First copy the target index keys of the owning rows into referencedRows,
			 * then resolve each key to its actual row in the target partition.
			 */
			this.mapping.transferValuesInLimits(
					owningRows,
					referencedRows,
					numRows,
					this.mappingSize,
					Integer.MAX_VALUE);

			for (int i = 0; i < numRows; i++) {
				// Each key is resolved in place, so referencedRows holds keys only between the two
				// steps.
				referencedRows[i] = index.getRow(referencedRows[i]);
			}
		} finally {
			this.releaseFence(fence);
		}
	}

	/**
	 * Acquires a fence.
	 * 
	 * @return
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases a fence.
	 * 
	 * @param fence
	 */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * Gets the row of the targeted partition record referenced by the specified row of the owning partition record.
	 * 
	 * @param index
	 * @param row
	 * @return
	 */
	protected int getReferencedRow(IPrimaryRecordIndex index, int row) {
		Object fence = this.acquireFence();
		try {
			// Rows never mapped give Integer.MAX_VALUE, meaning the row references nothing.
			return row < this.mappingSize
					? index.getRow(this.mapping.readInt(row))
					: Integer.MAX_VALUE;
		} finally {
			this.releaseFence(fence);
		}
	}

	/**
	 * Returns the owner rows that reference one of the target rows or nothing at all. The bitmap
	 * is sized from the last target row, so the list is expected in ascending order and must not
	 * be empty.
	 */
	protected TIntArrayList getBatchOuterReferencingRows(IRecordSetView records, TIntList targetRows, IPrimaryRecordIndex targetIndex) {
		final TIntArrayList referencingRows = new TIntArrayList(targetRows.size() + 10);

		final IRowsIterator rowIterator = new RecordSetRowsIterator(records);
		final ChunkedBitmap targetRowsBitmap = new ChunkedBitmap(targetRows.get(targetRows.size() - 1));
		targetRows.forEach(value -> {
			targetRowsBitmap.set(value);
			return true;
		});
		while (rowIterator.hasNextRow()) {
			int row = rowIterator.nextRow();
			int pos = this.getReferencedRow(targetIndex, row);
			// Unmapped rows are kept as well as rows hitting a listed target row.
			if ((pos == Integer.MAX_VALUE) || targetRowsBitmap.get(pos)) {
				referencingRows.add(row);
			}
		}
		return referencingRows;
	}

	/**
	 * Gets the rows of the owning partition record referencing nothing (absent rows of the targeted partition).
	 * 
	 * @param records
	 * @param targetIndex
	 * @return
	 */
	protected TIntArrayList getBatchOuterReferencingRows(IRecordSetView records, IPrimaryRecordIndex targetIndex) {
		final TIntArrayList referencingRows = new TIntArrayList();

		final IRowsIterator rowIterator = new RecordSetRowsIterator(records);
		while (rowIterator.hasNextRow()) {
			int row = rowIterator.nextRow();
			int pos = this.getReferencedRow(targetIndex, row);
			
			if ((pos == Integer.MAX_VALUE) ) {
				referencingRows.add(row);
			}
		}
		return referencingRows;
	}

	/**
	 * Destroys the internal structures of the reference.
	 * 
	 * @return
	 */
	@Override
	public Runnable destroy() {
		// One destroy action per chunk, merged so that the caller runs them together once no
		// reader can still see the mapping.
		final List<Runnable> toDestroy = new ArrayList<Runnable>(this.mapping.getChunkCount());
		for (int chunkId = 0; chunkId < this.mapping.getChunkCount(); chunkId++) {
			toDestroy.add(this.mapping.destroy(chunkId));
		}
		return ActiveCollector.merge(toDestroy);
	}

	/**
	 * Destroy all metadata and removes any reference to underlying stores to allow garbage collection
	 */
	@Override
	public void drop() {
		// Releases every link to versions, index and target partitions; the mapping itself is
		// freed only through destroy.
		this.head = null;
		this.transaction = null;
		this.droppedTarget.set(null);
		this.mvIndex = null;
		this.mvTargetPartition = null;

	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" + this.reference.getMetadata().getName() + ", from " + this.mvOwnerPartition + " to "
				+ this.mvTargetPartition + "}";
	}


	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
				.withChild(this.mapping.getMemoryStatistic())
				.withName("Reference")
				.withCreatorClass(this.getClass())
				.withAttribute("referenceName", this.reference.getMetadata().getName())
				.withAttribute("fromStoreName", this.mvOwnerPartition.getStoreMetadata().getName())
				.withAttribute("fromStorePartitionId", this.mvOwnerPartition.getPartitionId())
				.withAttribute("toStoreName", this.mvTargetPartition.getStoreMetadata().getName())
				.withAttribute("toStorePartitionId", this.mvTargetPartition.getPartitionId())
				.withAttribute("class", this.getClass().getSimpleName())
				.build();
	}

	/**
	 * A version of a reference to a primary index.
	 */
	public abstract class AConcreteReferenceVersion implements IConcreteReferenceVersion {

		/** The target partition version. */
		protected IStorePartitionVersion targetPartition;
		/** The owner partition version. */
		protected IStorePartitionVersion ownerPartition;
		/** The target index version. */
		protected IPrimaryRecordIndexVersion indexVersion;
		/** The epoch of this version. */
		protected final IEpoch epoch;

		/**
		 * Constructs the {@link AConcreteReferenceVersion}.
		 * 
		 * @param epoch Contains metadata such as the id of the epoch containing the change being committed.
		 */
		public AConcreteReferenceVersion(IEpoch epoch) {
			if (epoch == null) {
				throw new NullPointerException("Epoch cannot be null.");
			}
			this.epoch = epoch;
		}

		@Override
		public IReference<? extends IStore<?, ?>> getReference() {
			return AMultiVersionDirectConcreteReference.this.reference;
		}

		@Override
		public IPrimaryRecordIndex getTargetIndex() {
			return this.indexVersion;
		}

		@Override
		public void retrieveVersions() {
			// The owner must be exactly at this epoch, whereas target partition and index may lag
			// behind it, but never be ahead.
			long epoch = this.getEpochId();

			final IStorePartitionVersion owner = AMultiVersionDirectConcreteReference.this.mvOwnerPartition.getMostRecentVersion();
			if (epoch != owner.getEpochId()) {
				throw new IllegalStateException("Expected " + epoch + ", was " + owner.getEpochId());
			}

			final IStorePartitionVersion target = AMultiVersionDirectConcreteReference.this.mvTargetPartition.getMostRecentVersion();
			if (epoch < target.getEpochId()) {
				throw new IllegalStateException("Expected " + epoch + ", was " + target.getEpochId());
			}

			final IPrimaryRecordIndexVersion indexVersion = AMultiVersionDirectConcreteReference.this.mvIndex.getMostRecentVersion();
			if (epoch < indexVersion.getEpochId()) {
				throw new IllegalStateException("Expected " + epoch + ", was " + indexVersion.getEpochId());
			}

			// The fields are set only after every check passes, so a failed check leaves the
			// previous versions in place.
			this.targetPartition = target;
			this.ownerPartition = owner;
			this.indexVersion = indexVersion;

		}

		@Override
		public IStorePartitionView getTargetPartition() {
			assert this.targetPartition != null;
			return this.targetPartition;
		}

		@Override
		public IStorePartitionVersion getOwnerPartition() {
			assert this.ownerPartition != null;
			return this.ownerPartition;
		}

		@Override
		public int getReferencedRow(int row) {
			return AMultiVersionDirectConcreteReference.this.getReferencedRow(this.indexVersion, row);
		}

		@Override
		public TIntArrayList getOuterReferencingRows(TIntList targetRows) {
			final IRecordSetView records = this.getOwnerPartition().getRecords();
			// A null or empty list asks for the owner rows that reference nothing.
			if (targetRows == null || targetRows.isEmpty()) {
				return AMultiVersionDirectConcreteReference.this.getBatchOuterReferencingRows(records, this.indexVersion);
			} else {
				return AMultiVersionDirectConcreteReference.this.getBatchOuterReferencingRows(records, targetRows, this.indexVersion);
			}
		}

		@Override
		public void transferReferencedRows(int[] owningRows, int[] referencedRows, int numRows) {
			AMultiVersionDirectConcreteReference.this.transferReferencedRows(this.indexVersion, owningRows, referencedRows, numRows);
		}

		@Override
		public long getEpochId() {
			return this.epoch.getId();
		}

		@Override
		public IEpoch getEpoch() {
			return epoch;
		}
	}
	
	/**
	 * Base class for {@link IConcreteReferenceTransaction} implementations.
	 */
	abstract protected class AConcreteReferenceTransaction implements IConcreteReferenceTransaction {

		/** The target partition. */
		protected IStorePartitionView targetPartition;
		/** The owner partition. */
		protected IStorePartitionView ownerPartition;
		/** The reference version backing this transaction. */
		protected IConcreteReferenceVersion refVersion;

		/**
		 * Constructs the {@link AConcreteReferenceTransaction}.
		 * 
		 * @param refVersion
		 */
		public AConcreteReferenceTransaction(IConcreteReferenceVersion refVersion) {
			this.refVersion = refVersion;
		}
		
		@Override
		public IMultiVersionReference getReference() {
			return AMultiVersionDirectConcreteReference.this.reference;
		}

		@Override
		public IPrimaryRecordIndex getTargetIndex() {
			// Prefers the index's open transaction so keys mapped during this transaction can be
			// seen.
			IPrimaryRecordIndex index = AMultiVersionDirectConcreteReference.this.mvIndex.getTransaction();
			
			// No transaction on the index: fall back to its most recent version.
			if(null == index) {
				index = AMultiVersionDirectConcreteReference.this.mvIndex.getMostRecentVersion();
			}
				
			return index;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public IStorePartitionView getTargetPartition() {
			// The target view is resolved once and cached; later transactions opened on the target
			// partition are not picked up.
			IStorePartitionView p = this.targetPartition;
			if (p == null) {
				IStorePartitionTransaction t = AMultiVersionDirectConcreteReference.this.mvTargetPartition.getTransaction();
				
				if(null == t) {
					// Without a target transaction, reads go through a transactional view over the
					// multi-version partition.
					p = new TransactionalStorePartitionView(AMultiVersionDirectConcreteReference.this.mvTargetPartition);
				}
				else {
					p = t;					
				}
				this.targetPartition = p;
			}
			
			return p;
		}

		@Override
		public IStorePartitionView getOwnerPartition() {
			IStorePartitionView p = this.ownerPartition;
			if (p == null) {
				// Reading the owner side opens an owner transaction if none exists.
				p = AMultiVersionDirectConcreteReference.this.mvOwnerPartition.getOrCreateTransaction();
				this.ownerPartition = p;
			}
			return p;
		}

		@Override
		public int getReferencedRow(int row) {
			final IPrimaryRecordIndex index = this.getTargetIndex();
			return AMultiVersionDirectConcreteReference.this.getReferencedRow(index, row);
		}

		@Override
		public TIntArrayList getOuterReferencingRows(TIntList targetRows) {
			final IPrimaryRecordIndex index = this.getTargetIndex();
			final IRecordSetView records = this.getOwnerPartition().getRecords();
			if (targetRows == null || targetRows.isEmpty()) {
				return AMultiVersionDirectConcreteReference.this.getBatchOuterReferencingRows(records, index);
			} else {
				return AMultiVersionDirectConcreteReference.this.getBatchOuterReferencingRows(records, targetRows, index);
			}
		}

		@Override
		public void transferReferencedRows(int[] owningRows, int[] referencedRows, int numRows) {
			final IPrimaryRecordIndex index = this.getTargetIndex();
			AMultiVersionDirectConcreteReference.this.transferReferencedRows(index, owningRows, referencedRows, numRows);
		}

		@Override
		public int getPreviousRow(int ownerRow) {
			// Answers from the version this transaction started on, that is, before any change
			// made in it.
			return this.refVersion.getReferencedRow(ownerRow);
		}

		@Override
		public void ownerUpdated(int ownerRow) {
			final int[] point = this.getOwnerPartition().getRecords().readDictionarizedFields(ownerRow, AMultiVersionDirectConcreteReference.this.reference.getMetadata()
					.getOwnerFields());
			// A null point means the owner fields could not be read, and then the mapping is left
			// unchanged.
			if (point != null) {
				final IPrimaryRecordIndex index = this.getTargetIndex();
				int key = index.getKey(point);
				// A -1 key means the target has no such entry yet; mapping the value reserves a
				// key, so the reference can resolve once the target row arrives.
				if (key == -1) {
					key = index.mapValue(point);
				}
				AMultiVersionDirectConcreteReference.this.mapRow(ownerRow, key);
			}
		}

		@Override
		public void prepareCommit(IEpoch epoch) {
			// Nothing to do		
		}

		@Override
		public void commit(IEpoch epoch) {
			// Nothing to do		
		}

		@Override
		public void rollback() {
			// Nothing to do
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConcreteReferenceTransaction [reference=");
			builder.append(AMultiVersionDirectConcreteReference.this);
			builder.append(']');
			return builder.toString();
		}
	}
}
