/*
 * Builds name lookup, hashing, equality and toString on top of index-based reads and getFormat.
 * Equality and hashing use the Records helpers, so any IRecordReader with the same content can
 * compare equal to this one.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;

/**
 * Partial implementation of {@link IRecordReader} that only requires a field accessor and a
 * {@link IRecordFormat}
 */
public abstract class ARecordReader implements IRecordReader {

	@Override
	public Object read(String fieldName) {
		final int fieldIndex = getFormat().getFieldIndex(fieldName);
		// getFormat marks an unknown name with -1. This turns it into an exception instead of a
		// read at index -1.
		if (-1 == fieldIndex) {
			throw new IllegalArgumentException("Record " + this
					+ " does not have a field named '" + fieldName + "'.");
		}
		return read(fieldIndex);
	}

	@Override
	public int hashCode() {
		return Records.hashCode(this);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof IRecordReader)) {
			return false;
		}

		final IRecordReader other = (IRecordReader) obj;

		return Records.sameContent(this, other);
	}

	@Override
	public String toString() {
		final Object[] tuple = new Object[getFormat().getFieldCount()];
		// Copies every field into a new array through transfer so that they can be printed.
		transfer(tuple);
		return getClass().getSimpleName() + Arrays.toString(tuple);
	}

	@Override
	public abstract IRecord clone();
}
