/*
 * Indexes rows by the value of one int field, allowing many rows per value, using an Integer
 * dictionary to turn each value into a key of a multi-version linked index delegate. Lookups
 * resolve the value with getPosition and return sorted rows from a supplied index snapshot, or
 * null for a value never indexed. The inner transaction resolves the field value and links or
 * unlinks the row under that key. Chunk discard, memory statistics and destruction are forwarded
 * to the delegate and the dictionary.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BufferIntegerDictionary;
import com.selsaren.index.IIndex;
import com.selsaren.index.IIndexTransaction;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.index.impl.MultiVersionLazyDeleteLinkedIndex;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.store.ISecondaryRecordIndexTransaction;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

public class MultiVersionSecondaryRecordIndex extends AMultiVersionSecondaryRecordIndex implements IDiscardableChunkComponent {
	/**
	 * Record field position whose int value is indexed.
	 */
	protected final int field;
	/**
	 * Shared by lookups and transactions; maps field values to keys of the delegate index.
	 */
	protected final IWritableDictionary<Integer> dic;

	/**
	 * Create new MultiVersionSecondaryRecordIndex with the provided dictionary
	 *
	 * @param field
	 * @param dictionary
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionSecondaryRecordIndex(
			int field,
			IWritableDictionary<Integer> dictionary,
			int chunkSize,
			List<String> fieldNames) {
		// A null dictionary is passed on and replaced with a default BufferIntegerDictionary by
		// the next constructor.
		this(
				new MultiVersionLazyDeleteLinkedIndex(chunkSize, false)
				,
				field,
				dictionary,
				fieldNames);
	}

	/**
	 * Wrap existing MultiVersionIndex in a MultiVersionSecondaryRecordIndex
	 *
	 * @param delegate
	 * @param field
	 * @param dictionary
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionSecondaryRecordIndex(
			IMultiVersionIndex delegate,
			int field,
			IWritableDictionary<Integer> dictionary,
			List<String> fieldNames) {
		super(delegate, fieldNames);
		this.field = field;
		if (dictionary != null) {
			this.dic = dictionary;
		} else {
			// destroy() later destroys whichever dictionary is held, supplied or created here.
			this.dic = new BufferIntegerDictionary();
		}
	}

	@Override
	protected TIntArrayList getRows(IIndex index, IRecordReader record) {
		return getRows(index, record.readInt(field));
	}

	/**
	 * Takes the raw field value, not a key: the value is resolved with getPosition, and one that
	 * was never indexed returns null rather than an empty list.
	 */
	protected TIntArrayList getRows(IIndex index, int position) {
		final int key = dic.getPosition(position);
		if (key == -1) {
			return null;
		}
		return index.getValuesSorted(key);
	}

	@Override
	protected TIntArrayList getRows(IIndex index, int[] point) {
		// The point must hold exactly one value; checked only with assertions enabled.
		assert point.length == 1;
		return getRows(index, point[0]);
	}

	@Override
	protected IWritableDictionary<?> getDictionary() {
		return dic;
	}

	@Override
	protected ISecondaryRecordIndexTransaction createNewTransaction(IIndexTransaction delegateTransaction) {
		return new SecondaryRecordIndexTransaction(delegateTransaction);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		return getDelegate().discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return getDelegate().isChunkDiscarded(chunkId);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports one "Index" node with the delegate and the dictionary as children, tagged with
		// the class name and field names.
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

	@Override
	public Runnable destroy() {
		// The dictionary is destroyed only when the returned merged Runnable runs.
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

	protected class SecondaryRecordIndexTransaction extends ASecondaryRecordIndexTransaction {

		public SecondaryRecordIndexTransaction(IIndexTransaction delegateTransaction) {
			super(delegateTransaction);
		}

		@Override
		public void index(IRecordReader record, int row) {
			// map gives the value a key the first time it is indexed, so later rows with the same
			// value are linked under that key.
			final IWritableDictionary<Integer> keyDic = MultiVersionSecondaryRecordIndex.this.dic;
			final int keyField = MultiVersionSecondaryRecordIndex.this.field;
			final int key = keyDic.map(record.readInt(keyField));

			delegateTransaction.index(key, row);
		}

		@Override
		public void remove(IRecordReader record, int deletionRow) {
			final IWritableDictionary<Integer> keyDic = MultiVersionSecondaryRecordIndex.this.dic;
			final int keyField = MultiVersionSecondaryRecordIndex.this.field;
			// Removal resolves the key with map, the same call index uses, so the key matches the
			// one the row was linked under.
			final int key = keyDic.map(record.readInt(keyField));
			assert key != -1;
			delegateTransaction.remove(key, deletionRow);
		}
	}

}
