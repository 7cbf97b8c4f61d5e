package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vector without elements, one shared instance per component type. It is also the iterator
 * over no element that the top-k and bottom-k operations give for k = 0.
 */
public class EmptyVector extends AReadOnlyVector implements ITransientVector, IReleasableVector, IPrimitiveIterator {

	private static final long serialVersionUID = 1L;

	/** Id of this class in the vector bindings. */
	protected static final int bindingId = VectorBindings.addVectorClass(EmptyVector.class);

	/** The shared instances, by component type. */
	protected static final Map<Integer, EmptyVector> INSTANCES = new ConcurrentHashMap<>();

	/** The component type of this vector. */
	protected final int componentType;

	/**
	 * @param componentType the component type of this vector
	 */
	protected EmptyVector(final int componentType) {
		this.componentType = componentType;
	}

	/**
	 * @param componentType the component type
	 * @return the empty vector of that component type
	 */
	public static EmptyVector emptyVector(final int componentType) {
		// computeIfAbsent on a ConcurrentHashMap is atomic, so threads asking for the same
		// component type at once all get the one shared instance.
		return INSTANCES.computeIfAbsent(componentType, EmptyVector::new);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int getComponentType() {
		return componentType;
	}

	@Override
	public int getBindingId() {
		return bindingId;
	}

	@Override
	public Object read(final int index) {
		// The index is checked against a size of 0 before anything is returned.
		checkIndex(index);
		return null;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		checkIndex(start, length);
		// Any valid range of an empty vector is empty, so the shared instance serves as its own
		// sub-vector.
		return this;
	}

	/**
	 * Nothing is held, so reference counting has no effect on this vector.
	 */
	@Override
	public void acquireReference() {
		// No-op
	}

	@Override
	public void releaseReference() {
		// No-op
	}

	@Override
	public void collect() {
		// No-op
	}

	@Override
	public boolean hasNext() {
		// Used as the iterator for k = 0, it yields nothing, so every next method below always
		// throws.
		return false;
	}

	@Override
	public int nextInt() {
		throw new NoSuchElementException("The vector is empty");
	}

	@Override
	public long nextLong() {
		throw new NoSuchElementException("The vector is empty");
	}

	@Override
	public float nextFloat() {
		throw new NoSuchElementException("The vector is empty");
	}

	@Override
	public double nextDouble() {
		throw new NoSuchElementException("The vector is empty");
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		return this;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports no footprint since it holds no elements.
		return new MemoryStatisticBuilder().withMemoryFootPrint(0L, 0L).withCreatorClass(getClass()).build();
	}

}
