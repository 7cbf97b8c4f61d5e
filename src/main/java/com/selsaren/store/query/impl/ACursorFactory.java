/*
 * Turns a partition and an optional row list into a cursor: rows become an IRowsIterator, over the
 * given list or over all partition records when the list is null, which the subclass wraps in a
 * cursor; each created cursor is rewound before it is returned. Empty results share one constant
 * cursor.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.TIntList;

abstract public class ACursorFactory implements ICursorFactory {

	protected final String[] names;
	protected final int[] flatteningInstructions;
	protected final IRecordFormat format;
	
	public ACursorFactory(String[] names, int[] flatenningInstructions, IRecordFormat format) {
		this.names = names;
		this.flatteningInstructions = flatenningInstructions;
		this.format = format;
	}
	
	@Override
	public ICursor createCursor(IStorePartitionView partition, TIntList rows) {
		// Null here would silently mean every row (see toIterator), so this entry point requires a
		// list; createAllRowsCursor covers the all-rows case.
		assert rows != null;
		ICursor c = createCursor(partition, toIterator(partition, rows));
		// Rewound here so callers receive a cursor ready to be read without positioning it
		// themselves.
		c.rewind();
	    return c;
	}
	
	@Override
	public ICursor createAllRowsCursor(IStorePartitionView partition) {
		ICursor c = createCursor(partition, toIterator(partition, null));
		c.rewind();
	    return c;
	}
	
	@Override
	public ICursor createEmptyCursor(IStorePartitionView partition) {
		// The partition is ignored; every empty result is the same shared instance.
		return EmptyResultCursor.EMPTY_RESULT_CURSOR;
	}
	
	abstract protected ICursor createCursor(IStorePartitionView partition, IRowsIterator rowsIterator);
	
	/** Iterates over all the records of the partition when no rows are selected. */
	public IRowsIterator toIterator(IStorePartitionView partition, TIntList selectedRows) {
		
		if(selectedRows == null){
			return new RecordSetRowsIterator(partition.getRecords());
		} else {		
			return new RowListIterator(selectedRows);
		}
	}
	
	@Override
    public IRecordFormat getResultFormat() {
		return format;
	}
}
