package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.vector.IVector;

/**
 * Base of the bindings aggregating vectors into a vector chunk marked by a boolean per position, such
 * as a {@link com.selsaren.chunk.impl.ChunkMarkedVector}.
 * <p>
 * An aggregate may be the very vector of a source (after a copy), which must not be written into. The
 * mark of a position is true when its aggregate is a private clone allocated by this binding, that can
 * be modified in place, and false when it may be shared.
 */
public abstract class AVectorAggregationBinding extends AAggregationBinding {

	/** Input array */
	protected final IArrayReader input;
	/** Output array */
	protected final IVectorArrayWriter output;
	/** The output array, read back */
	protected final IArrayReader outputReader;

	/**
	 * Constructor.
	 *
	 * @param input Input array
	 * @param output Output array, that must also be an {@link IArrayReader}
	 */
	protected AVectorAggregationBinding(IArrayReader input, IVectorArrayWriter output) {
		this.input = input;
		this.output = output;
		// The output must also implement IArrayReader, or this cast throws at construction.
		this.outputReader = (IArrayReader) output;
	}

	/**
	 * Copies the reference to the source vector, marked as shared.
	 */
	@Override
	public void copy(int fromPosition, int toPosition) {
		// The source vector itself is stored, so the mark false keeps later aggregations from
		// writing into it: the first aggregate at this position clones it.
		output.write(toPosition, input.read(fromPosition));
		output.writeBoolean(toPosition, false);
	}

	@Override
	public void aggregate(int fromPosition, int toPosition) {
		// The stored vector is read before aggregating because safeAggregate may replace it with a
		// clone, and store compares the result against both.
		final IVector to = (IVector) outputReader.read(toPosition);
		store(toPosition, to, safeAggregate(toPosition, (IVector) input.read(fromPosition), to));
	}

	@Override
	public void disaggregate(int fromPosition, int toPosition) {
		final IVector to = (IVector) outputReader.read(toPosition);
		store(toPosition, to, safeDisaggregate(toPosition, (IVector) input.read(fromPosition), to));
	}

	/**
	 * Writes the new aggregate of a position, marked as shared, unless it is the aggregate already
	 * stored there or a clone that {@link #cloneAggregate(int, IVector)} stored.
	 */
	protected void store(int toPosition, IVector previous, IVector result) {
		// A result equal to previous was updated in place. A result equal to what is stored now is
		// the clone written by cloneAggregate; writing it again would reset its mark to false. Any
		// other result, including null, is stored as shared.
		if (result != previous && result != outputReader.read(toPosition)) {
			output.write(toPosition, result);
			output.writeBoolean(toPosition, false);
		}
	}

	/**
	 * Aggregates a vector, into a clone of the aggregate when it must not be written into.
	 *
	 * @param toPosition the position of the aggregate
	 * @param from the source vector
	 * @param to the aggregate
	 * @return the new aggregate
	 */
	protected IVector safeAggregate(int toPosition, IVector from, IVector to) {
		if (mustCloneAggregateWhileAggregating(toPosition, from, to)) {
			// The clone is written and marked true, so later aggregations at this position modify
			// it in place instead of cloning again.
			to = cloneAggregate(toPosition, to);
		}
		return safeVectorAggregate(toPosition, from, to);
	}

	/**
	 * Disaggregates a vector, from a clone of the aggregate when it must not be written into.
	 *
	 * @param toPosition the position of the aggregate
	 * @param from the source vector
	 * @param to the aggregate
	 * @return the new aggregate, null for none
	 */
	protected IVector safeDisaggregate(int toPosition, IVector from, IVector to) {
		if (mustCloneAggregateWhileDisaggregating(toPosition, from, to)) {
			to = cloneAggregate(toPosition, to);
		}
		return safeVectorDisaggregate(toPosition, from, to);
	}

	/**
	 * @return whether the aggregate must be cloned before aggregating: it is not null and not a private
	 *         clone
	 */
	protected boolean mustCloneAggregateWhileAggregating(int toPosition, IVector from, IVector to) {
		// A null aggregate has nothing to clone, and the subclass receives null. A true mark means
		// the vector is a private clone.
		return to != null && !outputReader.readBoolean(toPosition);
	}

	/**
	 * @return whether the aggregate must be cloned before disaggregating: it is not null and not a
	 *         private clone
	 */
	protected boolean mustCloneAggregateWhileDisaggregating(int toPosition, IVector from, IVector to) {
		return to != null && !outputReader.readBoolean(toPosition);
	}

	/**
	 * Stores at a position a private copy of a vector, allocated by the output, and marks it.
	 *
	 * @param toPosition the position
	 * @param vector the vector to copy
	 * @return the copy
	 */
	protected IVector cloneAggregate(int toPosition, IVector vector) {
		// The clone is allocated by the output with the same size as the vector it copies.
		final IVector clone = output.allocateVector(vector.size());
		clone.copyFrom(vector);
		output.write(toPosition, clone);
		output.writeBoolean(toPosition, true);
		return clone;
	}

	/**
	 * Aggregates a vector into an aggregate that may be written into.
	 *
	 * @param toPosition the position of the aggregate
	 * @param from the source vector
	 * @param to the aggregate
	 * @return the new aggregate
	 */
	protected abstract IVector safeVectorAggregate(int toPosition, IVector from, IVector to);

	/**
	 * Disaggregates a vector from an aggregate that may be written into.
	 *
	 * @param toPosition the position of the aggregate
	 * @param from the source vector
	 * @param to the aggregate
	 * @return the new aggregate, null for none
	 */
	protected abstract IVector safeVectorDisaggregate(int toPosition, IVector from, IVector to);

}
