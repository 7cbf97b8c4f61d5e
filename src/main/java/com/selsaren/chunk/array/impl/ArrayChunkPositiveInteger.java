/*
 * Holds non-negative ints in the narrowest packed chunk that fits a given order, the number of
 * bits needed per value. When a larger order is requested, it builds a wider chunk of the same
 * capacity and copies the existing values into it.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkPrimitiveZero;
import com.selsaren.chunk.impl.Chunks;

public class ArrayChunkPositiveInteger extends AChunkPositiveInteger {

    public ArrayChunkPositiveInteger() {
    }

    public ArrayChunkPositiveInteger(final int capacity) {
        this(capacity, 0);
    }

    public ArrayChunkPositiveInteger(final int capacity, final int order) {
        super(newChunk(capacity, order));
    }

    public static IChunkPrimitiveInteger newChunk(final int capacity, final int order) {
        // Picks the smallest width that is at least the order; for example, order 12 gives
        // ArrayChunkShorts (16 bits) and order 20 gives ArrayChunkTriBytes (24 bits). Orders above
        // 31 throw.
        if (order <= 0) {
            return new ChunkPrimitiveZero(capacity);
        } else if (order <= 1) {
            return new ArrayChunkBits(capacity);
        } else if (order <= 2) {
            return new ArrayChunkQuad(capacity);
        } else if (order <= 4) {
            return new ArrayChunkHexa(capacity);
        } else if (order <= 8) {
            return new ArrayChunkBytes(capacity);
        } else if (order <= 16) {
            return new ArrayChunkShorts(capacity);
        } else if (order <= 24) {
            return new ArrayChunkTriBytes(capacity);
        } else if (order <= 31) {
            return new ArrayChunkInteger(capacity);
        } else {
            throw new IllegalArgumentException("The maximum order for native primitive chunks is 31: " + order);
        }
    }

    @Override
    public IChunkPrimitiveInteger upgrade(final int order) {
        IChunkPrimitiveInteger previous = this.getInternalChunk();
        // An order at or below the current one keeps the current chunk. This method only returns
        // the chunk to use and does not replace the internal one.
        if (order > previous.getOrder()) {
            // We need to switch from an array to another...
            IChunkPrimitiveInteger newChunk = newChunk(this.capacity(), order);
            // The copy is skipped when the previous order is 0.
            if (previous.getOrder() > 0) {
                IChunkBinding binding = Chunks.bind(previous, newChunk);
                binding.copy(0 /* from */, 0 /* to */, this.capacity());
            }
            return newChunk;
        }
        return previous;
    }

}
