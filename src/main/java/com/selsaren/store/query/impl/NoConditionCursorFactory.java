package com.selsaren.store.query.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;

/**
 * {@link ICursorFactory} implementation for selection queries that don't have WHERE clauses.
 *
 */
public class NoConditionCursorFactory extends ACursorFactory {
	/**
	 * Constructor
	 * 
	 * @param names field names in the provided format
	 * @param flatteningInstructions flattening instruction needed to flatten the query store hierarchy into the query format
	 * @param format the cursor's output record format
	 */
	public NoConditionCursorFactory(final String[] names, final int[] flatteningInstructions, final IRecordFormat format) {
		super(names, flatteningInstructions, format);
	}
	
	@Override
	protected ICursor createCursor(IStorePartitionView partition, IRowsIterator rows) {
		// Each call builds its own cursor and flattener for that partition. Without a condition,
		// every row the iterator yields is flattened into format.
		return new RowListFlattenerCursor(rows, format, new RecordFlattener(partition, flatteningInstructions, format));
	}
	
	@Override
	public String toString() {
		// Names only the class; no field or instruction detail is printed.
		return this.getClass().getSimpleName();
	}
}
