package com.selsaren.index.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IPartitionIndexFactory;
import com.selsaren.store.impl.MultiVersionCompositeSecondaryRecordIndex;
import com.selsaren.store.impl.MultiVersionSecondaryRecordIndex;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Partition content factory creating secondary record indexes.
 */
public class SecondaryIndexPartitionFactory extends
		AFieldsPartitionContentFactory<IMultiVersionSecondaryRecordIndex>
		implements IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex> {

	protected final IPartitionContentFactory<IWritableDictionary<?>> dicFactory;
	protected final int chunkSize;

	public SecondaryIndexPartitionFactory(
			final TIntList fields,
			List<String> fieldNames) {
		// No dictionary factory, so every partition gets a composite index, even for a single
		// field.
		this(
				fields,
				null,
				Chunks.DEFAULT_CHUNK_SIZE,
				fieldNames);
	}

	public SecondaryIndexPartitionFactory(
			final TIntList fields,
			final IPartitionContentFactory<IWritableDictionary<?>> dicFactory,
			int chunkSize,
			List<String> fieldNames) {
		super(fields, fieldNames);
		this.dicFactory = dicFactory;
		this.chunkSize = chunkSize;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected IMultiVersionSecondaryRecordIndex createForNewPartition(int partitionId, long epoch) {
		/*
		 * A single field gets a single-field index, several fields a composite one.
		 */
		if (fields.length == 1 && this.dicFactory != null) {
			return createSingleIndex(fields[0], (IWritableDictionary<Integer>) dicFactory.create(partitionId, epoch), chunkSize, fieldNames);
		} else if (this.dicFactory != null) {
			return createCompositeIndex(fields, (IWritableDictionary<int[]>) dicFactory.create(partitionId, epoch), chunkSize, fieldNames);
		} else {
			return createCompositeIndex(fields, null, chunkSize, this.fieldNames);
		}
	}

	/**
	 * Create a new multi-field secondary index instance with the given field assignment, chunk size and field names
	 * @param fields parameter of a multi-field secondary index
	 * @param chunkSize parameter of a multi-field secondary index
	 * @return a new multi-field secondary record index instance 
	 */
	protected IMultiVersionSecondaryRecordIndex createCompositeIndex(int[] fields, IWritableDictionary<int[]> dictionary, int chunkSize, List<String> fieldNames) {
		return new MultiVersionCompositeSecondaryRecordIndex(fields, dictionary, chunkSize, fieldNames);
	}

	/**
	 * Create a new singe-field secondary index instance for the given field index, using the given dictionary (optional) and chunk size
	 * @param fieldIndex parameter of a single-field secondary index
	 * @param dictionary the dictionary that will be used by the index (optional)
	 * @param chunkSize parameter of a single-field secondary index
	 * @return a new single-field secondary index instance for the given field index and dictionary, using the given chunk size
	 */
	protected IMultiVersionSecondaryRecordIndex createSingleIndex(int fieldIndex, IWritableDictionary<Integer> dictionary, int chunkSize, List<String> fieldNames) {
		return new MultiVersionSecondaryRecordIndex(fieldIndex, dictionary, chunkSize, fieldNames);
	}

	@Override
	public IMultiVersionSecondaryRecordIndex removeCache(int partitionId) {
		if (this.dicFactory != null) {
			this.dicFactory.removeCache(partitionId);
		}
		return super.removeCache(partitionId);
	}

	@Override
	public void setCache(int partitionId, IMultiVersionSecondaryRecordIndex object) {
		// A null index clears the dictionary cache of the partition as well.
		IWritableDictionary<?> dict = (object == null) ? null : object.getMostRecentVersion().getDictionary();
		if (this.dicFactory != null) {
			this.dicFactory.setCache(partitionId, dict);
		}
		super.setCache(partitionId, object);
	}

	@Override
	public IMultiVersionSecondaryRecordIndex removeCacheButKeepDictionary(int partitionId) {
		// Skips the dictionary factory so its cached dictionary of the partition is kept.
		return super.removeCache(partitionId);
	}
}
