package com.selsaren.store.query;

import com.selsaren.store.IStoreMetadata;

/**
 * Interface for a store selected by a query.
 * It abstracts away the store and the fields selected.
 *
 */
public interface ISelectedStore {

	public IStoreMetadata getStore();

	/**
	 * Parallel to getTargetFields(): entry i is the store field that is copied to result position
	 * i.
	 */
	public int[] getStoreFields();

	public int[] getTargetFields();

	/**
	 * Fills both field arrays at the same index, which keeps them the same length.
	 */
	public void addSelectedField(String fieldName, int targetFieldPosition);

	/**
	 * Sets the store as selected
	 */
	public void mark();

	public boolean isMarked();
}
