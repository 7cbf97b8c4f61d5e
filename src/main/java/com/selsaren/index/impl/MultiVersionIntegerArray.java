package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.logging.Logger;

/**
 * Low-level implementation of a multi-version integer array.
 * <p>
 * Multi-version is in this context the capability to be aware of all modifications happening on the data structure and to read it at various points in time. <br/>
 * Therefore, setting a new value will have an impact on all versions created in the future, but the older versions won't be able to know of this change. <br/>
 * <br/>
 * This class is built on top of an {@link AIntegerArray} base, which provides a single-version integer array. <br/>
 * The current class is therefore a multi-version decorator to {@link IntegerArray}.
 * <p>
 * Versions are stored as "deltas" in maps.
 * Writing on a MultiVersionIntegerArray will update only the current transaction delta, and will therefore affect only future versions.
 * 
 *
 */
public class MultiVersionIntegerArray extends ATransactionalMultiVersion<AIntegerArray, IntegerArrayTransaction, IntegerArrayVersion> implements IMultiVersionIntegerArray, IDiscardableChunkComponent {

	/** Class logger */
	protected final static Logger logger = Logger.getLogger(MultiVersionIntegerArray.class.getName());

	/**
	 * Creates a new {@link MultiVersionIntegerArray} with default capacity.
	 * <p>
	 * The array will be created with empty value {@link Integer#MAX_VALUE}
	 *
	 * @param isTransient if the array is transient
	 */
	public MultiVersionIntegerArray(boolean isTransient) {
		this(16, isTransient);
	}

	/**
	 * Creates a new {@link MultiVersionIntegerArray} with given capacity.
	 * <p>
	 * The array will be created with empty value {@link Integer#MAX_VALUE}
	 *
	 * @param initialCapacity the initial capacity
	 * @param isTransient if the array is transient
	 */
	public MultiVersionIntegerArray(int initialCapacity, boolean isTransient) {
		this(initialCapacity, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * Creates a new {@link MultiVersionIntegerArray} with given size.
	 *
	 * @param capacity the capacity of the underlying {@link IntegerArray}.
	 * @param emptyValue the empty value in the array.
	 * @param isTransient if the array is transient
	 */
	public MultiVersionIntegerArray(int capacity, int emptyValue, boolean isTransient) {
		this(new IntegerArray(capacity, emptyValue, isTransient), Epoch.INITIAL_EPOCH);
	}

	/**
	 * Creates a new {@link MultiVersionIntegerArray} with given base.
	 *
	 * @param base base array, becomes the oldest version
	 */
	public MultiVersionIntegerArray(AIntegerArray base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor for {@link MultiVersionIntegerArray} with existing {@link AIntegerArray} base and custom base {@link Epoch}. The given epoch is the epoch at which the base is valid.
	 *
	 * @param base base {@link AIntegerArray}
	 * @param epoch epoch corresponding to the base
	 */
	protected MultiVersionIntegerArray(AIntegerArray base, IEpoch epoch) {
		super(base, epoch);
	}


	/**
	 * Constructor for {@link MultiVersionIntegerArray} with existing {@link AIntegerArray} base and custom initial version.
	 *
	 * @param base base {@link AIntegerArray}
	 * @param v initial version
	 */
	protected MultiVersionIntegerArray(AIntegerArray base, IntegerArrayVersion v) {
		super(
				base,
				v,
				null);
	}

	@Override
	protected IntegerArrayTransaction createNewTransaction() {
		return new IntegerArrayTransaction(this.base);
	}

	@Override
	protected IntegerArrayVersion createVersion(IEpoch epoch, IntegerArrayTransaction transaction) {
		// With no transaction, the version takes the base's current size.
		return new IntegerArrayVersion(
				epoch,
				this.base,
				null != transaction ? transaction.size() : this.base.size);
	}

	@Override
	protected void afterTransactionCommit(IntegerArrayVersion newLatest) {
		super.afterTransactionCommit(newLatest);

		// The new head takes the base's largest size, which later bounds merged deltas when
		// squashing.
		newLatest.largestSize = base.largestSize;
	}

	public IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuild(ChunkedBitmap retainingIndexes, int oldSize, int newSize) {
		IntegerArrayVersion oldestVersion = base.getOldestVersion();

		// Integer.MAX_VALUE serves as the map's no-entry key and value, so it must not be a real
		// row index. The new base constructor fills in this map from old to new indexes.
		TIntIntMap rowsMapping = new TIntIntHashMap(
				1,
				0.5f,
				Integer.MAX_VALUE, Integer.MAX_VALUE);

		IntegerArray newBase = new IntegerArray(this.base, retainingIndexes, oldSize, newSize, rowsMapping);

		// Versions are rebuilt over the new base before the oldest version is registered on it, so
		// the chain is complete when it is set.
		IntegerArrayVersion newOldestVersion = IntegerArrayVersion.createNewVersionsByChangingBase(oldestVersion, newBase, rowsMapping);

		IntegerArrayVersion newHead = (IntegerArrayVersion) SquashUtil.getHead(newOldestVersion);

		MultiVersionIntegerArray rebuildedMV = new MultiVersionIntegerArray(newBase, newHead);

		newBase.setOldestVersion(newOldestVersion);

		return new Pair<>(rebuildedMV, newOldestVersion);
	}

	@Override
	public void setDiscardProcedure(IDiscardProcedure procedure) {
		this.base.setDiscardProcedure(procedure);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		AIntegerArray base = this.base;
		// Chunk discarding is passed on only when the base supports it. Otherwise the call does
		// nothing.
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).discardChunk(chunkId);
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		AIntegerArray base = this.base;
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).isChunkDiscarded(chunkId);
		}
		return false;
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public void drop() {
		// Dropping only releases the references; the base is left untouched and must be destroyed
		// separately.
		this.latest = null;
		this.transaction = null;
	}

	@Override
	public boolean isTransient() {
		return this.base.isTransient();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return ((IMemoryStatisticBuilder) new MemoryStatisticBuilder()
				.withChild(this.base.getMemoryStatistic()))
				.withCreatorClass(getClass())
				.build();
	}
}
