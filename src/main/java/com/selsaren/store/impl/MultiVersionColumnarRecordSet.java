package com.selsaren.store.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IMultiVersionRecordSet;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of {@link ColumnarRecordSet}s
 *
 *
 */
public class MultiVersionColumnarRecordSet
		extends ATransactionalMultiVersion<ColumnarRecordSet, ColumnarRecordSetTransaction, ColumnarRecordSetVersion>
		implements IMultiVersionRecordSet {

	/**
	 * Constructor
	 *
	 * @param base
	 */
	public MultiVersionColumnarRecordSet(ColumnarRecordSet base) {
		super(base);
	}

	/**
	 * Sets the {@link IDiscardChunkProcedure} that will be called when chunks become eligible to discard.
	 *
	 * @param procedure
	 */
	@Override
	public void setDiscardProcedure(IDiscardChunkProcedure procedure) {
		this.base.setDiscardProcedure(procedure);
	}

	@Override
	public int getChunkSize() {
		// Chunk size is a power of two given by the chunk order, e.g. order 7 gives 128 rows.
		return 1 << base.chunkOrder;
	}

	@SuppressWarnings("resource")
	@Override
	protected ColumnarRecordSetTransaction createNewTransaction() {
		return new FencedColumnarRecordSetTransaction(this.base, getMostRecentVersion());
	}

	@SuppressWarnings("resource")
	@Override
	protected ColumnarRecordSetVersion createVersion(IEpoch epoch, ColumnarRecordSetTransaction transaction) {
		// Each version records the base size at creation, which fixes how many rows that version
		// can see.
		return new FencedColumnarRecordSetVersion(base, base.size(), epoch);
	}

	@Override
	public ColumnarRecordSet getBase() {
		return this.base;
	}

	@Override
	public void compress(boolean destroyOnly) {
		ColumnarRecordSetVersion v = getMostRecentVersion();
		if (null != v) {
			// Compression is bounded by the size of the most recent version; with no version,
			// nothing is compressed.
			this.base.compress(v.size(), destroyOnly);
		}
	}

	@Override
	public Runnable destroy() {
		List<Runnable> destoyers = new ArrayList<>();
		for (ChunkSet chunkSet : this.base.chunks) {
			// Missing or already dead chunk sets are skipped, so they are never destroyed twice.
			if (null != chunkSet && !chunkSet.isDead()) {
				destoyers.add(chunkSet.destroy());
			}
		}
		return ActiveCollector.merge(destoyers);
	}

	@Override
	public void drop() {
		// Drop may only be called once; the assertion catches a second call when assertions are
		// enabled.
		assert this.latest != null : "Trying to release latest twice";
		this.latest = null;
		transaction = null;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap() {
		return base.singleValueByField;
	}

	protected ChunkSetStatistics computeStatistics() {
		return this.base.computeStatistics(base.size());
	}
	
	/**
	 * @return a String detailing different chunking statistics
	 */
	public String printChunkStatistics() {
		return computeStatistics().buildMessage();
	}

	/**
	 * Returns a histogram of the vectors usage. The array contains as many elements as the desired histogram precision.
	 * Each element is a counter of vectors having the corresponding usage.
	 */
	protected int[] getVectorsUsageHistogram() {
		return this.base.getVectorsUsageHistogram();
	}

	/**
	 * Formats a string histogram of the vectors usage.
	 */
	public String printVectorsUsageHistogram() {
		int[] hist = getVectorsUsageHistogram();
		// Integer division: a histogram of 3 buckets gives a step of 33, so the labels stop at 99%
		// rather than 100%.
		final int step = 100 / hist.length;
		String stringHist = MultiVersionStoreMonitor.getStringHistogram(
				hist,
				"Percent free",
				"Number of blocks",
				new MultiVersionStoreMonitor.ILegendBuilder() {

					@Override
					public String legendFor(int value) {
						return (value * step) + "%" + "-" + (((value + 1) * step) + "%");
					};
				});
		System.out.println("For record set " + this + ":" + System.lineSeparator() + stringHist);
		return stringHist;

	}
}
