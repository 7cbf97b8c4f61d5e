/*
 * Trove int hash set built with load factor 0.5 and a no-entry value chosen by the caller. The
 * copying constructors size the table before adding the elements.
 */
package com.selsaren.trove.impl;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

public class QIntSet extends TIntHashSet
{
    public QIntSet(int noEntryValue)
    {
        super(10, (float) 0.5, noEntryValue);
    }

    public QIntSet(TIntCollection collection, int noEntryValue)
    {
        // Capacity is at least 10; e.g. a 3-element collection still gets capacity 10.
        this(Math.max(collection.size(), 10), noEntryValue);
        addAll(collection);
    }

    public QIntSet(int[] array, int noEntryValue)
    {
        this(Math.max(array.length, 10), noEntryValue);
        addAll(array);
    }

    public QIntSet(int initialCapacity, int noEntryValue)
    {
        super(initialCapacity, (float) 0.5, noEntryValue);
    }

    /**
     * Scans every element and returns the largest one. The running maximum starts at -1, so an
     * empty set, or one with only values below -1, such as {-5}, gives -1.
     */
    public static int findMaximum(TIntSet set)
    {
        int max = -1;
        TIntIterator it = set.iterator();
        while (it.hasNext())
        {
            int v = it.next();
            max = Math.max(max, v);
        }
        return max;
    }
}
