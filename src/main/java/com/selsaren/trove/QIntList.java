/*
 * Trove int list with an added getQuick accessor taking an offset.
 */
package com.selsaren.trove;

import gnu.trove.list.TIntList;

public interface QIntList extends TIntList
{
    int getQuick(int offset);
}
