/*
 * A generic chunked column whose chunks come from an IChunkFactory, which defaults to a
 * ChunkFactory for a given type code and otherwise to TYPE_OBJECT. The chunk array is a plain
 * field, returned directly for raw, readable and writable access alike. Decorated values are read
 * and written by casting the owning chunk to IDecoratedArray. Vectors are allocated through the
 * chunk allocator that matches the transient flag and the allocation settings. Serialization adds
 * the chunk factory after the base fields.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IGenericWriter;
import com.selsaren.chunk.impl.ChunkFactory;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChunkedColumn<K> extends AChunkedColumn<K, IChunk<K>> implements IGenericWriter<Object, K> {

    protected static final IChunk<?>[] EMPTY_CHUNKS = new IChunk<?>[0];
    protected IChunkFactory chunkFactory;
    /**
     * Declared without an initializer so the empty array set by the super constructor survives
     * subclass field initialization.
     */
    protected IChunk<K>[] chunks;
    /**
     * Transient and not written by writeExternal, so readExternal does not restore it.
     */
    protected transient IAllocationSettings allocationSettings;

    public ChunkedColumn() {
        super();
    }

    public ChunkedColumn(IChunkFactory chunkFactory, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        super(chunkSize, isTransient);
        this.chunkFactory = chunkFactory;
        this.allocationSettings = allocationSettings;
    }

    public ChunkedColumn(int dataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        this(new ChunkFactory(dataType), chunkSize, isTransient, allocationSettings);
    }

    public ChunkedColumn(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
    }

    public IChunkFactory getChunkFactory() {
        return chunkFactory;
    }

    @Override
    protected IChunk<K> allocateChunk() {
        // Every new chunk gets the column's chunk size, transient flag and allocation settings.
        return (IChunk<K>) this.chunkFactory.createChunk(getChunkSize(), isTransient, allocationSettings);
    }

    @Override
    public int getChunkCount() {
        return chunks.length;
    }

    @Override
    protected IChunk<K>[] createChunkArray(int numChunks) {
        return (IChunk<K>[]) new IChunk<?>[numChunks];
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IChunk<K>[] getEmptyChunkArray() {
        return (IChunk<K>[]) EMPTY_CHUNKS;
    }

    @Override
    protected void setChunkArray(IChunk<K>[] chunks) {
        this.chunks = chunks;
    }

    @Override
    protected IChunk<K> getRawChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunk<K> getReadableChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunk<K> getWritableChunk(int chunkId) {
        return chunks[chunkId];
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getDecoratedValue(int row) {
        // This casts the owning chunk. If that chunk does not implement IDecoratedArray, the call
        // throws ClassCastException.
        return ((IDecoratedArray<Object, ?>) getReadableChunk(chunkId(row)))
            .getDecoratedValue(chunkPosition(row));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setDecoratedValue(int row, Object value) {
        IDecoratedArray<Object, ?> chunk = (IDecoratedArray<Object, ?>) getWritableChunk(chunkId(row));
        chunk.setDecoratedValue(chunkPosition(row), value);
    }

    @Override
    public IVector allocateVector(int size) {
        // Picks the allocator by the column's transient flag, then the vector allocator for this
        // column's allocation settings.
        return Chunks.allocator(isTransient)
            .getVectorAllocator(allocationSettings)
            .allocateNewVector(size);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The factory is written after the base fields, and readExternal reads it in the same
        // position.
        out.writeObject(chunkFactory);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        chunkFactory = (IChunkFactory) in.readObject();
    }

}
