package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

/**
 * Transform a {@link ICursor} into an {@link java.util.Iterator} of array of objects. 
 *
 */
public class CursorTupleIterator extends ACursorIterator<Object[]> {

	public CursorTupleIterator(ICursor cursor) {
		super(cursor);
	}

	@Override
	public Object[] next() {
		IRecordReader record = nextRecord();
		if(record == null) {
			//no more record to iterate on
			return null;
		}
		int columnCount = record.getFormat().getFieldCount();
		// Each call allocates a new array sized to the record format, so returned tuples are
		// independent of each other.
		Object[] tuple = new Object[columnCount]; 
		record.transfer(tuple);
		return tuple;
	}

}
