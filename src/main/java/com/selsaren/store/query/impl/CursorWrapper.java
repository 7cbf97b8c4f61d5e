package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;

import java.util.Iterator;

/**
 * 
 * Create an iterator on the row mappers produced using the cursors.
 *
 * @param <T> type of the mapped rows
 */
public class CursorWrapper<T> implements Iterable<T> {

	protected ICursor cursor;
	protected ICursorConverter<T> rowMapper;
	
	public CursorWrapper(ICursor cursor, ICursorConverter<T> rowMapper) {
		this.cursor = cursor;
		this.rowMapper = rowMapper;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public T next() {
				cursor.next();
				return rowMapper.mapRow(cursor);
			}

			@Override
			public void remove() {
				// Rows cannot be removed through a cursor.
				throw new UnsupportedOperationException();
			}

		};
	}

}
