/*
 * Stores int values in chunks from the positive-integer allocator, each starting at zero, using
 * the same direct array hooks as the other chunked columns. markReadOnly later swaps a chunk for
 * the inner chunk it wraps. After that swap, readers and writers of that id reach the inner chunk
 * directly.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.IColumnInteger;

public class ColumnPositiveInteger
        extends AChunkedColumn<Integer, IChunkInteger>
        implements IColumnInteger {
	
    protected final static IChunkPositiveInteger[] EMPTY_CHUNKS = new IChunkPositiveInteger[0];

    protected IChunkInteger[] chunks;

    public ColumnPositiveInteger() {

    }

    public ColumnPositiveInteger(int chunkSize, boolean isTransient) {
        this(chunkSize, isTransient, false);
    }
    
	/**
	 * neverNeedsToBeFenced is passed unchanged to the base class; the two-argument form sets it to
	 * false.
	 */
	public ColumnPositiveInteger(int chunkSize, boolean isTransient, boolean neverNeedsToBeFenced) {
		super(chunkSize, isTransient, neverNeedsToBeFenced);
	}

    @Override
    protected IChunkInteger allocateChunk() {
        return Chunks.allocator(isTransient).allocateChunkPositiveInteger(getChunkSize(), 0);
    }

    @Override
    public int getChunkCount() {
        return chunks.length;
    }

    @Override
    protected IChunkInteger[] createChunkArray(int numChunks) {
        return new IChunkInteger[numChunks];
    }

    @Override
    protected IChunkInteger[] getEmptyChunkArray() {
        return EMPTY_CHUNKS;
    }

    @Override
    protected void setChunkArray(IChunkInteger[] chunks) {
        this.chunks = chunks;
    }

    @Override
    protected IChunkInteger getRawChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkInteger getReadableChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkInteger getWritableChunk(int chunkId) {
        return chunks[chunkId];
    }
    
    /**
     * The slot must still hold an IChunkPositiveInteger; if it holds any other chunk type, the
     * cast throws ClassCastException.
     */
    public void markReadOnly(int chunkId) {
    	this.chunks[chunkId] = ((IChunkPositiveInteger) this.chunks[chunkId]).getInternalChunk();
    }

}
