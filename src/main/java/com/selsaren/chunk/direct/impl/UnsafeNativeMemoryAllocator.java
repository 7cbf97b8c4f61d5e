/*
 * Allocates and frees raw off-heap memory through UnsafeUtil, ignoring the node id and the byte
 * count on free and always reporting node 0.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.util.impl.UnsafeUtil;

public class UnsafeNativeMemoryAllocator implements INativeMemoryAllocator {

    @Override
    public long allocateMemory(long bytes, int nodeId) {
        return UnsafeUtil.allocateMemory(bytes);
    }

    @Override
    public void freeMemory(long address, long bytes, int nodeId) {
        UnsafeUtil.freeMemory(address);
    }

    @Override
    public int getNode() {
        return 0;
    }
}
