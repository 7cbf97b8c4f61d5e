package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IPartitionIndexFactory;
import com.selsaren.store.impl.MultiVersionCompositePrimaryRecordIndex;
import com.selsaren.store.impl.MultiVersionPrimaryRecordIndex;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * @see MultiVersionPrimaryRecordIndex
 * @see MultiVersionCompositePrimaryRecordIndex
 */
public class PrimaryIndexPartitionFactory extends
		AFieldsPartitionContentFactory<IMultiVersionPrimaryRecordIndex>
		implements IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> {

	protected final IPartitionDictionaryFactory<IWritableDictionary<?>> dicFactory;
	protected final int chunkSize;

	/**
	 * NB: It is highly recommended to call the similar constructor with a dictionary factory to speed up the indexing of records in the recordstore.
	 *
	 * @param fields
	 * @param chunkSize
	 * @param fieldNames
	 */
	public PrimaryIndexPartitionFactory(final TIntList fields, int chunkSize, List<String> fieldNames) {
		// Without a dictionary factory, even a single field gets a composite index.
		this(fields, null, chunkSize, fieldNames);
	}

	public PrimaryIndexPartitionFactory(
			final TIntList fields,
			final IPartitionDictionaryFactory<IWritableDictionary<?>> dictionaryFactory,
			int chunkSize,
			List<String> fieldNames) {
		super(fields, fieldNames);
		this.dicFactory = dictionaryFactory;
		this.chunkSize = chunkSize;
	}

	/**
	 * Inform the dictionary factory that we are now going to use multiple dictionaries.
	 * This effectively switches to another way of caching the dictionaries.
	 * @param isShared
	 */
	public void setShared(boolean isShared) {
		if (this.dicFactory != null) {
			// Without a dictionary factory there is no cache to switch, so the call does nothing.
			this.dicFactory.setShared(isShared);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IMultiVersionPrimaryRecordIndex createForNewPartition(int partitionId, long epoch) {
		/*
		 * A single field gets a single-field index, several fields a composite one.
		 */
		if (fields.length == 1 && dicFactory != null) {
			return createSingleIndex(fields[0], (IWritableDictionary<Integer>) dicFactory.create(partitionId, epoch), chunkSize, fieldNames);
		}

		if (dicFactory != null) {
			return createCompositeIndex(fields, (IWritableDictionary<int[]>) dicFactory.create(partitionId, epoch), chunkSize, fieldNames);
		}

		return createCompositeIndex(fields, null, chunkSize, fieldNames);
	}

	/**
	 * Create a new multi-field primary index instance with the given field assignment, chunk size and field names
	 * @param fields parameter of a multi-field primary index
	 * @param dictionary the dictionary that will be used by the index (optional)
	 * @param chunkSize parameter of a multi-field primary index
	 * @param fieldNames field names for this index
	 * @return a new multi-field primary record index instance
	 */
	protected IMultiVersionPrimaryRecordIndex createCompositeIndex(int[] fields, IWritableDictionary<int[]> dictionary, int chunkSize, List<String> fieldNames) {
		return new MultiVersionCompositePrimaryRecordIndex(fields, dictionary, chunkSize, fieldNames);
	}

	/**
	 * Create a new singe-field primary index instance for the given field index, using the given dictionary (optional) and chunk size
	 * @param fieldIndex parameter of a single-field primary index
	 * @param dictionary the dictionary that will be used by the index (optional)
	 * @param chunkSize parameter of a single-field primary index
	 * @return a new single-field primary index instance for the given field index and dictionary, using the given chunk size
	 */
	protected IMultiVersionPrimaryRecordIndex createSingleIndex(int fieldIndex, IWritableDictionary<Integer> dictionary, int chunkSize, List<String> fieldNames) {
		return new MultiVersionPrimaryRecordIndex(fieldIndex, dictionary, chunkSize, fieldNames);
	}
	
	@Override
	public IMultiVersionPrimaryRecordIndex removeCache(int partitionId) {
		if (this.dicFactory != null) {
			this.dicFactory.removeCache(partitionId);
		}
		return super.removeCache(partitionId);
	}

	@Override
	public void setCache(int partitionId, IMultiVersionPrimaryRecordIndex object) {
		// A null index clears the dictionary cache of the partition alongside the index cache.
		IWritableDictionary<?> dict = (object == null) ? null : object.getMostRecentVersion().getDictionary();
		if (this.dicFactory != null) {
			this.dicFactory.setCache(partitionId, dict);
		}
		super.setCache(partitionId, object);
	}

	@Override
	public IMultiVersionPrimaryRecordIndex removeCacheButKeepDictionary(int partitionId) {
		// Skips the dictionary factory so the cached dictionary of the partition survives for
		// reuse.
		return super.removeCache(partitionId);
	}
}
