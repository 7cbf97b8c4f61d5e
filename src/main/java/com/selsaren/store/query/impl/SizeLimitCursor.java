/*
 * Wraps another cursor and stops after limit records. position counts the records consumed through
 * next and through transfer, so mixing the two still respects the limit. The record format, the
 * current row, the current record and field names all come straight from the wrapped cursor.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * An {@link ICursor} implementation which wraps an existing {@link ICursor} and limits its size
 */
public class SizeLimitCursor extends ACursor {
	protected final ICursor underlying;
	protected final int limit;
	protected int position;

	public SizeLimitCursor(ICursor underlying, int limit) {
		super();
		this.underlying = underlying;
		this.limit = limit;
		this.position = 0;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public void rewind() {
		// Resets both the count and the wrapped cursor, so the limit applies again from the start.
		this.position = 0;
		this.underlying.rewind();
	}

	@Override
	public boolean hasNext() {
		// With a limit of 3, this becomes false after 3 records even when the wrapped cursor has
		// more.
		return this.position < this.limit && this.underlying.hasNext();
	}

	@Override
	public boolean next() {
		if (this.position >= this.limit) {
			return false;
		} else {
			if (this.underlying.next()) {
				++this.position;
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public int getCurrentRow() {
		return this.underlying.getCurrentRow();
	}

	@Override
	public IRecordReader getRecord() {
		return this.underlying.getRecord();
	}

	@Override
	public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer, final int[] rowsBuffer, final int maxRows) {
		// Caps the request at what the limit still allows: with limit 10, position 7 and maxRows
		// 8, it asks for 3.
		int transfered = this.underlying.transfer(recordsBuffer, rowsBuffer, Math.min(maxRows, this.limit - this.position));
		this.position += transfered;
		return transfered;
	}

	@Override
	public String getName(final int fieldIndex) {
		return this.underlying.getName(fieldIndex);
	}

}
