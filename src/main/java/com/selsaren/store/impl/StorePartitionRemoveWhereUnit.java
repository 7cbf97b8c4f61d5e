package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.query.ICompiledQuery;

/**
 * Work unit removing from a store partition the records matching a batch of queries.
 */
public class StorePartitionRemoveWhereUnit implements IStorePartitionWorkUnit {

	/** The queries whose matching records are removed */
	protected final QueryBatch queries;

	/**
	 * Constructor
	 *
	 * @param batchSize the maximum number of queries of the unit
	 */
	public StorePartitionRemoveWhereUnit(int batchSize) {
		// The batch size is the capacity of the array of queries.
		this.queries = new QueryBatch(batchSize);
	}

	@Override
	public boolean consume(Object query, WorkType type) {
		// Other work types are refused, so they are not mixed into this unit.
		if (type == WorkType.RemoveWhere) {
			// This is checked only when assertions are enabled; a null query would otherwise fail
			// only in run().
			assert query != null;
			// Same protocol as the record units: false once the unit is full or read-only
			return queries.add((ICompiledQuery) query) < queries.batchSize;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return queries.isEmpty();
	}

	@Override
	public int getImpactSize() {
		// The impact counts queries, not removed records, because the records matched are known
		// only once the queries run.
		return queries.getLength();
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact) {
		final ICompiledQuery[] elements = queries.elements;
		final int length = queries.getLength();
		for (int i = 0; i < length; i++) {
			// The query runs on the transaction, so it sees the records written before it
			transaction.deleteWhere(elements[i].run(transaction), impact);
		}
	}

	/**
	 * The unit holds no completer or other waiter, so there is nothing to release on failure.
	 */
	@Override
	public void onWorkerException(Throwable error) {
	}

	@Override
	public IStorePartitionWorkUnit forFlush() {
		// Flushing is shared with the record units, since both wrap a batch.
		return AStorePartitionRecordUnit.forFlush(this, queries);
	}

	/**
	 * Batch of compiled queries.
	 */
	protected static final class QueryBatch extends Batch<ICompiledQuery> {
		/**
		 * @param size the maximum number of queries
		 */
		public QueryBatch(int size) {
			// The array is allocated at full size up front.
			super(size, new ICompiledQuery[size]);
		}
	}

}
