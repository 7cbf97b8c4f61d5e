package com.selsaren.index;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * Interface for a multi-version versioned index
 */
public interface IIndex {
	/**
	 * @param value
	 * @return
	 */
	public TIntArrayList getValuesSorted(int value);

	/**
	 * @param value
	 * @return
	 */
	public TIntSet getValues(int value);
}
