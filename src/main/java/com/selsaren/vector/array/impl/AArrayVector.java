package com.selsaren.vector.array.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.impl.AVector;

/**
 * Base of the vectors backed by a Java array. Such a vector is also the block of the views over
 * its ranges (see {@link #subVector(int, int)}): positions in the block are indices in the array.
 * The array belongs to the Java heap, so the block never moves or dies and reference counting
 * has nothing to do.
 */
public abstract class AArrayVector extends AVector implements ITransientVector, IReleasableVector, IBlock {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the on-heap size of the backing array, in bytes.
	 */
	protected abstract long getArrayFootPrint();

	/**
	 * All array vectors share the id 0: a view over an array never changes block.
	 */
	@Override
	public int getId() {
		return 0;
	}

	@Override
	public void release(final int length) {
		// No-op: the array is reclaimed by the garbage collector.
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isMostlyGarbage() {
		return false;
	}

	@Override
	public double getPercentGarbage() {
		return 0d;
	}

	@Override
	public void acquireReference() {
		// No-op: the array is reclaimed by the garbage collector.
	}

	@Override
	public void releaseReference() {
		// No-op: the array is reclaimed by the garbage collector.
	}

	@Override
	public void collect() {
		// No-op: the array never needs compacting.
	}

	@Override
	public void scale(final double v) {
		// An array vector is its own block at position 0, so whole-vector operations run the range
		// form over [0, size()).
		scale(0, size(), v);
	}

	@Override
	public void scale(final float v) {
		scale(0, size(), v);
	}

	@Override
	public void scale(final long v) {
		scale(0, size(), v);
	}

	@Override
	public void scale(final int v) {
		scale(0, size(), v);
	}

	@Override
	public int hashCode() {
		// Hashes the whole array through the same range hash that views over it use.
		return hashCode(0, size());
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// Refused here. Each typed array vector overrides the range forms it supports.
		throw refused();
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		throw refused();
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// A k greater than size() throws IndexOutOfBoundsException before any heap is built.
		checkIndex(0, k);
		return topK(0, size(), k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		checkIndex(0, k);
		return bottomK(0, size(), k);
	}

	@Override
	public int[] topKIndices(final int k) {
		// No check here; the range form is responsible for validating k.
		return topKIndices(0, size(), k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return bottomKIndices(0, size(), k);
	}

	@Override
	public double quantileDouble(final double r) {
		return quantileDouble(0, size(), r);
	}

	@Override
	public float quantileFloat(final double r) {
		return quantileFloat(0, size(), r);
	}

	@Override
	public long quantileLong(final double r) {
		return quantileLong(0, size(), r);
	}

	@Override
	public int quantileInt(final double r) {
		return quantileInt(0, size(), r);
	}

	@Override
	public int quantileIndex(final double r) {
		return quantileIndex(0, size(), r);
	}

	/**
	 * The statistic carries the identity of the array as its address, so that views sharing the
	 * array can be counted once.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withCreatorClass(getClass())
				.withMemoryFootPrint(0L, getArrayFootPrint())
				.withAttribute("address", (long) System.identityHashCode(this))
				.build();
	}

}
