/*
 * Joins array reads, array writes and memory monitoring into one writable array type.
 */
package com.selsaren.chunk;

import com.selsaren.monitoring.memory.IMemoryMonitored;

public interface IWritableArray extends IArray, IArrayWriter, IMemoryMonitored {

}
