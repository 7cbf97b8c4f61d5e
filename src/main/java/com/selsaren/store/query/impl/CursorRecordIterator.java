/*
 * Adapts a cursor to an iterator of record readers, each next returning the base class's
 * nextRecord.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

public class CursorRecordIterator extends ACursorIterator<IRecordReader> {

	public CursorRecordIterator(ICursor cursor) {
		super(cursor);
	}


	@Override
	public IRecordReader next() {
		return nextRecord();
	}


}
