/*
 * Holds long values as an array of chunks taken from the allocator picked by isTransient. The base
 * class calls these hooks to create, install and fetch chunks. Every accessor returns the stored
 * chunk itself, so raw, readable and writable access all see the same object.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.IColumnLong;

public class ColumnLong
        extends AChunkedColumn<Long, IChunkLong>
        implements IColumnLong
{

    protected final static IChunkLong[] EMPTY_CHUNKS = new IChunkLong[0];

    protected IChunkLong[] chunks;

    public ColumnLong() {

    }

    public ColumnLong(int chunkSize, boolean isTransient) {
        super(chunkSize, isTransient);
    }

    @Override
    protected IChunkLong allocateChunk() {
        return Chunks.allocator(isTransient).allocateChunkLong(getChunkSize(), false);
    }

    @Override
    public int getChunkCount() {
        // Counts array slots, so it reflects the last array passed to setChunkArray.
        return chunks.length;
    }

    @Override
    protected IChunkLong[] createChunkArray(int numChunks) {
        return new IChunkLong[numChunks];
    }

    @Override
    protected IChunkLong[] getEmptyChunkArray() {
        return EMPTY_CHUNKS;
    }

    @Override
    protected void setChunkArray(IChunkLong[] chunks) {
        this.chunks = chunks;
    }

    @Override
    protected IChunkLong getRawChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkLong getReadableChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkLong getWritableChunk(int chunkId) {
        return chunks[chunkId];
    }

}
