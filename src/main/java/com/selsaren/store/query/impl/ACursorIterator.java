package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;

/**
 * Base implementation of a cursor iterator, typically used to transform back the
 * records of cursor into objects.
 * 
 *
 * @param <R> the type of objects this iterator is generating
 */
public abstract class ACursorIterator<R> implements Iterator<R> {

    protected final ICursor cursor;

    /**
     * Constructor.
     * 
     * @param cursor the cursor backing the iterator
     */
    public ACursorIterator(ICursor cursor) {
        this.cursor = cursor;
    }
    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    /**
     * @return the next record reader in the cursor, or {@code null} if there are no reader left
     */
    protected IRecordReader nextRecord() {
        // Advances the cursor. When the cursor is exhausted this returns null instead of throwing,
        // so subclasses must handle null.
        return cursor.next() ? cursor.getRecord() : null;
    }
    
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Removals are not supported by cursor iterators.");
	}

}
