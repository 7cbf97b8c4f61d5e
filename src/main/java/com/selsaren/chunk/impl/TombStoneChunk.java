/*
 * Provides placeholder chunks that take the place of destroyed chunks, with one shared instance
 * for generic chunks and one for integer chunks. isDead() returns true and getMemoryStatistic()
 * reports a zero footprint. Every other accessor or mutator throws DiscardedEpochException.
 * Callers are expected to check isDead() first, as AChunkedColumn.destroy does, because destroy()
 * itself also throws.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;

/**
 * A dummy chunk standing in for a chunk which has been destroyed.
 * Every access to its content throws a {@link DiscardedEpochException}.
 */
public class TombStoneChunk<K> implements IChunk<K> {

    /**
     * Shared stateless instance, created through the raw type. The constructor is protected, so
     * these two constants are the intended way to get a tombstone.
     */
    public static final IChunk<Object> OBJECT_INSTANCE = new TombStoneChunk();
    /**
     * Integer-specialised tombstone for holders typed as IChunkInteger, which the generic
     * OBJECT_INSTANCE does not implement.
     */
    public static final IChunkInteger INTEGER_INSTANCE = new TombStoneChunkInteger();

    protected TombStoneChunk() {

    }

    @Override
    public boolean isDead() {
        // This is one of only two members that do not throw, so it is the way to detect a
        // tombstone without catching an exception.
        return true;
    }

    @Override
    public int capacity() {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public K read(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void reset() {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public Runnable destroy() {
        // Throws rather than returning a cleaner. Callers must test isDead() before calling it, as
        // AChunkedColumn.destroy(int) does.
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public boolean isPrimitive() {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public boolean isNull(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void write(int position, Object value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public boolean readBoolean(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public int readInt(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public long readLong(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public double readDouble(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public float readFloat(int position) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void writeBoolean(int position, boolean value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void writeInt(int position, int value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void writeLong(int position, long value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void writeDouble(int position, double value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void writeFloat(int position, float value) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void addLong(int position, long addedValue) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void addInt(int position, int addedValue) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void addDouble(int position, double addedValue) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public void addFloat(int position, float addedValue) {
        throw new DiscardedEpochException("This epoch has been garbage collected");
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        // This does not throw, so walks that sum chunk statistics can cross a destroyed chunk.
        // AChunkedColumn.getMemoryStatistic and getFootprint are such walks, and each adds 0
        // on-heap bytes for the tombstone.
        return new MemoryStatisticBuilder()
                .withMemoryFootPrint(0, 0)
                .withCreatorClass(this.getClass())
                .build();
    }

    /**
     * Adds the IChunkInteger contract on top of the tombstone behaviour inherited from
     * TombStoneChunk<Integer>.
     */
    protected static class TombStoneChunkInteger extends TombStoneChunk<Integer> implements IChunkInteger {

        @Override
        public Integer read(int position) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public void fill(int value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }

        @Override
        public boolean equals(int position, int value) {
            throw new DiscardedEpochException("This epoch has been garbage collected");
        }
    }
}
