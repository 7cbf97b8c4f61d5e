/*
 * Keeps the running maximum of long values per destination slot: copy overwrites, while aggregate
 * and disaggregate keep the larger of the stored and source values.
 */
package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

public class TimestampBindingLong extends AAggregationBinding {

    protected IArrayReader input;
    protected IArrayWriter output;
    protected IArrayReader outputReader;

    public TimestampBindingLong(IArrayReader from, IArrayWriter to) {
        input = from;
        output = to;
        outputReader = (IArrayReader) to;
    }

    @Override
    public void aggregate(int fromPosition, int toPosition) {

        // With 100 stored, a source of 70 leaves 100, and a source of 150 writes 150.
        output.writeLong(toPosition, Math.max(outputReader.readLong(toPosition), input.readLong(fromPosition)));
    }

    /**
     * Folds the first length source positions into the single slot to; length must not exceed
     * from.length.
     */
    public void aggregate(int[] from, int to, int length) {
        for (int i = 0; i < length; i++) {
            aggregate(from[i], to);
        }
    }

    @Override
    public void disaggregate(int fromPosition, int toPosition) {
        // we just leave the timestamps close to the head of the stream stale
        output.writeLong(toPosition, Math.max(outputReader.readLong(toPosition), input.readLong(fromPosition)));
    }

    @Override
    public void copy(int fromPosition, int toPosition) {
        output.writeLong(toPosition, input.readLong(fromPosition));
    }

}
