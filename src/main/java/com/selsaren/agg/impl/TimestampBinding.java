/*
 * Keeps the greatest ITimestamp in each destination slot: copy seeds the slot, while aggregate and
 * disaggregate can only replace it with a later one.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Binding keeping the greatest {@link ITimestamp}, ignoring {@code null} sources.
 */
public class TimestampBinding extends AAggregationBinding {

    protected IArrayReader input;
    protected IArrayWriter output;
    protected IArrayReader outputReader;

    public TimestampBinding(IArrayReader from, IArrayWriter to) {
        input = from;
        output = to;
        // The destination writer must also implement IArrayReader, since aggregate reads the
        // stored value back through this reference.
        outputReader = (IArrayReader) to;
    }

    @Override
    public void copy(int fromPosition, int toPosition) {
        final ITimestamp tsfrom = (ITimestamp) input.read(fromPosition);
        if (tsfrom != null) {
            output.write(toPosition, input.read(fromPosition));
        }
    }

    @Override
    public void aggregate(int fromPosition, int toPosition) {
        final ITimestamp tsto = (ITimestamp) outputReader.read(toPosition);
        final ITimestamp tsfrom = (ITimestamp) input.read(fromPosition);
        // Replaces only on a strictly greater source, so an equal timestamp stays and a null
        // source changes nothing.
        if (tsfrom != null && tsfrom.compareTo(tsto) > 0) {
            output.write(toPosition, tsfrom);
        }
    }

    @Override
    public void disaggregate(int fromPosition, int toPosition) {
        // we just leave the timestamps close to the head of the stream stale
        aggregate(fromPosition, toPosition);
    }

}
