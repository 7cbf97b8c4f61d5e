/*
 * Base cursor that is iterable over its own records: one CursorRecordIterator is created on first
 * request.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;

public abstract class ACursor implements ICursor {
	
	public static final int BATCH_SIZE = 16;
	
	/** Cached iterator */
	protected Iterator<IRecordReader> iterator;

	@Override
	public Iterator<IRecordReader> iterator() {
	    
	    // Every later call returns that same instance, sharing its position.
	    if(iterator == null) {
	        iterator = new CursorRecordIterator(this);
	    }
	    
		return iterator;
	}

}
