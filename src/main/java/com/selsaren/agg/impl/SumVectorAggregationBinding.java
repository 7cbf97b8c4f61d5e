package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.vector.IVector;

/**
 * Sum aggregation binding for vector values.
 * <p>
 * Aggregation adds the source vector element by element into the aggregate vector, disaggregation subtracts it.
 * When the aggregate is shorter than the source, a clone of the source is used as the new aggregate.
 */
public class SumVectorAggregationBinding extends AVectorAggregationBinding {

    public SumVectorAggregationBinding(IArrayReader input, IVectorArrayWriter output) {
        super(input, output);
    }

    @Override
    public void copy(int fromPosition, int toPosition) {
        final IVector inputVec = (IVector) input.read(fromPosition);

        output.write(toPosition, sourceToAggregate(inputVec));
        output.writeBoolean(toPosition, false);
    }

    @Override
    protected IVector safeVectorAggregate(final int toPosition, final IVector from, IVector to) {
        // An empty or missing aggregate is replaced by the source itself through
        // sourceToAggregate, with no addition.
        if (to == null || to.size() == 0) {
            return sourceToAggregate(from);
        } else if (from == null || from.size() == 0) {
            return to;
        } else {
            // plus requires the target to be at least as long as the addend, so a shorter
            // aggregate is added into a clone of the longer source. Example: to [1,2] and from
            // [10,20,30] give [11,22,30].
            if (to.size() < from.size()) {
                final IVector newTo = cloneAggregate(toPosition, from);
                plus(to, newTo);
                to = newTo;
            } else {
                plus(from, to);
            }
        }
        return to;
    }

    @Override
    protected boolean mustCloneAggregateWhileAggregating(final int toPosition, final IVector from, final IVector to) {
        // Cloning is only needed when both vectors are non empty, since the other cases return one
        // of the inputs without writing into it.
        return from != null && from.size() > 0 && super.mustCloneAggregateWhileAggregating(toPosition, from, to)
                && to.size() > 0;
    }

    /**
     * Callback converting a source vector into an aggregate, in this case returns {@code from} unchanged.
     */
    protected IVector sourceToAggregate(final IVector from) {
        return from;
    }

    /**
     * Adds {@code from} to {@code to}.
     * <p>
     * Operation '+' will be performed on pairs of elements at the same position. It is assumed that {@code to.size() >=
     * from.size()}.
     */
    protected void plus(final IVector from, final IVector to) {
        to.plus(from);
    }

    @Override
    protected IVector safeVectorDisaggregate(final int toPosition, final IVector from, final IVector to) throws IllegalArgumentException {
        if (to == null) {
            return disaggregateFromNull(from);
        } else {
            if (from == null || from.size() == 0) {
                return to;
            } else if (to == from) {
                return null;
            }
            // Subtracting a longer vector would need positions the aggregate does not have, so it
            // is rejected.
            if (to.size() < from.size()) {
                throw new IllegalArgumentException("to.size() == " + to.size() + " < from.size() == " + from.size());
            }
            minus(from, to);
            return to;
        }
    }

    @Override
    protected boolean mustCloneAggregateWhileDisaggregating(final int toPosition, final IVector from, final IVector to) {
        // The to != from case returns null without writing, so no clone is needed there.
        return to != from && from != null && from.size() > 0
                && super.mustCloneAggregateWhileDisaggregating(toPosition, from, to) && to.size() > 0;
    }

    /**
     * Callback for disaggregating from a {@code null} aggregate, in this case throws an exception unless {@code from}
     * is {@code null} too.
     */
    protected IVector disaggregateFromNull(final IVector from) {
        if (from != null) {
            throw new IllegalStateException("to == null");
        }
        return null;
    }

    /**
     * Subtracts {@code from} from {@code to}.
     * <p>
     * Operation '-' will be performed on pairs of elements at the same position.
     */
    protected void minus(final IVector from, final IVector to) {
        to.minus(from);
    }
}
