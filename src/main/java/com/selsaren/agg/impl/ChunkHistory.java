/*
 * Stores one IHistory per row position in an array whose size is fixed at construction. Reads ask
 * that position's history for its current content, while each write replaces the slot with a fresh
 * history from the aggregation function that holds that single contribution. The transfer method
 * copies computed values into another table, whereas transferDecoratedValues moves the history
 * objects themselves. SparseChunkHistory reads an underlying ChunkHistory through a row mapping
 * and refuses writes of histories.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IDecoratedChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * {@link IChunk} implementation for {@link IHistory} aggregations.
 */
public class ChunkHistory<K> extends AChunk<K> implements IArrayNullable, IDecoratedChunk<IHistory, K>, Serializable {

	/** version id */
	private static final long serialVersionUID = 4369823048304684430L;

	/**
	 * The aggregation function used to create the histories.
	 */
	protected final IHistoryAggregationFunction aggFun;

	/**
	 * The data type
	 */
	protected final int dataType;

	/**
	 * All {@link IHistory}
	 */
	protected final IHistory histories[];

	/**
	 * Constructor
	 * 
	 * @param aggregationFunction
	 * @param dataType
	 * @param chunkSize
	 */
	public ChunkHistory(IHistoryAggregationFunction aggregationFunction, int dataType, int chunkSize) {
		this.aggFun = aggregationFunction;
		this.dataType = dataType;
		// Capacity is this length; a position outside it throws ArrayIndexOutOfBoundsException.
		this.histories = new IHistory[chunkSize];
	}

	@Override
	public boolean isNull(int position) {
		// True both for an empty slot and for a history whose content is null, such as a
		// NumberHistory with zero contributors.
		return null == this.read(position);
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return histories.length;
	}

	@Override
	public IHistory getDecoratedValue(int position) {
		return this.histories[position];
	}

	@Override
	public void setDecoratedValue(int position, IHistory history) {
		this.histories[position] = history;
	}

	@Override
	public K read(int position) {
		IHistory history = getDecoratedValue(position);
		// The content is recomputed on every read; vector histories build a new vector each time.
		return history == null ? null : (K) history.getContent();
	}

	@Override
	public boolean readBoolean(int position) {
		return (Boolean) this.read(position);
	}

	@Override
	public int readInt(int position) {
		// An empty position gives null here and so a NullPointerException; an average of 2.5 is
		// truncated to 2.
		return ((Number) this.read(position)).intValue();
	}

	@Override
	public long readLong(int position) {
		return ((Number) this.read(position)).longValue();
	}

	@Override
	public double readDouble(int position) {
		return ((Number) this.read(position)).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) this.read(position)).floatValue();
	}

	@Override
	public void write(int position, Object value) {
		// Any previous history at this position is dropped, not merged. Writing int 3 and reading
		// it back through a NumberHistory gives the Double 3.0, an average over one contribution.
		final IHistory history = this.aggFun.createHistory(this.dataType);
		history.contribute(false, value);
		setDecoratedValue(position, history);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		write(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		write(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		write(position, value);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;

		for (int i = 0; i < numRows; i++) {
			// rowsMapping holds pairs, source at even index and destination at odd, so it needs 2
			// * numRows entries. With numRows 2 and {0, 5, 3, 1}, row 0 goes to 5 and row 3 goes
			// to 1.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			destination.write(to, destinationColumn, read(from));
		}
	}

	@Override
	public void reset() {
		// Only references are cleared; the capacity stays the same.
		Arrays.fill(this.histories, null);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	static Runnable destroyer(ChunkHistory<?> ch) {
		// The weak reference keeps the returned Runnable from holding the array alive; if it is
		// already collected, run does nothing.
		final WeakReference<?> objs = new WeakReference<>(ch.histories);
		return new Runnable() {
			@Override
			public void run() {
				Object o;
				if ((o = objs.get()) != null) {
					Arrays.fill((Object[]) o, null);
				}
			}
		};
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder b = new MemoryStatisticBuilder()
				.withCreatorClass(getClass());

		for (int i = 0; i < this.histories.length; i++) {
			// Only histories that report memory are counted, so NumberHistory slots add nothing
			// while vector histories add their sum vector.
			if (this.histories[i] instanceof IMemoryMonitored) {
				b.withChild(((IMemoryMonitored) this.histories[i]).getMemoryStatistic());
			}
		}

		return b.build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Counts this object and its reference array only, not the histories. With 256 slots: 16 +
		// 8 + 16 + 2048 = 2088 bytes.
		long footPrint = 16; // Headers of the class
		footPrint += 8; // 1 ref
		footPrint += 16; // Array header
		footPrint += 8 * this.histories.length; // 1 reference per entry

		return footPrint;
	}

	@Override
	public void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int numRows) {
		final ChunkHistory<?> destinationHistory = (ChunkHistory<?>) destination;
		transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
	}

	/**
	 * Destination slots receive the same history objects as the source, so a later contribute
	 * through either chunk changes both. The rowsMapping pair layout matches transfer.
	 */
	protected static void transferDecoratedValues(IDecoratedArray<? extends IHistory, ?> source, ChunkHistory<?> destination, int[] rowsMapping, int numRows) {
		int j = 0;

		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			destination.setDecoratedValue(to, source.getDecoratedValue(from));
		}
	}

	/**
	 * {@link IChunk} implementation that can mask some position of a {@link ChunkHistory}
	 */
	public static class SparseChunkHistory<K> extends SparseChunk<K, ChunkHistory<K>> implements IDecoratedChunk<IHistory, K> {

		/**
		 * Constructor
		 * 
		 * @param underlying
		 * @param mapping
		 */
		public SparseChunkHistory(ChunkHistory<K> underlying, IRowMapping mapping) {
			super(underlying, mapping);
		}

		@Override
		public void setDecoratedValue(int position, IHistory value) {
			throw new UnsupportedOperationException("Sparse chunks are read-only.");
		}

		@Override
		public IHistory getDecoratedValue(int position) {
			// The sparse position is translated through the mapping before indexing the underlying
			// array.
			return ((ChunkHistory<?>) this.underlying).getDecoratedValue(this.mapping.get(position));
		}

		@Override
		public void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int numRows) {
			final ChunkHistory<?> destinationHistory = (ChunkHistory<?>) destination;
			// Source positions go through this view's mapping because the shared helper calls the
			// overridden getDecoratedValue.
			ChunkHistory.transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
		}

	}
}
