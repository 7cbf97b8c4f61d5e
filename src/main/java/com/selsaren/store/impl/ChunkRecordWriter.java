/*
 * Adapts record-acceptor callbacks to a ChunkSet. setWriteRow fixes a target row and chunk set,
 * and every later field write or add lands in that row. Calling setWriteRow between records lets
 * one writer fill row after row.
 */
package com.selsaren.store.impl;

import com.selsaren.store.record.IRecordAcceptor;

/**
 * Record writer that works against chunks, and allows setting the write row.
 */
public class ChunkRecordWriter implements IRecordAcceptor {

    /** The chunks to write to. */
    protected ChunkSet chunks;
    /** The row to write in. */
    protected int rowIndex;

    /**
     * Sets the write row.
     */
    public void setWriteRow(int row, ChunkSet chunks) {
        // Must be called before any write or add, because until then chunks is null and the first
        // write throws a NullPointerException. The reference is kept as given, so writes go
        // straight into the caller's chunks.
        this.rowIndex = row;
        this.chunks = chunks;
    }

    @Override
    public void transferStarted(int recordLength) {
        // Nothing to do.
    }

    @Override
    public void transferComplete() {
        // Nothing to do.
    }

    @Override
    public void write(int field, Object obj) {
        chunks.write(rowIndex, field, obj);
    }

    @Override
    public void writeBoolean(int field, boolean b) {
        chunks.writeBoolean(rowIndex, field, b);
    }

    @Override
    public void writeInt(int field, int i) {
        chunks.writeInt(rowIndex, field, i);
    }

    @Override
    public void writeLong(int field, long l) {
        chunks.writeLong(rowIndex, field, l);
    }

    @Override
    public void writeDouble(int field, double d) {
        chunks.writeDouble(rowIndex, field, d);
    }

    @Override
    public void writeFloat(int field, float f) {
        chunks.writeFloat(rowIndex, field, f);
    }

    @Override
    public void addLong(int field, long valueToAdd) {
        // The add methods reach the column chunk through getColumn instead of a ChunkSet write
        // method. How the value merges with what the row already holds is decided by that chunk.
        chunks.getColumn(field).addLong(rowIndex, valueToAdd);
    }

    @Override
    public void addInt(int field, int valueToAdd) {
        chunks.getColumn(field).addInt(rowIndex, valueToAdd);
    }

    @Override
    public void addDouble(int field, double valueToAdd) {
        chunks.getColumn(field).addDouble(rowIndex, valueToAdd);
    }

    @Override
    public void addFloat(int field, float valueToAdd) {
        chunks.getColumn(field).addFloat(rowIndex, valueToAdd);
    }

}
