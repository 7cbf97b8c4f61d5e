/*
 * Records, for each value of one int key field, the row currently holding it in a multi-version
 * integer array. An Integer dictionary maps the field value to a slot, and that slot stores the
 * row. Reads resolve the value with getPosition and read the slot from a supplied array snapshot,
 * returning Integer.MAX_VALUE for an unknown value; writes go through the inner transaction, which
 * maps the value, stores the new row and returns the slot's earlier content. Point-based overloads
 * use only the first array element.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BufferIntegerDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

public class MultiVersionPrimaryRecordIndex extends AMultiVersionPrimaryRecordIndex {
	/**
	 * Record field position of the single key column read by lookups and the transaction.
	 */
	protected final int keyField;
	/**
	 * Maps key field values to slots of the delegate array; shared by reads and the transaction.
	 */
	protected final IWritableDictionary<Integer> dic;

	/**
	 * Create MultiVersionPrimaryRecordIndex with default chunk size and dictionary
	 *
	 * @param keyField
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionPrimaryRecordIndex(
			int keyField,
			List<String> fieldNames) {
		// A null dictionary makes the main constructor create a BufferIntegerDictionary.
		this(
				keyField,
				null,
				Chunks.DEFAULT_CHUNK_SIZE,
				fieldNames);
	}

	/**
	 * Create new empty MultiVersionPrimaryRecordIndex with provided chunk size
	 *
	 * @param keyField
	 * @param dictionary
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionPrimaryRecordIndex(
			int keyField,
			IWritableDictionary<Integer> dictionary,
			int chunkSize,
			List<String> fieldNames) {
		this(
				new MultiVersionIntegerArray(
						chunkSize, false
				),
				keyField,
				dictionary,
				fieldNames);
	}

	/**
	 * Wrap existing {@link IMultiVersionIntegerArray} in a MultiVersionPrimaryRecordIndex
	 *
	 * @param delegate
	 * @param keyField
	 * @param dictionary
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionPrimaryRecordIndex(
			IMultiVersionIntegerArray delegate,
			int keyField,
			IWritableDictionary<Integer> dictionary,
			List<String> fieldNames
	) {
		super(delegate, fieldNames);
		this.keyField = keyField;
		if (dictionary != null) {
			this.dic = dictionary;
		} else {
			// destroy() later destroys whichever dictionary is held here, whether supplied or
			// created on this line.
			this.dic = new BufferIntegerDictionary(15);
		}
	}

	@Override
	public MultiVersionIntegerArray getDelegate() {
		// The delegate must be a MultiVersionIntegerArray even though the constructor accepts the
		// interface, or this cast throws ClassCastException.
		return (MultiVersionIntegerArray) delegate;
	}

	@Override
	protected int getRow(IRecordReader record, IIntegerArray indexData) {
		return getRowFromKeyField(record.readInt(keyField), indexData);
	}

	/**
	 * Integer.MAX_VALUE is the "no row" result: if dic places value 42 at position 3 and slot 3
	 * holds 17, this returns 17, while a value never mapped returns Integer.MAX_VALUE.
	 */
	protected int getRowFromKeyField(int keyFieldValue, IIntegerArray indexData) {
		final int key = dic.getPosition(keyFieldValue);
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	@Override
	protected int getRow(int[] point, IIntegerArray indexData) {
		// The point must hold exactly one value; this is only checked with assertions enabled, and
		// further elements are not read.
		assert point.length == 1;
		return getRowFromKeyField(point[0], indexData);
	}


	/**
	 * Takes an already resolved key; -1 gives the same Integer.MAX_VALUE result as an unmapped
	 * value.
	 */
	@Override
	protected int getRow(int key, IIntegerArray indexData) {
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	/**
	 * Uses map, the call the transaction uses when writing, whereas getKey uses getPosition and
	 * can return -1.
	 */
	@Override
	protected int mapValue(int[] point) {
		return dic.map(point[0]);
	}

	@Override
	protected int getKey(int[] point, IIntegerArray indexData) {
		return dic.getPosition(point[0]);
	}

	@Override
	protected IWritableDictionary<?> getDictionary() {
		return dic;
	}

	@Override
	public int[] getKeyFields() {
		// A new array is built on each call, so callers changing it cannot alter keyField.
		return new int[]{keyField};
	}

	@Override
	public Runnable destroy() {
		// Merges the delegate's destroy task with one that destroys the dictionary when run.
		return ActiveCollector.merge(
				getDelegate().destroy(),
				destroyer(dic)
		);
	}

	static Runnable destroyer(final IWritableDictionary<Integer> dic) {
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
		// Clears the base class's latest version and open transaction before dropping the
		// delegate; the dictionary is not dropped here.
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

	/**
	 * Writes row numbers into the delegate array through the base class's delegateTransaction.
	 */
	protected class PrimaryRecordTransaction extends APrimaryRecordTransaction {

		public PrimaryRecordTransaction(IIntegerArrayTransaction delegateTransaction) {
			super(delegateTransaction);
		}

		@Override
		public int index(IRecordReader record, int row) {
			return indexPoint(record.readInt(keyField), row);
		}

		@Override
		public int index(int[] record, int row) {
			return indexPoint(record[0], row);
		}

		/**
		 * Example: if value 42 maps to slot 3 holding row 17, indexing row 20 sets slot 3 to 20
		 * and returns 17, telling the caller which row the key replaced.
		 */
		public int indexPoint(int record, int row) {
			final IWritableDictionary<Integer> keyDic = MultiVersionPrimaryRecordIndex.this.dic;
			final int key = keyDic.map(record);

			final int previousValue = delegateTransaction.getValue(key);
			delegateTransaction.set(key, row);

			return previousValue;
		}
	}
}
