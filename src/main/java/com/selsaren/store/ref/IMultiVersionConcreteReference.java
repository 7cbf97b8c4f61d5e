package com.selsaren.store.ref;

import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.IDroppableComponent;
import com.selsaren.store.IMultiVersionStorePartition;

/**
 * IMultiVersionConcreteReference represents the mapping from the owner's store partition
 * records to the target store partition record.
 * It contains an {@link IConcreteReferenceTransaction} and a list of {@link IConcreteReferenceVersion}. It also
 * extends the IDiscardableChunkComponent that allows freeing memory space when an epoch is
 * dropped. It also provides partition information needed to follow partition reassignment.
 */
public interface IMultiVersionConcreteReference extends ITransactionalMultiVersion, IDiscardableChunkComponent, IDroppableComponent {

	/*
	 * Methods override for finer type requirements.
	 */
	
	@Override
	public IConcreteReferenceVersion getMostRecentVersion();
	
	/**
	 * The committed version adds retrieveVersions, which fetches the store partition versions for
	 * that version's epoch.
	 */
	@Override
	public IConcreteReferenceVersion commit(final IEpoch epoch);
	
	/**
	 * The transaction adds getPreviousRow, the last committed target row, and ownerUpdated, which
	 * must be called before the first change to an owner row.
	 */
	@Override
	public IConcreteReferenceTransaction getTransaction();
	
	/**
	 * Same transaction type as getTransaction.
	 */
	@Override
	public IConcreteReferenceTransaction getOrCreateTransaction();
	
	/**
	 * @return The reference for which this instance holds its state. 
	 */
	public IMultiVersionReference getReference();
	
	/**
	 * @return The partition between store that is referenced. 
	 */
	public IMultiVersionStorePartition getTargetPartition();
	
	/**
	 * @return The partition between store that is referencing another store.
	 */
	public IMultiVersionStorePartition getOwnerPartition();
	
	/**
	 * Invalidates this reference and returns a potential runnable to release
	 * the resources taken by the implementation.
	 * @return A possibly null Runnable to release optional resources.
	 */
	public Runnable destroy();

	/**
	 * Replace the concrete reference when the target's partition mapping changes,
	 * @param targetPartition The new target partition.
	 */
	public void updateTarget(IMultiVersionStorePartition targetPartition);

	/**
	 * Rollback the drop operation (remove it from the dropped chunk).
	 */
	public void rollbackDropOperation();
	
}
