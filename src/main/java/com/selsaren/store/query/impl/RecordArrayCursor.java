/*
 * Presents a fixed array of records as a cursor. position starts at -1, before the first record;
 * next advances it, and getRecord and getCurrentRow refuse to read until next has run at least
 * once, while rewind moves back to -1. transfer copies the remaining records in bulk and advances
 * the same position, so row-by-row and bulk reads share their progress.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import gnu.trove.iterator.TIntIterator;

/**
 * An {@link ICursor} implementation which wraps a fixed {@link IRecord} array
 */
public class RecordArrayCursor extends ACursor {
  protected final IRecordFormat recordFormat;
  protected final IRecord[] records;
  protected int position;

  public RecordArrayCursor(IRecordFormat recordFormat, IRecord[] records) {
    super();
    this.recordFormat = recordFormat;
    this.records = records;
    this.position = -1;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return recordFormat;
  }

  @Override
  public void rewind() {
    this.position = -1;
  }

  @Override
  public boolean hasNext() {
    // With 3 records and position 2, 3 < 3 is false, so the last record has already been reached.
    return (this.position + 1) < this.records.length;
  }

  @Override
  public boolean next() {
    if ((this.position + 1) < this.records.length) {
      ++this.position;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int getCurrentRow() {
    ensureNext();
    return this.position;
  }

  @Override
  public IRecordReader getRecord() {
    ensureNext();
    return this.records[this.position];
  }

  protected void ensureNext() {
    if (this.position == -1) {
      throw new IllegalStateException("next should have been called");
    }
  }

  @Override
  public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer, final int[] rowsBuffer, final int maxRows) {
    // An empty array returns 0 before records[0] is read for its format.
    if (this.records.length == 0) {
      return 0;
    }
    // Builds an identity field mapping 0..n-1 from the first record's format, so each field is
    // copied to the same index in the buffer.
    int[] fields = new int[this.records[0].getFormat().getFieldCount()];
    for (int f = 0; f < fields.length; ++f) {
      fields[f] = f;
    }
    // Counts the records still unread, capped by maxRows: with 5 records, position 1 and maxRows
    // 10, min(3, 10) gives 3.
    int numToTransfer = Math.min(this.records.length - (this.position + 1), maxRows);
    recordsBuffer.ensureCapacity(numToTransfer);
    for (int i = 0; i < numToTransfer; ++i) {
      recordsBuffer.writeStarted(i);
      // The pre-increment moves position past each copied record, so a later next or transfer
      // continues after them; rowsBuffer gets the block indexes 0..n-1.
      recordsBuffer.copy(this.records[++this.position], fields, i, fields);
      rowsBuffer[i] = i;
      recordsBuffer.writeComplete(i);
    }
    return numToTransfer;
  }

  @Override
  public String getName(final int fieldIndex) {
    // No record exists to read a format from, so an empty array yields null for every field index.
    if (this.records.length == 0) {
      return null;
    }
    return this.records[0].getFormat().getFieldName(fieldIndex);
  }

  /**
   * Counts down from c to 0 inclusive: starting at c = 2 it yields 2, 1 and 0, then hasNext is
   * false.
   */
  protected static class ReverseTIntIterator implements TIntIterator {
    protected int c;

    public ReverseTIntIterator(int c) {
      super();
      this.c = c;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
      return this.c >= 0;
    }

    @Override
    public int next() {
      return this.c--;
    }

  }
}
