/*
 * Walks a list of row ids in order, with nextPosition holding the index to read next. The reverse
 * iterator works on a reversed copy, so neither the held list nor the forward position changes.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.IRowsIterator;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

public class RowListIterator implements IRowsIterator {

	protected final TIntList rows;
	protected int nextPosition = 0;

	public RowListIterator(TIntList rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNextRow() {
		return this.nextPosition < this.rows.size();
	}

	@Override
	public int nextRow() {
		// Callers check hasNextRow first; past the end, the list's own get decides what happens.
		return this.rows.get(this.nextPosition++);
	}

	@Override
	public void rewind() {
		this.nextPosition = 0;
	}

	@Override
	public int size() {
		return this.rows.size();
	}

	@Override
	public TIntIterator getReverseIterator() {
		TIntList rev = new TIntArrayList(this.rows);
		rev.reverse();
		return rev.iterator();
	}

}
