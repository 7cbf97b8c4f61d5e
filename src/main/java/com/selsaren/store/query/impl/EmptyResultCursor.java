/*
 * A cursor with no rows. Navigation always reports false, transfer moves 0 rows, and rewind does
 * nothing. Reading a record or row number throws IllegalStateException, since next() never lands
 * on a row. The shared EMPTY_RESULT_CURSOR and EMPTY_CURSOR_ITERATOR hold no state, so one
 * instance can serve every caller.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * Empty implementation for query results, can be used in place of a null result or returned instead of null
 *
 */
public class EmptyResultCursor implements ICursor {
	
	public static final ICursor EMPTY_RESULT_CURSOR = new EmptyResultCursor();
	public static final Iterator<IRecordReader> EMPTY_CURSOR_ITERATOR = new EmptyCursorIterator();
	
	/**
	 * This returns null rather than an empty format, so callers must check for null before reading
	 * field counts; getName likewise returns null.
	 */
	@Override
	public IRecordFormat getRecordFormat() {
		return null;
	}
	
	@Override
	public boolean hasNext() {
		return false;
	}
	
	@Override
	public boolean next() {
		return false;
	}
	
	@Override
	public int getCurrentRow() {
		throw new IllegalStateException();
	}
	
	@Override
	public IRecord getRecord() {
		throw new IllegalStateException();
	}
	
	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		return 0;
	}
	
	@Override
	public void rewind() {
		// nothing to rewind
	}
	
	@Override
	public String getName(int fieldIndex) {
		return null;
	}
	
	@Override
	public Iterator<IRecordReader> iterator() {
		return EMPTY_CURSOR_ITERATOR;
	}

	@Override
	public String toString() {
		return "EmptyResultCursor";
	}

	/**
	 * next() returns null instead of throwing NoSuchElementException; a caller that checks
	 * hasNext() first never reaches it.
	 */
	protected static class EmptyCursorIterator implements Iterator<IRecordReader> {
		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public IRecordReader next() {
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
