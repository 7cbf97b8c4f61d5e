/*
 * Builds the chunk and vector implementations for a buffer-backed store, giving each buffer chunk
 * the buffer allocator held by the AChunkAllocator base class. Nullable requests get variants that
 * keep a separate null-bit buffer. Concurrent int and long requests pick native-memory or array
 * chunks depending on whether the buffer allocator is direct. Object chunks bypass buffers
 * entirely. Vector allocators are chosen from the content-type code of the component type, and
 * chunks built here return BufferDeallocator runnables from destroy, so the caller decides when
 * their buffers are freed.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.direct.impl.DirectChunkInteger;
import com.selsaren.chunk.direct.impl.DirectChunkLong;
import com.selsaren.chunk.direct.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.buffer.impl.ABufferVectorAllocator;

import java.nio.Buffer;

public class BufferChunkAllocator extends AChunkAllocator {

    /**
     * Relies on the base class for the transient allocator; both constructors attach a fresh
     * UnsafeNativeMemoryAllocator, which the concurrent chunk methods below draw on.
     */
    public BufferChunkAllocator(IBufferAllocator allocator) {
        super(allocator, new UnsafeNativeMemoryAllocator());
    }

    /**
     * Same as the constructor above, but passes an explicit transient allocator to the base class.
     */
    public BufferChunkAllocator(IChunkAllocator transientAllocator, IBufferAllocator allocator) {
        super(transientAllocator, allocator, new UnsafeNativeMemoryAllocator());
    }

    @Override
    public <K> IChunk<K> allocateChunkObject(int chunkSize) {
        // Object values go into a ChunkObject whatever the buffer allocator is, so this chunk
        // never goes through getBufferAllocator.
        return new ChunkObject<>(chunkSize);
    }

    @Override
    public IChunkBoolean allocateChunkBoolean(int chunkSize) {
        return new BufferChunkBoolean(chunkSize, getBufferAllocator());
    }

    @Override
    public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable) {
        // The nullable variant adds a per-row null-bit buffer; the plain variant's isNull is
        // always false.
        return nullable ? new BufferChunkDoubleNullable(chunkSize, getBufferAllocator())
                : new BufferChunkDouble(chunkSize, getBufferAllocator());
    }

    @Override
    public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable) {
        return nullable ? new BufferChunkFloatNullable(chunkSize, getBufferAllocator())
                : new BufferChunkFloat(chunkSize, getBufferAllocator());
    }

    @Override
    public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable) {
        return nullable ? new BufferChunkPrimitiveIntsNullable(chunkSize, getBufferAllocator())
                : new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator());
    }

    @Override
    public IChunkInteger allocateChunkInteger(int chunkSize, int initialValue) {
        // Supplying an initial value implies a non-nullable chunk, and the value is passed to the
        // buffer chunk as its third argument.
        return new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator(), initialValue);
    }

    @Override
    public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int initialValue) {
        // A direct buffer allocator gets a native-memory chunk from the shared
        // UnsafeNativeMemoryAllocator, and a heap allocator gets an array-backed one, so
        // concurrent chunks follow the same on-heap or off-heap choice as the buffer chunks.
        return getBufferAllocator().isDirect()
                ? new DirectChunkInteger(chunkSize, initialValue, getNativeMemoryAllocator())
                : new ArrayChunkInteger(chunkSize, initialValue);
    }

    @Override
    public IChunkLong allocateChunkLong(int chunkSize, boolean nullable) {
        return nullable ? new BufferChunkLongNullable(chunkSize, getBufferAllocator())
                : new BufferChunkLong(chunkSize, getBufferAllocator());
    }

    @Override
    public IChunkLong allocateChunkLong(int chunkSize, long initialValue) {
        return new BufferChunkLong(chunkSize, getBufferAllocator(), initialValue);
    }

    @Override
    public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue) {
        // Makes the same direct-or-heap choice as allocateConcurrentChunkInteger.
        return getBufferAllocator().isDirect()
                ? new DirectChunkLong(chunkSize, initialValue, getNativeMemoryAllocator())
                : new ArrayChunkLong(chunkSize, initialValue);
    }

    @Override
    public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order) {
        // The order argument is passed through unchanged, together with this allocator's buffer
        // allocator.
        return new BufferChunkPositiveInteger(chunkSize, order, getBufferAllocator());
    }

    @Override
    protected IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings) {
        // Content type codes: 48 = int, 64 = long, 80 = float, 96 = double
        switch (Types.getContentType(allocationSettings.getComponentType())) {

            case 64:
                return new ABufferVectorAllocator.BufferLongVectorAllocator(allocationSettings);

            case 48:
                return new ABufferVectorAllocator.BufferIntegerVectorAllocator(allocationSettings);

            case 80:
                return new ABufferVectorAllocator.BufferFloatVectorAllocator(allocationSettings);

            case 96:
                return new ABufferVectorAllocator.BufferDoubleVectorAllocator(allocationSettings);

            default:
                throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings
                        .getComponentType()));
        }
    }

    /**
     * Frees one buffer through Buffers.destroyBuffer only when run; destroy methods return it, so
     * the actual freeing is left to whoever runs the runnable.
     */
    static class BufferDeallocator implements Runnable {
        final Buffer b;

        public BufferDeallocator(Buffer b) {
            this.b = b;
        }

        @Override
        public void run() {
            Buffers.destroyBuffer(this.b);
        }
    }

}
