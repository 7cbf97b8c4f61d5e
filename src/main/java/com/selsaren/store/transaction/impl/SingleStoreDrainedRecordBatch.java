/*
 * Presents one record block for one store as a drained batch, so callers can read a single-store
 * result through the IDrainedRecordBatch view.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IDrainedRecordBatch;

import java.util.Collections;
import java.util.List;

public class SingleStoreDrainedRecordBatch implements IDrainedRecordBatch {
	/** List containing the single store id. */
	protected final int[] storeIds;
	/** Record block to return for the single store. */
	protected final IByteRecordBlock records;

	/** Constructor. */
	public SingleStoreDrainedRecordBatch(int storeId, IByteRecordBlock records) {
		this.storeIds = new int[]{storeId};
		this.records = records;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness depends on the row count only: getStoreIds still returns the single id when
		// the block has zero rows.
		return this.records.size() == 0;
	}

	@Override
	public int[] getStoreIds() {
		return this.storeIds;
	}

	@Override
	public List<? extends IByteRecordBlock> get(int storeId) {
		// Any other store id yields an empty list, for example asking for 3 on a batch built for
		// store 5, and so does the matching id when the block is null.
		return this.storeIds[0] == storeId && this.records != null
				? Collections.singletonList(this.records)
				: Collections.emptyList();
	}
}
