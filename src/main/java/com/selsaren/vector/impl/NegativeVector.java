package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.Types;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Read-only view of a vector that shows its negative elements and 0 in place of the positive
 * ones: over {3, -2} it reads {0, -2}. The view follows later changes of the wrapped vector.
 */
public class NegativeVector extends AReadOnlyVector implements IRandomAccessVector {

	private static final long serialVersionUID = 1L;

	/** Id of this class in the vector bindings. */
	protected static final int bindingId = VectorBindings.addVectorClass(NegativeVector.class);

	/** The wrapped vector. */
	protected final IVector underlying;

	/**
	 * @param underlying the wrapped vector
	 */
	public NegativeVector(final IVector underlying) {
		this.underlying = underlying;
	}

	/**
	 * @return the wrapped vector.
	 */
	public IVector getUnderlying() {
		return underlying;
	}

	@Override
	public int size() {
		return underlying.size();
	}

	@Override
	public int getComponentType() {
		return underlying.getComponentType();
	}

	@Override
	public int getBindingId() {
		return bindingId;
	}

	@Override
	public Object read(final int index) {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return readInt(index);
		case Types.CONTENT_LONG:
			return readLong(index);
		case Types.CONTENT_FLOAT:
			return readFloat(index);
		case Types.CONTENT_DOUBLE:
			return readDouble(index);
		default:
			throw refused();
		}
	}

	@Override
	public double readDouble(final int index) {
		return Math.min(0d, underlying.readDouble(index));
	}

	@Override
	public float readFloat(final int index) {
		return Math.min(0f, underlying.readFloat(index));
	}

	@Override
	public long readLong(final int index) {
		return Math.min(0L, underlying.readLong(index));
	}

	@Override
	public int readInt(final int index) {
		return Math.min(0, underlying.readInt(index));
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		return new NegativeVector(underlying.subVector(start, length));
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withCreatorClass(getClass()).withChild(underlying.getMemoryStatistic()).build();
	}

}
