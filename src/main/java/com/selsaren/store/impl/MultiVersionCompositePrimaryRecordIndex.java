package com.selsaren.store.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BucketedIntegerArrayDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

/**
 * Multiversion primary record index on composite keys
 */
public class MultiVersionCompositePrimaryRecordIndex extends AMultiVersionPrimaryRecordIndex {
	protected final int[] keyFields;
	protected final IWritableDictionary<int[]> dic;

	/**
	 * Create new empty MultiVersionCompositePrimaryRecordIndex with default chunk size
	 *
	 * @param store
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositePrimaryRecordIndex(
			IMultiVersionStore store,
			List<String> fieldNames) {
		this(
				store,
				Chunks.DEFAULT_CHUNK_SIZE,
				fieldNames);
	}

	/**
	 * Create new empty MultiVersionCompositePrimaryRecordIndex with provided chunk size
	 *
	 * @param store
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositePrimaryRecordIndex(
			IMultiVersionStore store,
			int chunkSize,
			List<String> fieldNames) {
		// The key fields come from the store format; passing null for the dictionary makes the
		// main constructor create its own.
		this(
				store.getMetadata()
						.getStoreFormat()
						.getKeyFields(),
				null,
				chunkSize,
				fieldNames);
	}

	/**
	 * Create new empty MultiVersionCompositePrimaryRecordIndex with provided chunk size and dictionary
	 *
	 * @param keyFields
	 * @param dictionary
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositePrimaryRecordIndex(
			int[] keyFields,
			IWritableDictionary<int[]> dictionary,
			int chunkSize,
			List<String> fieldNames) {
		this(new MultiVersionIntegerArray(
						chunkSize, false
				),
				keyFields,
				dictionary,
				fieldNames);
	}

	/**
	 * Create MultiVersionCompositePrimaryRecordIndex wrapping the provided delegate array, with keyFields and dictionary
	 *
	 * @param delegate
	 * @param keyFields
	 * @param dictionary
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositePrimaryRecordIndex(
			IMultiVersionIntegerArray delegate,
			int[] keyFields,
			IWritableDictionary<int[]> dictionary,
			List<String> fieldNames
	) {
		super(delegate, fieldNames);
		this.keyFields = keyFields;
		if (dictionary != null) {
			this.dic = dictionary;
		} else {
			// With no dictionary supplied, a fresh one is sized to the number of key fields, so
			// every point passed to it must have exactly keyFields.length entries.
			this.dic = new BucketedIntegerArrayDictionary(keyFields.length);
		}
	}

	/**
	 * Reads the given fields of the record, in the order listed, into a new array; for fields {3,
	 * 0} the result is {readInt(3), readInt(0)}, so key order must match the order the dictionary
	 * was filled with.
	 */
	public static final int[] createBuffer(IRecordReader record, int[] fields) {
		final int[] buffer = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			final int k = fields[i];
			buffer[i] = record.readInt(k);
		}
		return buffer;
	}


	@Override
	public MultiVersionIntegerArray getDelegate() {
		return (MultiVersionIntegerArray) delegate;
	}

	@Override
	protected int getRow(IRecordReader record, IIntegerArray indexData) {
		return getRow(createBuffer(record, keyFields), indexData);
	}

	@Override
	protected int getRow(int[] point, IIntegerArray indexData) {
		final int key = dic.getPosition(point);
		// A key the dictionary has never seen yields Integer.MAX_VALUE rather than a row, so
		// callers must treat that value as "no record for this key".
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	@Override
	protected int getRow(int key, IIntegerArray indexData) {
		// Key is a dictionary position already resolved by the caller; -1 means the key is absent
		// and maps to the same Integer.MAX_VALUE sentinel.
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	@Override
	protected int mapValue(int[] point) {
		return dic.map(point);
	}

	@Override
	protected int getKey(int[] point, IIntegerArray indexData) {
		return dic.getPosition(point);
	}

	@Override
	protected IWritableDictionary<?> getDictionary() {
		return dic;
	}

	@Override
	public int[] getKeyFields() {
		return keyFields;
	}

	@Override
	public Runnable destroy() {
		// The array and the dictionary are released together; the returned Runnable does the work
		// and nothing is freed until it runs.
		return ActiveCollector.merge(
				getDelegate().destroy(),
				destroyer(dic)
		);
	}

	static Runnable destroyer(final IWritableDictionary<int[]> dic) {
		return new Runnable() {
			@Override
			public void run() {
				dic.destroy();
			}
		};
	}

	@Override
	protected IPrimaryRecordIndexTransaction createNewTransaction(IIntegerArrayTransaction delegateTransaction) {
		return new PrimaryRecordTransaction(delegateTransaction);
	}

	@Override
	public void drop() {
		// Dropping clears the latest version and open transaction before dropping the array, but
		// leaves the dictionary in place.
		this.latest = null;
		this.transaction = null;
		getDelegate().drop();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
				.withChildren(
						getDelegate().getMemoryStatistic(),
						dic.getMemoryStatistic()
				)
				.withName("Index")
				.withCreatorClass(getClass())
				.withAttribute(
						"class",
						getClass().getName()
				)
				.withAttribute(
						"fields",
						fieldNames.toArray(new String[0])
				)
				.build();
	}

	protected class PrimaryRecordTransaction extends APrimaryRecordTransaction {

		public PrimaryRecordTransaction(IIntegerArrayTransaction delegateTransaction) {
			super(delegateTransaction);
		}

		@Override
		public int index(IRecordReader record, int row) {
			return index(createBuffer(record, keyFields), row);
		}

		@Override
		public int index(int[] record, int row) {

			final IWritableDictionary<int[]> keyDic = MultiVersionCompositePrimaryRecordIndex.this.dic;
			// map assigns a new dictionary position to an unseen key, so indexing a key always
			// succeeds; reads use getPosition instead, which never adds a key.
			final int key = keyDic.map(record);

			// The old row is read before it is overwritten so the caller learns whether this key
			// already pointed at a record and which one.
			final int previousValue = delegateTransaction.getValue(key);
			delegateTransaction.set(key, row);

			return previousValue;
		}
	}

}
