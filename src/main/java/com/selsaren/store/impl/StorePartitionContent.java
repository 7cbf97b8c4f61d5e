package com.selsaren.store.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.IDroppableComponent;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IStorePartitionContent;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content of a store partition: its records, its key index and its primary and secondary indexes.
 * <p>
 * The key index is handled apart from the other indexes by the partition transaction, so the lists of
 * indexes to write into leave it out even when the index bank also registers it as a primary index.
 */
public class StorePartitionContent implements IStorePartitionContent {

	/** Records of the partition */
	protected final IMultiVersionRecordSet records;

	/** Index on the key fields of the store, null for an append-only store */
	protected final IMultiVersionPrimaryRecordIndex keyIndex;

	/** All the primary indexes, in the order of the store's factories */
	protected final IMultiVersionPrimaryRecordIndex[] primaryIndexes;

	/** All the secondary indexes, in the order of the store's factories */
	protected final IMultiVersionSecondaryRecordIndex[] secondaryIndexes;

	/** Primary indexes written when a record is added or removed (all but the key index) */
	protected final List<IMultiVersionPrimaryRecordIndex> writePrimaryIndexes;

	/** Secondary indexes written when a record is added or removed */
	protected final List<IMultiVersionSecondaryRecordIndex> writeSecondaryIndexes;

	/**
	 * Constructor
	 *
	 * @param records the records of the partition
	 * @param keyIndex the key index, null if the store has no key
	 * @param primaryIndexes the primary indexes by indexed fields
	 * @param secondaryIndexes the secondary indexes by indexed fields
	 */
	public StorePartitionContent(
			IMultiVersionRecordSet records,
			IMultiVersionPrimaryRecordIndex keyIndex,
			Map<TIntList, IMultiVersionPrimaryRecordIndex> primaryIndexes,
			Map<TIntList, IMultiVersionSecondaryRecordIndex> secondaryIndexes) {
		this.records = records;
		this.keyIndex = keyIndex;
		// The arrays follow the iteration order of the maps given.
		this.primaryIndexes = primaryIndexes.values().toArray(new IMultiVersionPrimaryRecordIndex[primaryIndexes.size()]);
		this.secondaryIndexes = secondaryIndexes.values().toArray(new IMultiVersionSecondaryRecordIndex[secondaryIndexes.size()]);

		final List<IMultiVersionPrimaryRecordIndex> writePrimaryIndexes = new ArrayList<>(this.primaryIndexes.length);
		// The test compares instances, so the key index is left out only when the very same object
		// is among the primary indexes.
		for (IMultiVersionPrimaryRecordIndex index : this.primaryIndexes) {
			// The key index is written through the key of the record, never as a field index
			if (index != keyIndex) {
				writePrimaryIndexes.add(index);
			}
		}
		this.writePrimaryIndexes = writePrimaryIndexes;
		// Every secondary index is written; the values are copied into a new list.
		this.writeSecondaryIndexes = new ArrayList<>(secondaryIndexes.values());
	}

	@Override
	public IMultiVersionRecordSet getRecords() {
		return records;
	}

	@Override
	public IMultiVersionPrimaryRecordIndex[] getPrimaryIndexes() {
		return primaryIndexes;
	}

	@Override
	public IMultiVersionSecondaryRecordIndex[] getSecondaryIndexes() {
		return secondaryIndexes;
	}

	@Override
	public IMultiVersionPrimaryRecordIndex getKeyIndex() {
		return keyIndex;
	}

	/**
	 * @return every index of the content once, the key index first
	 */
	protected List<ITransactionalMultiVersion> getIndexes() {
		// The extra slot leaves room for the key index.
		final List<ITransactionalMultiVersion> indexes = new ArrayList<>(1 + primaryIndexes.length + secondaryIndexes.length);
		if (keyIndex != null) {
			// With no key index, as in an append-only store, only the field indexes are returned.
			indexes.add(keyIndex);
		}
		// The key index may also stand among the primary indexes
		indexes.addAll(writePrimaryIndexes);
		indexes.addAll(writeSecondaryIndexes);
		return indexes;
	}

	/**
	 * Commits the records and every index at the given epoch.
	 *
	 * @param epoch the epoch of the commit
	 */
	public void commit(IEpoch epoch) {
		// The records are committed first, then each index in the order of getIndexes().
		records.commit(epoch);
		for (ITransactionalMultiVersion index : getIndexes()) {
			index.commit(epoch);
		}
	}

	/**
	 * Rolls back the ongoing transactions of the records and of every index.
	 */
	public void rollback() {
		// The records are rolled back first, then each index.
		records.rollback();
		for (ITransactionalMultiVersion index : getIndexes()) {
			index.rollback();
		}
	}

	/**
	 * Compresses the records.
	 *
	 * @param destroyOnly whether only the chunks that can be destroyed are handled
	 */
	public void compress(boolean destroyOnly) {
		records.compress(destroyOnly);
	}

	/**
	 * Drops the records and every index: their versions can no longer be used.
	 */
	public void drop() {
		records.drop();
		// Every index must implement IDroppableComponent, or the cast throws after the records are
		// already dropped.
		for (ITransactionalMultiVersion index : getIndexes()) {
			((IDroppableComponent) index).drop();
		}
	}

	/**
	 * Frees the memory held by the records and the indexes.
	 *
	 * @return the action releasing the memory
	 */
	public Runnable destroy() {
		final List<Runnable> toDestroy = new ArrayList<>();
		toDestroy.add(records.destroy());
		for (ITransactionalMultiVersion index : getIndexes()) {
			// Anything that is not a primary index is taken for a secondary index; the key index
			// is a primary index.
			if (index instanceof IMultiVersionPrimaryRecordIndex) {
				toDestroy.add(((IMultiVersionPrimaryRecordIndex) index).destroy());
			} else {
				toDestroy.add(((IMultiVersionSecondaryRecordIndex) index).destroy());
			}
		}
		// The action frees the records first, then the indexes in the order of getIndexes().
		return ActiveCollector.merge(toDestroy);
	}

}
