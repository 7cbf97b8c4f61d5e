package com.selsaren.index.impl;

import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

/**
 * Buffers writes to an AIntegerArray. Rows below base.largestSize are recorded in delta until
 * commit. Rows at or above it are written straight into base, and rollback clears them back to the
 * empty value.
 */
public class IntegerArrayTransaction implements IIntegerArrayTransaction {

	/** Key marking the absence of an entry in {@link #delta}. */
	protected final static int DELTA_KEY_NULL_VALUE = Integer.MAX_VALUE;

	/** Value marking the absence of an entry in {@link #delta}. */
	protected final static long DELTA_VALUE_NULL_VALUE = Long.MAX_VALUE;

	/** The underlying array */
	protected final AIntegerArray base;

	/** The transaction content: row id -> packed <previous value, new value> */
	protected final TIntLongMap delta;

	/** The array's current size */
	protected int size;

	/** The array's initial size, for rollback we restore {@link #size} to it. */
	protected final int initialSize;

	// instantiation
	public IntegerArrayTransaction(final AIntegerArray base) {
		this.base = base;
		// An absent key reads back as DELTA_VALUE_NULL_VALUE. isEmptyValue and getValue use this
		// to fall back to base.
		delta = new TIntLongHashMap(10, 0.5f, DELTA_KEY_NULL_VALUE, DELTA_VALUE_NULL_VALUE);
		initialSize = base.size();
		size = initialSize;
	}

	@Override
	public void set(final int index, final int value) {
		if (index >= base.largestSize) {
			base.quickSet(index, value);
		} else {
			final int baseValue = base.getValue(index);
			// The previous half is always the base value, not an earlier write made in this
			// transaction.
			final long transition = Bits.pack(baseValue, value);
			delta.put(index, transition);
		}
		maintainSize(index, value);
	}

	/**
	 * Keeps {@link #size} up to date as a cached value every time a value is set.
	 */
	protected void maintainSize(final int rowChanged, int newValue) {
		final int emptyValue = this.getEmptyValue();
		final int oldSize = size; // cache access
		// Example with size 5: a non-empty write to row 7 gives size 8. A write to row 2 keeps 5.
		// Setting row 4 empty scans back to the last non-empty row. An empty write at or past the
		// size changes nothing.
		if (rowChanged >= oldSize && newValue != emptyValue) {
			size = rowChanged + 1;
			return;
		} else if (rowChanged < oldSize - 1) {
			return;
		} else if (rowChanged == oldSize - 1 && newValue == emptyValue) {
			// If I set the last non Empty value to empty , need to recompute
			int newSize = rowChanged;
			while (newSize > 0 && isEmptyValue(newSize - 1)) {
				newSize--;
			}
			size = newSize;
		}
	}

	/**
	 * NOT THREAD SAFE
	 * @return whether the element holds the empty value
	 */
	protected boolean isEmptyValue(final int key) {
		if (key >= base.largestSize) {
			return base.isEmptyValue(key);
		} else {
			final long transition = delta.get(key);
			// unpack2 is the new value of the packed transition.
			return transition == DELTA_VALUE_NULL_VALUE ? base.isEmptyValue(key) : Bits.unpack2(transition) == getEmptyValue();
		}
	}

	@Override
	public int getValue(final int key) {
		if (key >= base.largestSize) {
			// Rows at or past the transaction's size read as empty.
			return base.readInLimits(key, size);
		} else {
			long transition = delta.get(key);
			if (transition == DELTA_VALUE_NULL_VALUE) {
				return base.getValue(key);
			}
			return Bits.unpack2(transition);
		}
	}

	@Override
	public void transferValues(final int[] keys, final int[] values, final int numKeys) {
		for (int i = 0; i < numKeys; ++i) {
			values[i] = getValue(keys[i]);
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public TIntLongMap getDelta() {
		return delta;
	}

	@Override
	public int getEmptyValue() {
		return base.getEmptyValue();
	}

	@Override
	public boolean isEmpty() {
		// The transaction is empty only with no buffered change and the size back at its start.
		return delta.isEmpty() && initialSize == size;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// no-op
	}

	@Override
	public void commit(IEpoch epoch) {
		base.merge(this);
	}

	@Override
	public void rollback() {
		delta.clear();
		// Direct writes above the initial size are undone by refilling that range with the empty
		// value.
		base.fill(initialSize, size, getEmptyValue());
		size = initialSize;
	}

	@Override
	public String toString() {
		return "IntegerArrayTransaction [base=" + base + ", delta=" + delta + ", size=" + size + ", initialSize=" + initialSize + "]";
	}
}
