/*
 * Trove int-keyed hash map with load factor 0.5, a caller-chosen no-key value and default initial
 * capacity 10.
 */
package com.selsaren.trove.impl;

import gnu.trove.map.hash.TIntObjectHashMap;

public class QIntObjectMap<V> extends TIntObjectHashMap<V>
{
    public QIntObjectMap(int noKeyValue)
    {
        super(10, (float) 0.5, noKeyValue);
    }

    public QIntObjectMap(int noKeyValue, int initialCapacity)
    {
        super(initialCapacity, (float) 0.5, noKeyValue);
    }
}
