/*
 * Wraps a Trove int iterator and yields only the values that isValid accepts. It reads one value
 * ahead into next, and nextValid tells whether that value is still pending.
 */
package com.selsaren.util.impl;

import gnu.trove.iterator.TIntIterator;

public abstract class ATIntFilteredIterator implements TIntIterator {

	protected final TIntIterator underlying;

	protected int next;
	protected boolean nextValid = false;

	protected abstract boolean isValid(int value);

	/**
	 * Constructor
	 *
	 * @param underlying
	 *            iterator
	 */
	public ATIntFilteredIterator(TIntIterator underlying) {
		this.underlying = underlying;
		// Prefetches the first accepted value. isValid therefore runs during construction, before
		// any subclass fields are initialised.
		hasNext();
	}

	@Override
	public boolean hasNext() {
		if (nextValid) {
			return true;
		}
		while (underlying.hasNext()) {
			next = underlying.next();
			if (isValid(next)) {
				nextValid = true;
				return true;
			}
		}
		nextValid = false;
		return false;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int next() {
		// Copies the pending value before hasNext refills the buffer with the next accepted value.
		final int next = this.next;
		nextValid = false;
		hasNext();
		return next;
	}

}
