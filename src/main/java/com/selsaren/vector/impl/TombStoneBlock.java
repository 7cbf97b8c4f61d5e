package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IBlock;

/**
 * The block that a {@link ABlockVector} holds once its last reference is released. It holds
 * no memory: it is always dead, never worth compacting, releasing it does nothing, and any
 * access to its content raises a {@link DiscardedEpochException}.
 */
public final class TombStoneBlock implements IBlock {

	/** The only tomb stone, shared by all released vectors. */
	public static final TombStoneBlock INSTANCE = new TombStoneBlock();

	/** The id of the tomb stone, which no position packs since real block ids are positive. */
	protected static final int ID = -1;

	/**
	 * Private so that INSTANCE stays the only tomb stone.
	 */
	private TombStoneBlock() {}

	/**
	 * @return the exception raised by any access to the content of a released vector
	 */
	protected static DiscardedEpochException discarded() {
		// A new exception per call, so each failure carries the stack of its own access.
		return new DiscardedEpochException("This epoch has been garbage collected");
	}

	@Override
	public int getId() {
		// The id stays readable after release; -1 never matches a real block id, which is
		// positive.
		return ID;
	}

	@Override
	public int getComponentType() {
		throw discarded();
	}

	@Override
	public int getBlockBindingId() {
		throw discarded();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		throw discarded();
	}

	/**
	 * Releasing a vector that already holds the tomb stone does nothing and never throws.
	 */
	@Override
	public void release(final int length) {
		// The tomb stone holds no memory.
	}

	@Override
	public boolean isDead() {
		return true;
	}

	@Override
	public boolean isMostlyGarbage() {
		// Reports 100 percent garbage yet never mostly garbage, so it is never chosen for
		// compaction.
		return false;
	}

	@Override
	public double getPercentGarbage() {
		return 100d;
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		throw discarded();
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		throw discarded();
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		throw discarded();
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		throw discarded();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		throw discarded();
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		throw discarded();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withCreatorClass(getClass()).withMemoryFootPrint(0L, 0L).build();
	}

}
