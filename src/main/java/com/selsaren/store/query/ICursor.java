package com.selsaren.store.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * Basic interface for a cursor. Records are not necessarily retained, e.g. an
 * implementation might return the same underlying record.
 *
 */
public interface ICursor extends Iterable<IRecordReader> {
	/**
	 * Value of getCurrentRow() before the first call to next(), and again after rewind().
	 */
	public static final int NOT_STARTED = -1;

	public boolean hasNext();

	/**
	 * Forwards the position of this cursor until it reaches a position that has a valid record associated to it.
	 *
	 * @return - true if this Cursor successfully advanced to the next position; false if the cursor reached its end
	 */
	public boolean next();

	/**
	 * Moves the cursor back to before its first record, so next() must be called again before
	 * reading.
	 */
	public void rewind();

	public int getCurrentRow();

	public IRecordFormat getRecordFormat();

	/**
	 * The returned reader may be the same object reused for every row, so copy the values before
	 * advancing if they must be kept.
	 */
	public IRecordReader getRecord();

	public String getName(int index);

	/**
	 * Copies records from this cursor into the block, reading only the given field positions, and
	 * returns how many were written.
	 */
	public int transfer(IWritableRecordBlock<? extends IRecordReader> results, int[] fields, int offset);

	@Override
	public Iterator<IRecordReader> iterator();
}
