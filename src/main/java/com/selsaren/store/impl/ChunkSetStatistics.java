package com.selsaren.store.impl;

import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.procedure.TIntProcedure;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Statistics computer on free rows (rows left free at the end of the chunks).
 *
 */
public class ChunkSetStatistics {

	/** Number of buckets for the histogram */
	protected static final int NUM_HISTOGRAM_BUCKETS = 10;

	/** Max chunk size */
	protected int maxChunkSize;

	/**
	 * Histogram of the number of free rows per chunk in %. The bucket NUM_HISTOGRAM_BUCKETS - 1 means "more than 90 % free".
	 */
	protected int[] freeRowHistogram;

	/**
	 * Same as {@link #freeRowHistogram} but only takes into account sparse chunk sets.
	 */
	protected int[] freeRowSparseHistogram;

	/** Number of chunks for each chunk size */
	protected TIntIntMap chunkBySize;

	/** Number of rows free (waster) for each sized chunks */
	protected TIntIntMap freeRowsBySize;

	/** Number of half written chunks */
	protected int numHalfWrittenChunks;

	/** Number of rows free in half written chunks */
	protected int halfWrittenChunksFreeRows;

	/**
	 * Constructor.
	 * 
	 * @param maxChunkSize
	 * @param freeRowHistogram
	 * @param freeRowSparseHistogram
	 * @param chunkBySize
	 * @param freeRowsBySize 
	 * @param numHalfWrittenChunks 
	 * @param halfWrittenChunksFreeRows 
	 */
	public ChunkSetStatistics(
			int maxChunkSize,
			int[] freeRowHistogram,
			int[] freeRowSparseHistogram,
			TIntIntMap chunkBySize,
			TIntIntMap freeRowsBySize,
			int numHalfWrittenChunks,
			int halfWrittenChunksFreeRows) {
		// The arrays and maps are stored by reference, not copied, so a later join adds into the
		// objects the caller passed in.
		this.freeRowHistogram = freeRowHistogram;
		this.freeRowSparseHistogram = freeRowSparseHistogram;
		this.freeRowsBySize = freeRowsBySize;
		this.chunkBySize = chunkBySize;
		this.maxChunkSize = maxChunkSize;
		this.numHalfWrittenChunks = numHalfWrittenChunks;
		this.halfWrittenChunksFreeRows = halfWrittenChunksFreeRows;
	}

	/**
	 * Computes statistics for the given chunk sets. Consider all chunks to be full, except possibly the last.
	 * 
	 * @param chunkSets
	 * @param workSize
	 * @param chunkSize
	 * @return statistics of the given work
	 */
	public static ChunkSetStatistics computeStatistics(
			ChunkSet[] chunkSets,
			final int workSize,
			final int chunkSize) {
		// Ceiling division: 25 rows with a chunk size of 10 gives 1 + 24 / 10 = 3 chunks. An empty
		// work gives 0 chunks rather than 1.
		final int numChunks = workSize == 0 ? 0 : (1 + (workSize - 1) / chunkSize);

		// WARNING: We suppose here that all chunksets before the last one are full
		final int numFullChunk = workSize / chunkSize;

		// No-entry key -1 and no-entry value 0, so get() on an absent size returns 0.
		// chunksSummary relies on this for missing full-size or destroyed counts.
		TIntIntMap chunksBySize = new TIntIntHashMap(32, 0.5f, -1, 0);
		TIntIntMap freeRowsBySize = new TIntIntHashMap(32, 0.5f, -1, 0);

		for (int index = 0; index < numFullChunk; index++) {
			ChunkSet chunkSet = chunkSets[index];

			if (chunkSet.isDead()) {
				// Dead chunk sets are counted under size 0, which chunksSummary reports as
				// destroyed chunks.
				chunksBySize.adjustOrPutValue(0, 1, 1);
				// Registers size 0 with zero free rows, so both maps keep the same keys.
				freeRowsBySize.adjustOrPutValue(0, 0, 0);
			} else {
				int physicalSize = chunkSet.getPhysicalChunkSize();
				int free = chunkSet.getFreeRows();

				chunksBySize.adjustOrPutValue(physicalSize, 1, 1);
				freeRowsBySize.adjustOrPutValue(physicalSize, free, free);
			}
		}

		// This is 0 or 1. It is 1 only when workSize is not a multiple of chunkSize: 25 rows of 10
		// gives 3 - 2 = 1.
		int numHalfWritten = numChunks - numFullChunk;
		int halfWrittenChunkFreeRows = 0;
		if (numHalfWritten > 0) {
			assert(numHalfWritten == 1);
			// The partially written chunk is left out of both maps and only its free rows are
			// kept. A dead one counts as having none.
			ChunkSet c = chunkSets[numChunks - 1];
			if (!c.isDead()) {
				halfWrittenChunkFreeRows = c.getFreeRows();
			}
		}

		
		// Both histograms scan every element of chunkSets, including the half-written chunk.
		int[] freeRowHistogram = getUsageHistogram(chunkSets, false);
		int[] freeRowSparseHistogram = getUsageHistogram(chunkSets, true);

		// chunkSize becomes maxChunkSize, the size at which a chunk counts as full-size.
		return new ChunkSetStatistics(chunkSize, freeRowHistogram, freeRowSparseHistogram, chunksBySize, freeRowsBySize, numHalfWritten, halfWrittenChunkFreeRows);
	}

