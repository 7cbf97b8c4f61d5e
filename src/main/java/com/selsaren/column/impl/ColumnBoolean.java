/*
 * A chunked column of booleans that stores its chunks in an IChunkBoolean array. New chunks come
 * from the allocator matching the transient flag, sized to the column's chunk size. Raw, readable
 * and writable chunk access all return the same array element.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.impl.Chunks;

public class ColumnBoolean extends AChunkedColumn<Boolean, IChunkBoolean> {

    protected static final IChunkBoolean[] EMPTY_CHUNKS = new IChunkBoolean[0];
    /**
     * This has no initializer, which keeps the empty array assigned during the super constructor.
     */
    protected IChunkBoolean[] chunks;

    public ColumnBoolean() {
        super();
    }

    public ColumnBoolean(int chunkSize, boolean isTransient) {
        super(chunkSize, isTransient);
    }

    @Override
    protected IChunkBoolean allocateChunk() {
        // This passes only the chunk size. Unlike ChunkedColumn, no allocation settings are used.
        return Chunks.allocator(isTransient).allocateChunkBoolean(getChunkSize());
    }

    @Override
    public int getChunkCount() {
        return chunks.length;
    }

    @Override
    protected IChunkBoolean[] createChunkArray(int numChunks) {
        return new IChunkBoolean[numChunks];
    }

    @Override
    protected IChunkBoolean[] getEmptyChunkArray() {
        return EMPTY_CHUNKS;
    }

    @Override
    protected void setChunkArray(IChunkBoolean[] chunks) {
        this.chunks = chunks;
    }

    @Override
    protected IChunkBoolean getRawChunk(int chunkId) {
        return this.chunks[chunkId];
    }

    @Override
    protected IChunkBoolean getReadableChunk(int chunkId) {
        return this.chunks[chunkId];
    }

    @Override
    protected IChunkBoolean getWritableChunk(int chunkId) {
        return this.chunks[chunkId];
    }
}
