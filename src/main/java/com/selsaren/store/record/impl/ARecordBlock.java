package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

/**
 * Base of the record blocks: equality and hash code by content, in record order, and the
 * immutable mark.
 *
 * @param <RecordType> the type of the records of the block
 */
public abstract class ARecordBlock<RecordType extends IRecordReader> implements IRecordBlock<RecordType> {

	/** Set by {@link #markImmutable()} */
	protected volatile boolean immutable;

	@Override
	public boolean isImmutable() {
		return immutable;
	}

	@Override
	public void markImmutable() {
		this.immutable = true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Equal to any IRecordBlock holding the same records in the same order, whatever its class
		// and whatever its immutable mark.
		return o instanceof IRecordBlock && Records.sameLists(this, (IRecordBlock<?>) o);
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (RecordType record : this) {
			// The same 31-based fold as List.hashCode over the per-record hashes, so the result
			// depends on record order.
			hash = 31 * hash + Records.hashCode(record);
		}
		return hash;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		boolean first = true;
		for (RecordType record : this) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(record);
			first = false;
		}
		return sb.append(']').toString();
	}

}