	/**
	 * Gets the histogram of free rows (i.e., the ratio between the number of free rows and the number of
	 * allocated rows when allocation is done chunk wise). Histogram elements ranges are 0%-10%, 10%-20% and so
	 * on.
	 *
	 * @param chunkSets
	 * @param sparseChunkSetsOnly
	 * @return the histogram
	 */
	protected static int[] getUsageHistogram(ChunkSet[] chunkSets, boolean sparseChunkSetsOnly) {

		int[] hist = new int[NUM_HISTOGRAM_BUCKETS];

		if (chunkSets.length == 0) {
			return hist;
		}

		double steps = NUM_HISTOGRAM_BUCKETS;

		for (int id = 0; id < chunkSets.length; id++) {

			ChunkSet chunk = chunkSets[id];

			if (!chunk.isDead()) {

				if (!sparseChunkSetsOnly || chunk.isSparseChunkSet()) {

					int chunkSize = chunk.getPhysicalChunkSize();
					int free = chunk.getFreeRows();

					// Bucket is floor(10 * free / size), capped at the last bucket: 35 free rows out of 100 fall in bucket 3,
					// shown as 30%-40%.
					int index = Math.min(NUM_HISTOGRAM_BUCKETS - 1, (int) Math.floor(steps * (free * 1.0) / (chunkSize * 1.0)));

					hist[index]++;
				}
			}
		}

		return hist;
	}

	/**
	 * Update this instance with the given statistics.
	 * 
	 * @param other
	 * @return this (this method and return parameter can easily be confused).
	 */
	public ChunkSetStatistics join(final ChunkSetStatistics other) {
		// A null other leaves this instance unchanged.
		if(other == null) return this;

		// Sums in place into this instance's arrays and maps.
		sum(freeRowHistogram, other.freeRowHistogram);
		sum(freeRowSparseHistogram, other.freeRowSparseHistogram);
		sum(chunkBySize, other.chunkBySize);
		sum(freeRowsBySize, other.freeRowsBySize);
		numHalfWrittenChunks += other.numHalfWrittenChunks;
		halfWrittenChunksFreeRows += other.halfWrittenChunksFreeRows;

		// Statistics with different maxChunkSize are not combined, since full-size counts are
		// keyed on it.
		if(maxChunkSize != other.maxChunkSize) {
			throw new IllegalArgumentException("Cannot join two chunks statistics with different chunk size");
		}

		return this;
	}

	/**
	 * Create the log message and compute derived statistics (digit, ...).
	 * 
	 * @return message with free row rates and histograms.
	 */
	public String buildMessage() {
		// With only a half-written chunk, chunkBySize is empty and only the chunk table is
		// printed.
		if(chunkBySize.isEmpty()) {
			if (numHalfWrittenChunks == 0) {
				return "There is no chunks.";
			} else {
				return chunksSummary();
			}
		}

		String stringHist = buildHistogram(freeRowHistogram, "Percent free", "Number of chunks");
		String sparseStringHist = buildHistogram(freeRowSparseHistogram, "Percent free", "Number of Sparse Chunks");

		return rowsSummary() + System.lineSeparator()
			   + chunksSummary() + System.lineSeparator()
			   + stringHist + System.lineSeparator()
			   + sparseStringHist;
	}

	/**
	 * Summary information on chunks.
	 * 
	 * @return chunks summary
	 */
	protected String chunksSummary() {
		// Counts chunks, not rows. Destroyed chunks under key 0 are included; the half-written
		// chunk is not.
		int numChunks = sum(chunkBySize.values());
		// Absent sizes read as 0 through the map's no-entry value.
		int numFullSizeChunks = chunkBySize.get(maxChunkSize);
		int numDestroyed = chunkBySize.get(0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TableBuilder tb = new TableBuilder(out);

		tb.startTable(new int[]{30, 10});
		tb.addCells(ITableBuilder.Orientation.LEFT, "Half written chunks", numHalfWrittenChunks);
		tb.addCells(ITableBuilder.Orientation.LEFT, "Full-size chunks", numFullSizeChunks);
		// Sparse means any physical size other than 0 and maxChunkSize.
		tb.addCells(ITableBuilder.Orientation.LEFT, "Sparse chunks", numChunks - numDestroyed - numFullSizeChunks);
		tb.addCells(ITableBuilder.Orientation.LEFT, "Destroyed chunks", numDestroyed);
		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.LEFT, "Total", numChunks + numHalfWrittenChunks);
		tb.endTableAndPrint();

		return out.toString();
	}

