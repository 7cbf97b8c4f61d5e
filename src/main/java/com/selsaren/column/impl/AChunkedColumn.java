/*
 * Stores a column as an array of fixed-size chunks. Each row is split into a chunk index (row >>
 * chunkOrder) and a position inside that chunk (row & chunkMask). Subclasses own the chunk array
 * and supply the allocation and access hooks. Reads and writes forward to the chunk that owns the
 * row. Reads first call ActiveCollector.needsFencing. Capacity is always the chunk count times the
 * chunk size and only grows through doExpand. Externalization writes the layout fields followed by
 * each chunk.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumn;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AChunkedColumn<K, C extends IChunk<K>> implements IColumn<K>, Externalizable {

    /**
     * Worked example: an order of 10 gives a chunk size of 1024 and a mask of 1023. Row 2500 then
     * maps to chunk 2, position 452.
     */
    protected int chunkOrder;
    protected int chunkMask;
    protected boolean isTransient;
    /**
     * False for transient columns and for columns built with neverNeedsToBeFenced. Reads pass this
     * flag to ActiveCollector; writes do not.
     */
    protected boolean needsFencing;

    /**
     * The no-arg constructor is required by Externalizable. It leaves the chunk array unset, so
     * the instance is usable only once readExternal has run.
     */
    public AChunkedColumn() {
        super();
    }

    public AChunkedColumn(int chunkSize, boolean isTransient) {
        this(chunkSize, isTransient, false);
    }

    public AChunkedColumn(int chunkSize, boolean isTransient, boolean neverNeedsToBeFenced) {
        this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
        this.chunkMask = (1 << this.chunkOrder) - 1;
        // Starts with zero chunks, so capacity is 0 until the first expansion. This runs inside
        // the super constructor, so subclasses must not give their chunk field an initializer, or
        // it would overwrite this array.
        this.setChunkArray(getEmptyChunkArray());
        this.isTransient = isTransient;
        this.needsFencing = !isTransient && !neverNeedsToBeFenced;
    }

    public int getChunkSize() {
        return 1 << chunkOrder;
    }

    protected abstract C allocateChunk();

    protected void doExpand(int targetCapacity) {
        // Rounds up to whole chunks. With order 10, a target of 2500 gives 1 + (2499 >> 10) = 3
        // chunks, which is a capacity of 3072. A target of 0 gives 1 + (-1 >> 10) = 0, so nothing
        // is added.
        int targetChunkCount = 1 + this.chunkId(targetCapacity - 1);
        int previousChunkCount = getChunkCount();
        if (previousChunkCount < targetChunkCount) {
            // Existing chunks are carried over by reference and only the missing ones are
            // allocated. The new array is filled completely before setChunkArray publishes it.
            C[] newChunks = createChunkArray(targetChunkCount);
            for (int c = 0; c < targetChunkCount; c++) {
                if (c < previousChunkCount) {
                    newChunks[c] = this.getRawChunk(c);
                } else {
                    newChunks[c] = allocateChunk();
                }
            }
            this.setChunkArray(newChunks);
        }
    }

    @Override
    public int ensureCapacity(int targetcapacity) {
        if (getCapacity() < targetcapacity) {
            doExpand(targetcapacity);
        }
        return getCapacity();
    }

    @Override
    public int growCapacity(int targetcapacity) {
        int capacity = this.getCapacity();
        if (capacity < targetcapacity) {
            // Grows to at least double the current capacity, which keeps repeated one-row growth
            // from resizing every time. With capacity 1024 and a target of 1025, it expands to
            // 2048, which is two chunks. From capacity 0 it expands to exactly the target.
            doExpand(Math.max(targetcapacity, capacity << 1));
        }
        return getCapacity();
    }

    @Override
    public int getCapacity() {
        return getChunkCount() << chunkOrder;
    }

    /**
     * Uses an arithmetic shift, so a negative row gives a negative chunk id, and the array access
     * then fails.
     */
    public final int chunkId(int row) {
        return row >> chunkOrder;
    }

    public final int chunkPosition(int row) {
        return row & chunkMask;
    }

    public abstract int getChunkCount();

    protected abstract C[] createChunkArray(int numChunks);

    protected abstract C[] getEmptyChunkArray();

    protected abstract void setChunkArray(C[] chunks);

    protected abstract C getRawChunk(int chunkId);

    protected abstract C getReadableChunk(int chunkId);

    protected abstract C getWritableChunk(int chunkId);

    /**
     * Skips chunks that are already dead, such as tombstones, whose destroy() would throw. It
     * returns the shared empty cleaner for them instead.
     */
    public Runnable destroy(int chunkId) {
        C chunk = getWritableChunk(chunkId);
        if (!chunk.isDead()) {
            return chunk.destroy();
        }
        return ActiveCollector.EMPTY_CLEANER;
    }

    @Override
    public boolean isNull(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).isNull(chunkPosition(row));
    }

    @Override
    public K read(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).read(chunkPosition(row));
    }

    @Override
    public boolean readBoolean(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).readBoolean(chunkPosition(row));
    }

    @Override
    public int readInt(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).readInt(chunkPosition(row));
    }

    @Override
    public long readLong(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).readLong(chunkPosition(row));
    }

    @Override
    public double readDouble(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).readDouble(chunkPosition(row));
    }

    @Override
    public float readFloat(int row) {
        ActiveCollector.needsFencing(needsFencing);
        return getReadableChunk(chunkId(row)).readFloat(chunkPosition(row));
    }


    @Override
    public void write(int row, Object value) {
        getWritableChunk(chunkId(row)).write(chunkPosition(row), value);
    }

    @Override
    public void writeBoolean(int row, boolean value) {
        getWritableChunk(chunkId(row)).writeBoolean(chunkPosition(row), value);
    }

    @Override
    public void writeInt(int row, int value) {
        getWritableChunk(chunkId(row)).writeInt(chunkPosition(row), value);
    }

    @Override
    public void writeLong(int row, long value) {
        getWritableChunk(chunkId(row)).writeLong(chunkPosition(row), value);
    }

    @Override
    public void writeDouble(int row, double value) {
        getWritableChunk(chunkId(row)).writeDouble(chunkPosition(row), value);
    }

    @Override
    public void writeFloat(int row, float value) {
        getWritableChunk(chunkId(row)).writeFloat(chunkPosition(row), value);
    }


    @Override
    public void addLong(int row, long addedValue) {
        getWritableChunk(chunkId(row)).addLong(chunkPosition(row), addedValue);
    }


    @Override
    public void addInt(int row, int addedValue) {
        getWritableChunk(chunkId(row)).addInt(chunkPosition(row), addedValue);
    }

    @Override
    public void addDouble(int row, double addedValue) {
        getWritableChunk(chunkId(row)).addDouble(chunkPosition(row), addedValue);
    }


    @Override
    public void addFloat(int row, float addedValue) {
        getWritableChunk(chunkId(row)).addFloat(chunkPosition(row), addedValue);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order written here must match readExternal exactly. Chunks are written as
        // objects through getRawChunk, one per chunk index.
        out.writeInt(chunkOrder);
        out.writeBoolean(isTransient);
        out.writeBoolean(needsFencing);
        int numChunks = getChunkCount();
        out.writeInt(numChunks);
        for (int c = 0; c < numChunks; c++) {
            out.writeObject(this.getRawChunk(c));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        chunkOrder = in.readInt();
        // The mask is not serialized; it is rebuilt from the order here in the same way the
        // constructor builds it.
        chunkMask = (1 << chunkOrder) - 1;
        isTransient = in.readBoolean();
        needsFencing = in.readBoolean();
        int numChunks = in.readInt();
        C[] chunks = createChunkArray(numChunks);
        for (int c = 0; c < numChunks; c++) {
            chunks[c] = (C) in.readObject();
        }
        // The chunk array is only installed after every chunk has been read, so a failed read
        // leaves the previous array in place.
        this.setChunkArray(chunks);
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        int chunkCount = this.getChunkCount();

        IMemoryStatisticBuilder b = new MemoryStatisticBuilder();
        for (int i = 0; i < chunkCount; i++) {
            C chunk = this.getRawChunk(i);
            // Null slots are skipped, so a partly filled array still produces a statistic whose
            // children are the non-null chunks.
            if (null != chunk) {
                b.withChild(chunk.getMemoryStatistic());
            }
        }
        return b.withCreatorClass(this.getClass())
            .build();
    }

    protected long getFootprint() {
        int chunkCount = getChunkCount();
        // A fixed estimate of this object's own layout: a 16-byte header, two ints, 8 bytes for
        // the booleans with padding, and the chunk array header plus 8 bytes per reference. Chunk
        // on-heap footprints are added on top.
        long footprint = 16; // Object header
        footprint += 4; // ChunkOrder
        footprint += 4; // ChunkMask
        footprint += 8; // Boolean values + padding
        footprint += 16 + 8 * chunkCount; // Chunk array header + content
        for (int c = 0; c < chunkCount; c++) {
            C chunk = this.getRawChunk(c);
            if (null != chunk) {
                footprint += chunk.getMemoryStatistic().getOnHeapFootPrint();
            }
        }
        return footprint;
    }
    
    public Long getWeight(){
        // Integer division by 1048576 gives whole mebibytes rounded down, so a footprint of
        // 3,000,000 bytes has a weight of 2.
        return getFootprint() / (1024*1024);
    }
}
