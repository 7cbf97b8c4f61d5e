/*
 * Index bank that builds one primary index factory over the store's key fields and offers no other
 * primary or secondary indexes, whatever store name is asked for.
 */
package com.selsaren.store.impl;

import com.selsaren.index.IIndexBank;
import com.selsaren.index.impl.PrimaryIndexPartitionFactory;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IPartitionIndexFactory;
import com.selsaren.store.IStoreFormat;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default IndexBank for keyed stores
 */
public class KeyedStoreIndexBank implements IIndexBank {

	/** Factory of the index on the key fields */
	protected final IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> keyIndex;

	/**
	 * @param storeFormat
	 */
	public KeyedStoreIndexBank(IStoreFormat storeFormat) {
		this(storeFormat, 128);
	}

	/**
	 * @param storeFormat
	 * @param chunkSize
	 */
	public KeyedStoreIndexBank(IStoreFormat storeFormat, int chunkSize) {
		// Capacity is the number of key fields; Integer.MIN_VALUE is the list's no-entry value.
		TIntList fields = new TIntArrayList(storeFormat.getKeyFields().length, Integer.MIN_VALUE);
		fields.add(storeFormat.getKeyFields());
		final List<String> fieldNames = new ArrayList<>(fields.size());
		// Resolves each key field index to its record-format name in list order, so the name at
		// position i in fieldNames belongs to the field at position i in fields.
		fields.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int value) {
				fieldNames.add(storeFormat.getRecordFormat().getFieldName(value));
				return true;
			}
		});

		keyIndex = new PrimaryIndexPartitionFactory(fields, chunkSize, fieldNames);
	}

	@Override
	public IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> getKeyIndex(String storeName) {
		// Returns the same factory instance for every store name; the argument is ignored.
		return keyIndex;
	}

	@Override
	public LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>> getPrimaryIndexes(String storeName) {
		// Returns a fresh empty map on each call, unlike the shared empty map from
		// getSecondaryIndexes.
		return new LinkedHashMap<>();
	}

	@Override
	public Map<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>> getSecondaryIndexes(String storeName) {
		return Collections.emptyMap();
	}


}
