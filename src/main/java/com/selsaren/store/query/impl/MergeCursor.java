/*
 * Chains several source cursors into one sequence: rows come from the first source until it is
 * exhausted, then from the next, in array order. Field names and the record format come from the
 * first source that had a row at construction time, or are null if none had one. hasNext looks
 * ahead through later sources without moving off the current one, while next and transfer advance
 * currentIndex for good.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.OffsetRecordBlock;

/**
 * Cursor whose data is a simple, local, merge of different source cursors.
 *
 */
public class MergeCursor extends ACursor {
	
	/** The source cursors */
	protected final ICursor[] cs;
	/** The cursor currently read */
	protected ICursor current;
	/** One of the source cursors that is used for reading metadata */
	protected final ICursor actualCursor;
	
	/** Index of the cursor currently read */
	protected int currentIndex;
	
	/**
	 * Constructor.
	 * @param cs the source cursors
	 */
	public MergeCursor(ICursor[] cs) {
		this.cs = cs;
		ICursor actualCursor = null;
		// hasNext is asked of every source before any row is read, so empty leading sources do not
		// decide the metadata.
		for(ICursor c : cs) {
			if(c.hasNext()) {
				actualCursor = c;
				break;
			}
		}
		this.actualCursor = actualCursor;
		init();
	}
	
	protected void init() {
		// With no sources, the shared empty cursor is used so that hasNext and next never see a
		// null current cursor.
		current = cs.length == 0 ? EmptyResultCursor.EMPTY_RESULT_CURSOR : cs[0];
		currentIndex = 0;
	}
	
	@Override
	public IRecordFormat getRecordFormat() {
		return actualCursor == null ? null : actualCursor.getRecordFormat();
	}

	@Override
	public void rewind() {
		init();
		for(int i = 0; i < cs.length; ++i)
		  cs[i].rewind();
	}
	
	@Override
	public String getName(int fieldIndex) {
		return actualCursor == null ? null : actualCursor.getName(fieldIndex);
	}
	
	@Override
	public boolean hasNext() {
		if(!current.hasNext()) {
			// Recursion steps one source forward per call and restores the index on return. For
			// example, with sources A (empty), B (empty) and C (has a row), the call moves to B,
			// then to C, returns true, and both levels step back, leaving current on A.
			if(currentIndex + 1< cs.length) {
				current=cs[++currentIndex];
				// Look ahead in the following cursors, then restore the current one
				boolean result = hasNext(); 
				current=cs[--currentIndex];
				return result;
			}
			else
				return false;
		}
		return true;
	}

	@Override
	public boolean next() {
		// Unlike hasNext, exhausted sources are skipped for good here, and each consecutive empty
		// source adds one level of recursion.
		if(!current.next()) {
			if(currentIndex + 1< cs.length) {
				current=cs[++currentIndex];
				return next();
			}
			else
				return false;
		}
		return true;
	}

	@Override
	public int getCurrentRow() {
		return current.getCurrentRow();
	}

	@Override
	public IRecordReader getRecord() {
		return current.getRecord();
	}
	
	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			int[] rowsBuffer,
			int maxRows) {
		int transferred = current.transfer(recordsBuffer, rowsBuffer, maxRows);
		// When the current source fills fewer than maxRows, later sources write behind the rows
		// already placed. The offset block shifts their record positions by transferred, and their
		// row numbers are copied into rowsBuffer from that same position. For example, with
		// maxRows 10 and 4 rows from the first source, the next source gets offset 4 and room for
		// 6.
		if(transferred < maxRows && (currentIndex + 1< cs.length)){
			 OffsetRecordBlock<? extends IRecordReader> offsetRecords =
					 new OffsetRecordBlock<>(recordsBuffer);
			 int[] offsetRows = new int[maxRows - transferred];
			 do { 
				current = cs[++currentIndex];
				offsetRecords.setOffset(transferred);
				int transferredRows = current.transfer(offsetRecords, offsetRows, maxRows - transferred);
				System.arraycopy(offsetRows, 0, rowsBuffer, transferred, transferredRows);
		
				transferred += transferredRows;
			} while (transferred < maxRows && (currentIndex + 1< cs.length));
		}
		return transferred;
	}
}
