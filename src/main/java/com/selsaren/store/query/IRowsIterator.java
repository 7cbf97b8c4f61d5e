/*
 * Declares forward iteration over row indexes with rewind, a size and a reverse iterator.
 */
package com.selsaren.store.query;

import gnu.trove.iterator.TIntIterator;

/**
 * Iterator over row indexes.
 * 
 * 
 */
public interface IRowsIterator {

    public boolean hasNextRow();

    public int nextRow();

    public void rewind();

    public int size();

    public TIntIterator getReverseIterator();

}
