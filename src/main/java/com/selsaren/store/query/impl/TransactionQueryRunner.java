/*
 * Runs queries against a multi-version schema, reading a store's open transaction when it has one
 * and its most recent version otherwise. flush collects the fields the query touches, both
 * selected and condition fields, and resolves the stores they depend on. It then flushes the
 * transactions of only those stores flagged in writableStores. That array is indexed by store id
 * and is passed on to spawned runners.
 */
package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.transaction.impl.TransactionManager;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionQueryRunner extends AQueryRunner<IMultiVersionDatastoreSchema> {

	/**
	 * Indexed by store id; a flag that is true marks that store's transaction for flushing.
	 */
	public final AtomicBoolean[] writableStores;

	public TransactionQueryRunner(IMultiVersionDatastoreSchema schema, AtomicBoolean[] writableStores) {
		super(schema);
		this.writableStores = writableStores;
	}

	@Override
	protected IStore<?, ? extends IStorePartitionView> getStore(String storeName) {
		IMultiVersionStore mvStore = this.schema.getStore(storeName);
		IStoreTransaction storeTransaction = mvStore.getTransaction();
		// When the store has an open transaction, that view is queried; otherwise the latest
		// version is used.
		if (storeTransaction != null) {
			return storeTransaction;
		}
		return mvStore.getMostRecentVersion();
	}

	@Override
	protected TransactionQueryRunner spawn() {
		// The spawned runner gets the same array, so a flag changed for one runner is seen by the
		// other.
		return new TransactionQueryRunner(this.schema, this.writableStores);
	}

	protected int[] getStoresToFlush(TIntCollection queriedStores) {
		TIntList storesToFlush = new TIntArrayList();

		queriedStores.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int dependantStoreId) {
				// Stores whose flag is false are left out of the flush.
				if (TransactionQueryRunner.this.writableStores[dependantStoreId].get()) {
					storesToFlush.add(dependantStoreId);
				}
				return true;
			}
		});
		return storesToFlush.toArray(new int[storesToFlush.size()]);
	}

	@Override
	protected void flush() {
		IRecordQuery query = this.compiledQuery.getOriginatingQuery();
		String selectedBaseStoreName = query.getStoreName();
		ICondition condition = query.getCondition();
		// Copies the selected fields, so adding the condition fields does not change the query's
		// own list.
		List<String> fieldsToBeFlushed = new ArrayList<>(query.getSelectedFields());
		for (String fieldInCondition : condition.getFields()) {
			fieldsToBeFlushed.add(fieldInCondition);
		}
		IMultiVersionStore storeMultiVersion = this.schema.getStore(selectedBaseStoreName);
		int baseStoreId = storeMultiVersion.getMetadata().getId();

		TIntCollection dependantStoresIds = TransactionManager.extractStoresIdsFromFields(this.schema, baseStoreId, fieldsToBeFlushed);

		// Flushes only the dependent stores that are currently writable.
		this.schema.flushStoresTransactions(getStoresToFlush(dependantStoresIds));
	}
}
