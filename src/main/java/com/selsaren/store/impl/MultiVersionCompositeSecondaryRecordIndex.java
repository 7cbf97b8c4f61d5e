/*
 * Maps each record's values in a chosen set of int fields to one int key through a dictionary of
 * int arrays, and files row numbers under that key in a multi-version delegate index, so many rows
 * can share one key. Lookups build the value buffer with the composite primary index's
 * createBuffer helper, resolve it with getPosition, and read sorted rows from the index snapshot
 * they are given. Writes go through the inner transaction class, which resolves the key and passes
 * key and row to the delegate transaction. Chunk discard, memory statistics and destruction are
 * forwarded to the delegate and the dictionary.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BucketedIntegerArrayDictionary;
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

public class MultiVersionCompositeSecondaryRecordIndex extends AMultiVersionSecondaryRecordIndex implements IDiscardableChunkComponent {

	/**
	 * Record field positions read, in this order, to fill each key buffer; fields {3,7} give
	 * buffers of the form [value of field 3, value of field 7].
	 */
	protected final int[] fields;
	/**
	 * Shared by every lookup and transaction of this index; turns a buffer of field values into
	 * the int key under which rows are stored in the delegate.
	 */
	protected final IWritableDictionary<int[]> dic;

	/**
	 * Create MultiVersionCompositeSecondaryRecordIndex with defaults values for dictionary and chunk size
	 *
	 * @param fields
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositeSecondaryRecordIndex(
			int[] fields,
			List<String> fieldNames) {
		// A null dictionary makes the main constructor create a BucketedIntegerArrayDictionary
		// whose width is fields.length.
		this(
				fields,
				null,
				Chunks.DEFAULT_CHUNK_SIZE,
				fieldNames
		);
	}

	/**
	 * Create MultiVersionCompositeSecondaryRecordIndex
	 *
	 * @param fields
	 * @param dictionary
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositeSecondaryRecordIndex(
			int[] fields,
			IWritableDictionary<int[]> dictionary,
			int chunkSize,
			List<String> fieldNames) {
		this(
				new MultiVersionLazyDeleteLinkedIndex(
						chunkSize,
						false
				),
				fields,
				dictionary,
				chunkSize,
				fieldNames
		);
	}

	/**
	 * Wrap existing MultiVersionIndex in a MultiVersionCompositeSecondaryRecordIndex
	 *
	 * @param delegate
	 * @param fields
	 * @param dictionary
	 * @param chunkSize
	 * @param fieldNames human readable name of the store index fields field
	 */
	public MultiVersionCompositeSecondaryRecordIndex(
			IMultiVersionIndex delegate,
			int[] fields,
			IWritableDictionary<int[]> dictionary,
			int chunkSize,
			List<String> fieldNames) {
		super(delegate, fieldNames);

		// Fields must be non-null and non-empty; this is only checked when the JVM runs with
		// assertions enabled.
		assert fields != null && fields.length > 0;
		this.fields = fields;
		// A supplied dictionary is kept by reference; destroy() later destroys whichever
		// dictionary is held, supplied or created here.
		if (dictionary != null) {
			this.dic = dictionary;
		} else {
			this.dic = new BucketedIntegerArrayDictionary(fields.length);
		}
	}

	@Override
	protected TIntArrayList getRows(IIndex index, IRecordReader record) {
		// Builds a fresh buffer from the record, e.g. fields {3,7} read readInt(3) and readInt(7),
		// then delegates to the point lookup.
		return getRows(index, MultiVersionCompositePrimaryRecordIndex.createBuffer(record, fields));
	}

	@Override
	protected TIntArrayList getRows(IIndex index, int[] point) {
		// Lookups use getPosition while writes use map; -1 means this value combination has no
		// key, and the caller then gets null rather than an empty list.
		final int key = dic.getPosition(point);
		if (key == -1) {
			return null;
		}
		// Rows are read from the index passed in, not from the delegate, so the caller decides
		// which version is queried.
		return index.getValuesSorted(key);
	}

	@Override
	protected IWritableDictionary<?> getDictionary() {
		return dic;
	}

	@Override
	protected ISecondaryRecordIndexTransaction createNewTransaction(IIndexTransaction delegateTransaction) {
		return new SecondaryRecordIndexTransaction(delegateTransaction);
	}

	/**
	 * Both chunk-discard calls go straight to the delegate; the dictionary is not touched by them.
	 */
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
		// this class name and the human readable field names.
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
		// The dictionary is destroyed only when the returned merged Runnable runs, alongside the
		// delegate's own destroy task.
		return ActiveCollector.merge(
				getDelegate().destroy(),
				destroyer(dic)
		);
	}

	/**
	 * Defers dic.destroy() into a Runnable so it can be merged with other cleanup tasks.
	 */
	static Runnable destroyer(final IWritableDictionary<int[]> dic) {
		return new Runnable() {
			@Override
			public void run() {
				dic.destroy();
			}
		};
	}

	/**
	 * Turns a record into its key and forwards key and row to the delegate transaction held by the
	 * base class.
	 */
	protected class SecondaryRecordIndexTransaction extends ASecondaryRecordIndexTransaction {

		public SecondaryRecordIndexTransaction(IIndexTransaction delegateTransaction) {
			super(delegateTransaction);
		}

		@Override
		public void index(IRecordReader record, int row) {
			// Resolves the key with map, so indexing the first row whose fields hold, say, [5,9]
			// gives that combination a key, and later rows with [5,9] are linked under the same
			// key.
			final IWritableDictionary<int[]> keyDic = MultiVersionCompositeSecondaryRecordIndex.this.dic;
			final int[] keyFields = MultiVersionCompositeSecondaryRecordIndex.this.fields;
			final int key = keyDic.map(MultiVersionCompositePrimaryRecordIndex.createBuffer(record, keyFields));
			delegateTransaction.index(key, row);
		}

		@Override
		public void remove(IRecordReader record, int deletionRow) {
			final IWritableDictionary<int[]> keyDic = MultiVersionCompositeSecondaryRecordIndex.this.dic;
			final int[] keyFields = MultiVersionCompositeSecondaryRecordIndex.this.fields;
			// Removal only looks the key up with getPosition, so the record's combination must
			// already have been indexed; the assert checks this when assertions are enabled.
			final int key = keyDic.getPosition(MultiVersionCompositePrimaryRecordIndex.createBuffer(record, keyFields));
			assert key != -1;
			delegateTransaction.remove(key, deletionRow);
		}
	}
}
