/*
 * Trove int array list implementing QIntList, with initial capacity 10 and Integer.MIN_VALUE as
 * the default no-entry value.
 */
package com.selsaren.trove.impl;

import com.selsaren.trove.QIntList;

import gnu.trove.list.array.TIntArrayList;

public class QIntArrayList extends TIntArrayList implements QIntList
{
    public static final int NO_ENTRY_VALUE = Integer.MIN_VALUE;

    public QIntArrayList()
    {
        this(NO_ENTRY_VALUE);
    }

    public QIntArrayList(int noEntryValue)
    {
        super(10, noEntryValue);
    }
}
