package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.Types;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;

/**
 * Read-only view of a vector that shows the elements of one sign and 0 in place of the others. The
 * view follows later changes of the wrapped vector.
 */
public abstract class AClippedVector extends AReadOnlyVector implements IRandomAccessVector {

	private static final long serialVersionUID = 1L;

	/** The wrapped vector. */
	protected final IVector underlying;

	/** True to keep the positive elements, false to keep the negative ones. */
	protected final boolean positive;

	/**
	 * @param underlying the wrapped vector
	 * @param positive true to keep the positive elements, false to keep the negative ones
	 */
	protected AClippedVector(final IVector underlying, final boolean positive) {
		// The vector is kept by reference rather than copied, so later writes to it show through
		// this view.
		this.underlying = underlying;
		this.positive = positive;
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
	public Object read(final int index) {
		// Each value is boxed after clipping, so read agrees with the typed readers.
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
			// Only numeric content can be clipped.
			throw refused();
		}
	}

	@Override
	public double readDouble(final int index) {
		final double value = underlying.readDouble(index);
		// In the positive view 3.5 gives 3.5 and -2.0 gives 0.0; in the negative view the reverse.
		// NaN passes through unchanged, and in the positive view -0.0 becomes 0.0.
		return positive ? Math.max(0d, value) : Math.min(0d, value);
	}

	@Override
	public float readFloat(final int index) {
		final float value = underlying.readFloat(index);
		return positive ? Math.max(0f, value) : Math.min(0f, value);
	}

	@Override
	public long readLong(final int index) {
		final long value = underlying.readLong(index);
		// The sign test is made on the long value itself, so no precision is lost.
		return positive ? Math.max(0L, value) : Math.min(0L, value);
	}

	@Override
	public int readInt(final int index) {
		final int value = underlying.readInt(index);
		return positive ? Math.max(0, value) : Math.min(0, value);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapped vector is reported as a child because this view owns no elements of its own.
		return new MemoryStatisticBuilder().withCreatorClass(getClass()).withChild(underlying.getMemoryStatistic()).build();
	}

}
