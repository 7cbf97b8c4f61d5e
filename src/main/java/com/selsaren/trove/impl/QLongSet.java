/*
 * Long version of QIntSet without findMaximum: a Trove long hash set with load factor 0.5 and a
 * no-entry value chosen by the caller, whose copying constructors reserve capacity for at least 10
 * entries before adding.
 */
package com.selsaren.trove.impl;

import gnu.trove.TLongCollection;
import gnu.trove.set.hash.TLongHashSet;

public class QLongSet extends TLongHashSet
{
    public QLongSet(long noEntryValue)
    {
        super(10, (float) 0.5, noEntryValue);
    }

    public QLongSet(TLongCollection collection, long noEntryValue)
    {
        this(Math.max(collection.size(), 10), noEntryValue);
        addAll(collection);
    }

    public QLongSet(long[] array, long noEntryValue)
    {
        this(Math.max(array.length, 10), noEntryValue);
        addAll(array);
    }

    public QLongSet(int initialCapacity, long noEntryValue)
    {
        super(initialCapacity, (float) 0.5, noEntryValue);
    }
}