	/**
	 * Summary information on rows.
	 * 
	 * @return summary on rows
	 */
	protected String rowsSummary() {
		final NumberFormat percentFormatter = NumberFormat.getPercentInstance();
		// The one-argument map sum weights each size by its count, so this is allocated rows: 3
		// chunks of 100 and 2 of 50 give 400. Destroyed chunks add nothing.
		int numRows = sum(chunkBySize);
		int numFreeRows = sum(freeRowsBySize.values());

		String wastedRow = "Summary: " + numFreeRows + " rows out of " + numRows + " are wasted (" +
				percentFormatter.format(((double) numFreeRows) / numRows) + ")" + System.lineSeparator();

		// Reverse order lists the largest chunk sizes first.
		final NavigableSet<Integer> sizes = new TreeSet<>(Collections.reverseOrder());
		chunkBySize.forEachKey(new TIntProcedure() {
			@Override
			public boolean execute(int size) {
				sizes.add(size);
				return true;
			}
		});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TableBuilder tb = new TableBuilder(out);
		tb.startTable(new int[]{30, 30, 30});
		tb.addCells(ITableBuilder.Orientation.CENTER, "Chunk Size", "Num Chunks", "Free (%)");
		tb.addLineSeparator();

		// The half-written free rate is measured against maxChunkSize per chunk. It shows 0 when
		// there is no such chunk.
		tb.addCells(ITableBuilder.Orientation.RIGHT,
				"Half-written",
				numHalfWrittenChunks,
				numHalfWrittenChunks > 0 ? percentFormatter.format(((double) halfWrittenChunksFreeRows) / ((double) (numHalfWrittenChunks * maxChunkSize))) : 0);

		for(int size : sizes) {
			int numChunks = chunkBySize.get(size);
			double free = ((double) freeRowsBySize.get(size)) / (numChunks * size);

			tb.addCells(ITableBuilder.Orientation.RIGHT, size, numChunks, percentFormatter.format(free));
		}
		tb.addLineSeparator();
		tb.endTableAndPrint();

		return wastedRow + out.toString();
	}

	/**
	 * Dump the histogram to a string.
	 * 
	 * @param hist
	 * @param xAxisLegend
	 * @param yAxisLegend
	 * @return string version of the histogram
	 */
	protected static String buildHistogram(int[] hist, String xAxisLegend, String yAxisLegend) {
		// Integer division: 10 buckets give a step of 10, and legends run from "0%-10%" to
		// "90%-100%".
		final int step = 100 / hist.length;
		return MultiVersionStoreMonitor.getStringHistogram(
				hist,
				xAxisLegend,
				yAxisLegend,
				new MultiVersionStoreMonitor.ILegendBuilder() {

					@Override
					public String legendFor(int value) {
						return (value * step) + "%-" + ((value + 1) * step) + "%";
					}
				});
	}

	/**
	 * <b>Pre-condition</b>: int arrays have the same length!
	 * 
	 * @param a
	 * @param b
	 */
	protected static void sum(int[] a, int[] b) {
		// Throws on a length mismatch before any element is added.
		if(a.length != b.length) {
			throw new QuartetRuntimeException();
		}
		for(int i = 0; i < a.length; i++) {
			a[i] += b[i];
		}
	}

	/**
	 * WARNING! Side effect! The entries of b are added into a.
	 * 
	 * @param a
	 * @param b
	 */
	protected static void sum(final TIntIntMap a, TIntIntMap b) {
		// Keys missing from a are inserted with b's count.
		b.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int item, int count) {
				a.adjustOrPutValue(item, count, count);
				return true;
			}
		});
	}

	/**
	 * Returns the sum of key * value over all entries, unlike sum(int[]), which callers apply to
	 * values() to count entries.
	 */
	protected static int sum(TIntIntMap a) {
		// One-element array because the anonymous procedure can only capture effectively final
		// locals.
		final int[] s = new int[1];
		s[0] = 0;

		a.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int a, int b) {
				// Here a is the key (the size) and b the count; the parameter shadows the map
				// argument.
				s[0] += a * b;
				return true;
			}
		});
		return s[0];
	}

	protected static int sum(int[] a) {
		int s = 0;
		for (int x : a) {
			s += x;
		}
		return s;
	}
}
