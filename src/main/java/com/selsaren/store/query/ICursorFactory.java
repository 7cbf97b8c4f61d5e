package com.selsaren.store.query;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.TIntList;

/**
 * This interface abstracts the way cursors are created.
 *
 */
public interface ICursorFactory {
	/**
	 * The area lists the row indexes of the slice that the cursor will visit.
	 */
	public ICursor createCursor(IStorePartitionView slice, TIntList area);

	public ICursor createAllRowsCursor(IStorePartitionView slice);

	/**
	 * Creates a cursor without any data.
	 */
	public ICursor createEmptyCursor(IStorePartitionView slice);

	/**
	 * Every cursor built by this factory reads records in this format.
	 */
	public IRecordFormat getResultFormat();
}
