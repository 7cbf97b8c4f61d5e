/*
 * Integer array transaction that reads, writes and exposes its pending changes.
 */
package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

import gnu.trove.map.TIntLongMap;

/**
 * Interface for integer array
 */
public interface IIntegerArrayTransaction extends ITransaction, IWritableIntegerArray, IIntegerArray {
	/**
	 * Each entry maps an index to a long packing the old value high and the new value low.
	 */
	public TIntLongMap getDelta();
}
