/*
 * Trove int linked list built with a no-entry value chosen by the caller.
 */
package com.selsaren.trove.impl;

import gnu.trove.list.linked.TIntLinkedList;

public class QIntLinkedList extends TIntLinkedList
{

    public QIntLinkedList(int noEntryValue)
    {
        super(noEntryValue);
    }

}
