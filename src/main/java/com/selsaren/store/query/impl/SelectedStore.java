/*
 * Records which fields of one store a query selects and where each one lands in the result.
 * storeFields and targetFields are parallel lists: entry i of one pairs with entry i of the other.
 * mark only sets a flag that isMarked reads back.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ISelectedStore;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * {@link ISelectedStore} implementation
 */
public class SelectedStore implements ISelectedStore {

	protected final IStoreMetadata store;
	protected final TIntList storeFields;
	protected final TIntList targetFields;
	protected boolean marked;

	public SelectedStore(IStoreMetadata store) {
		this.store = store;
		// The initial capacity is a guess of half the field count, for example 5 slots for a
		// 10-field record; Integer.MIN_VALUE is the Trove no-entry value.
		int approxSize = store.getStoreFormat().getRecordFormat().getFieldCount() / 2;
		this.storeFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
		this.targetFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
	}

	@Override
	public IStoreMetadata getStore() {
		return this.store;
	}

	@Override
	public void addSelectedField(String fieldName, int targetIndex) {
		int fieldIndex = StoreUtils.getFieldIndex(this.store.getStoreFormat(), fieldName);
		// The field name must already have been validated; the assert is checked only when
		// assertions are enabled.
		assert fieldIndex != -1 : "The selection should have been validated before";

		this.storeFields.add(fieldIndex);
		this.targetFields.add(targetIndex);
	}

	@Override
	public int[] getStoreFields() {
		// Each call returns a fresh array, so changes made by callers do not touch the list.
		return this.storeFields.toArray();
	}

	@Override
	public int[] getTargetFields() {
		return this.targetFields.toArray();
	}

	@Override
	public void mark() {
		this.marked = true;
	}

	@Override
	public boolean isMarked() {
		return this.marked;
	}

}
