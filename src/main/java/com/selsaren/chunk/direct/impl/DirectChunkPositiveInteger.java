/*
 * Holds integers in an internal chunk whose bit width, the order, is picked from a ladder of
 * native chunk types, and widens that chunk on demand. newChunk maps an order to the narrowest
 * type. upgrade builds a wider chunk of the same capacity and copies the old values across. The
 * allocator given at construction is kept for every later upgrade.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkPrimitiveZero;
import com.selsaren.chunk.impl.Chunks;

/**
 * Chunk storing a list of positive integers.
 */
public class DirectChunkPositiveInteger extends AChunkPositiveInteger {
    protected final INativeMemoryAllocator allocator;

    // ************************************************************
    // BUILDERS
    // ************************************************************

    public DirectChunkPositiveInteger() { allocator = Chunks.allocator().getNativeMemoryAllocator(); }

    public DirectChunkPositiveInteger(int capacity, INativeMemoryAllocator allocator) {
        // Order 0 starts with a ChunkPrimitiveZero, which is what newChunk returns for orders of 0
        // or less.
        this(capacity, 0, allocator);
    }

    public DirectChunkPositiveInteger(int capacity, int order, INativeMemoryAllocator allocator) {
        super(newChunk(capacity, order, allocator));

        this.allocator = allocator;
    }

    // ************************************************************
    // BUILDER UTILITIES
    // ************************************************************

    public static IChunkPrimitiveInteger newChunk(int capacity, int order, INativeMemoryAllocator allocator) {
        // Picks the narrowest type for the requested order. For example, order 3 gives
        // DirectChunkHexa, 12 gives DirectChunkShorts and 20 gives DirectChunkTriBytes; orders
        // above 31 throw.
        if (order <= 0)
            return new ChunkPrimitiveZero(capacity);
        if (order <= 1)
            return new DirectChunkBits(capacity, allocator);
        if (order <= 2)
            return new DirectChunkQuad(capacity, allocator);
        if (order <= 4)
            return new DirectChunkHexa(capacity, allocator);
        if (order <= 8)
            return new DirectChunkBytes(capacity, allocator);
        if (order <= 16)
            return new DirectChunkShorts(capacity, allocator);
        if (order <= 24)
            return new DirectChunkTriBytes(capacity, allocator);
        if (order <= 31)
            return new DirectChunkInteger(capacity, 0, allocator);

        throw new IllegalArgumentException("The maximum order for native primitive chunks is 31: " + order);
    }

    // ************************************************************
    // IMPLEMENTATION
    // ************************************************************

    @Override
    public IChunkPrimitiveInteger upgrade(int order) {
        IChunkPrimitiveInteger previous = getInternalChunk();

        // A request no wider than the current order returns the existing chunk unchanged.
        if (order <= previous.getOrder())
            return previous;

        final IChunkPrimitiveInteger newChunk = newChunk(capacity(), order, allocator);

        // Values are copied only when the old chunk has a positive order; no copy is made from a
        // chunk of order 0 or less.
        if (previous.getOrder() > 0) {
            IChunkBinding binding = Chunks.bind(previous, newChunk);
            binding.copy(0, 0, capacity());
        }

        // The new chunk is returned, not stored, by this method.
        return newChunk;
    }
}
