package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IDrainedRecordBatch;

import java.util.Collections;
import java.util.List;

/**
 * An empty {@link IDrainedRecordBatch} used to signify that there are no
 * changes to apply.
 *
 */
public class EmptyDrainedRecordBatch implements IDrainedRecordBatch {
	@Override
	public int[] getStoreIds() {
		// Returns null, not an empty array, so callers must test isEmpty before iterating store
		// ids.
		return null;
	}

	@Override
	public List<? extends IByteRecordBlock> get(int storeId) {
		// Any store id yields an empty list, so no per-store check is needed.
		return Collections.emptyList();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
