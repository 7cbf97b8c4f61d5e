package com.selsaren.store.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * JMX interface for querying a store about some statistics real time.
 */
public class MultiVersionStoreMonitor {

	/**
	 * Schema to which the store belongs
	 */
	protected final IMultiVersionDatastoreSchema schema;

	/**
	 * Store to monitor
	 */
	protected final IMultiVersionStore store;

	/**
	 * Monitor for datastore queries.
	 */
	protected final IDatastoreQueryMonitor queryMonitor;

	/**
	 * Constructor
	 *
	 * @param schema Associated schema
	 * @param store  The store to monitor
	 */
	public MultiVersionStoreMonitor(IMultiVersionDatastoreSchema schema, IMultiVersionStore store) {
		// The query monitor is read from the schema once, at construction time.
		super();

		this.store = store;
		this.schema = schema;
		this.queryMonitor = schema.getQueryMonitor();
	}

	/**
	 * @return The name of the store
	 */
	@JmxAttribute(desc = "The name of the store.")
	public String getName() {
		return this.store.getMetadata().getName();
	}

	/**
	 * @return The latest published epoch.
	 */
	@JmxAttribute(desc = "The last committed epoch of the store.")
	public long getLastEpoch() {
		return this.store.getMostRecentVersion().getEpochId();
	}

	/**
	 * @return the maximum number of rows used by this store.
	 */
	@JmxAttribute(desc = "The maximum number of rows by this store.")
	public long getMaxRowId() {
		return this.store.getMostRecentVersion().getMaxSize();
	}

	/**
	 * @return the actual number of rows used by latest version of the store.
	 */
	@JmxOperation(desc = "The rows that are actually used by the latest version of this store.", params = {})
	public long getSize() {
		// Adds up the per-partition row counts in a long, so a total above the int range does not
		// overflow.
		int[] paritionsSizes = StoreUtils.getPartitionSizes(this.store.getMostRecentVersion());
		long result = 0;
		for (int i = 0; i < paritionsSizes.length; ++i) {
			result += paritionsSizes[i];
		}
		return result;
	}

	/**
	 * Collect statistics for chunks occupancy in all the store partitions
	 *
	 * @return The chunk statistics
	 */
	protected ChunkSetStatistics computeStatistics() {
		// Join the statistics of all the partitions
		int maxPid = this.store.getMaxPartitionId();
		// The statistics stay null when no partition exists, and the result is then null too.
		ChunkSetStatistics stats = null;
		for (int pid = 0; pid <= maxPid; pid++) {
			IMultiVersionStorePartition partition = this.store.getPartition(pid);
			if (partition != null) {
				ChunkSetStatistics partionStats = partition.getBase().computeStatistics();
				if (stats == null) {
					// The first partition's statistics object is reused as the accumulator. Every
					// later partition is joined into that same object.
					stats = partionStats;
				} else {
					stats.join(partionStats);
				}
			}
		}

		return stats;
	}

	/**
	 * @return the memory statistic of the store.
	 */
	public IMemoryStatistic getMemoryStatistic() {

		// Store dictionaries to use when printing column and primary key values
		Records.IDictionaryProvider dictionaries = this.schema.getDictionaries().getStoreDictionaries(this.store.getMetadata().getName());

		IMemoryStatisticBuilder builder = new MemoryStatisticBuilder();
		// When the max partition id is 0 or less, only partition 0 is tried. A missing partition 0
		// adds no child to the statistic.
		if (this.store.getMaxPartitionId() > 0) {
			for (int i = 0; i <= this.store.getMaxPartitionId(); ++i) {
				addPartitionStatistic(builder, dictionaries, i);
			}
		} else {
			addPartitionStatistic(builder, dictionaries, 0);
		}

		IMemoryStatistic result = builder
				.withName("store")
				.withCreatorClass(getClass())
				.withAttribute("storeName", this.store.getMetadata().getName())
				.build();
		return result;
	}

	protected void addPartitionStatistic(
			IMemoryStatisticBuilder builder,
			Records.IDictionaryProvider dictionaries,
			int partitionId) {
		IMultiVersionStorePartition sp = this.store.getPartition(partitionId);
		if (sp != null) {
			StorePartitionMonitor monitor = new StorePartitionMonitor(sp, dictionaries, this.store.getMetadata());
			builder.withChild(monitor.getMemoryStatistic());
		}
	}

	/**
	 * @return a description of the chunks usage of the store.
	 */
	@JmxOperation(desc = "Calculate some statistic about chunks usage.", params = {})
	public String chunkStatistics() {
		// Throws NullPointerException when the store has no partition, because computeStatistics
		// then returns null.
		return computeStatistics().buildMessage();
	}

	protected int[] getVectorsUsageHistogram() {
		// Sum the histograms of all the partitions
		int maxPid = this.store.getMaxPartitionId();

		// The histogram has 10 buckets. ArrayIntegerVector wraps hist, so the plus() calls below
		// accumulate directly into this array.
		int[] hist = new int[10];
		ArrayIntegerVector vec = new ArrayIntegerVector(hist);

		for (int pid = 0; pid <= maxPid; pid++) {
			IMultiVersionStorePartition partition = this.store.getPartition(pid);
			if (partition != null) {
				// Each partition's histogram is added bucket by bucket. A partition that returns a
				// different number of buckets is not checked for here.
				vec.plus(new ArrayIntegerVector(partition.getBase().getVectorsUsageHistogram()));
			}
		}
		return hist;
	}

	/**
	 * Print the vector usage histogram as seen from UI.
	 *
	 * @return the histogram representation.
	 */
	@JmxOperation(desc = "The histogram of the percentage of free slots in vector blocks.", params = {})
	public String printVectorsUsageHistogram() {
		int[] hist = getVectorsUsageHistogram();
		// Integer width of each bucket in percent: with 10 buckets, 100 / 10 = 10, so bucket 3 is
		// labelled "30%-40%".
		final int step = 100 / hist.length;
		// for each percent interval
		final String stringHist = getStringHistogram(hist, "Percent free", "Number of blocks", new ILegendBuilder() {
			@Override
			public String legendFor(int value) {
				return value * step + "%-" + (value + 1) * step + "%";
			}
		});
		// The histogram is printed to standard output as well as returned to the JMX caller.
		System.out.println(stringHist);
		return stringHist;
	}

	@JmxAttribute(desc = "The size of each record set's chunk.")
	public int getChunkSize() {
		int maxPid = this.store.getMaxPartitionId();
		for (int pid = 0; pid <= maxPid; pid++) {
			IMultiVersionStorePartition partition = this.store.getPartition(pid);
			if (partition != null) {
				// Returns the chunk size of the first partition found, which assumes every
				// partition shares the same chunk size.
				return partition.getChunkSize();
			}
		}
		// Reached only when every id from 0 to the max partition id has no partition.
		throw new QuartetRuntimeException("There is no partition for this store.");
	}

	/**
	 * @return the id of the monitored store
	 */
	@JmxAttribute(desc = "The id of the store.")
	public int getId() {
		return this.store.getMetadata().getId();
	}

	/**
	 * @return the maximum number of rows of each partition of the latest version of the store.
	 */
	@JmxAttribute(desc = "The maximum number of rows of each partitions of this store.")
	public int[] getPartitionsMaxRowIds() {
		IStoreVersion storeVersion = store.getMostRecentVersion();
		// Sizes come from the latest store version, not from the live partitions. A partition that
		// is missing in that version is reported as 0.
		int maxPid = storeVersion.getMaxPartitionId();
		int[] sizes = new int[maxPid + 1];
		for (int pid = 0; pid <= maxPid; ++pid) {
			IStorePartitionVersion partition = storeVersion.getPartition(pid);

			// This is the size of the record set, which can be larger than the row count that
			// getPartitionsSizes returns.
			sizes[pid] = (null != partition ? partition.getRecords().size() : 0);
		}

		return sizes;
	}

	/**
	 * @return the actual number of rows used by each partition of the latest version of the store.
	 */
	@JmxOperation(desc = "The rows that are actually used by the partitions of latest version of this store.", params = {})
	public int[] getPartitionsSizes() {
		return StoreUtils.getPartitionSizes(store.getMostRecentVersion());
	}

	/**
	 * @return the names of the columns part of the store.
	 */
	@JmxAttribute(desc = "The names of the columns of the store.")
	public List<String> getColumnNames() {
		IRecordFormat recordFormat = store.getMetadata().getStoreFormat().getRecordFormat();
		final int fieldCount = recordFormat.getFieldCount();
		List<String> names = new ArrayList<>(fieldCount);
		for (int f = 0; f < fieldCount; ++f) {
			names.add(recordFormat.getFieldName(f));
		}
		return names;
	}

	public List<String> getKeyColumnNames() {
		IStoreFormat storeFormat = store.getMetadata().getStoreFormat();
		int[] keys = storeFormat.getKeyFields();
		IRecordFormat recordFormat = storeFormat.getRecordFormat();
		List<String> result = new ArrayList<>(keys.length);
		for (int i = 0; i < keys.length; ++i) {
			// Key fields are given as field indexes in the record format and are turned into names
			// in the order the store format lists them.
			result.add(recordFormat.getFieldName(keys[i]));
		}
		return result;
	}

	/**
	 * @return the names of the columns with primary indexes.
	 */
	@JmxAttribute(desc = "The names of the columns with a primary index.")
	public List<String> getPrimaryIndexes() {
		return StoreUtils.getFieldNames(store.getMetadata().getStoreFormat().getRecordFormat(),
				store.getMetadata().getPrimaryFields());
	}

	/**
	 * @return the names of the columns with secondary indexes.
	 */
	@JmxAttribute(desc = "The names of the columns with a secondary index.")
	public List<String> getSecondaryIndexes() {
		return StoreUtils.getFieldNames(store.getMetadata().getStoreFormat().getRecordFormat(),
				store.getMetadata().getSecondaryFields());
	}

	/**
	 * @return the recommended index grouping for the stores
	 */
	@JmxAttribute(desc = "Recommendation for indexes of the store")
	public List<String> getIndexRecommendations() {
		// Each recommendation is a group of field indexes paired with a number, rendered as "(a,
		// b) - n".
		List<IPair<TIntSet, Integer>> recommendations = this.queryMonitor.recommendStoreIndexes(this.getId());
		if (recommendations != null && !recommendations.isEmpty()) {
			final IByteRecordFormat recordFormat = store.getMetadata().getStoreFormat().getRecordFormat();
			return recommendations.stream().map(new Function<IPair<TIntSet, Integer>, String>() {

						@Override
						public String apply(IPair<TIntSet, Integer> recommendation) {
							StringBuilder sb = new StringBuilder("(");
							TIntSet fieldGroup = recommendation.getKey();
							fieldGroup.forEach(new TIntProcedure() {

										@Override
										public boolean execute(int value) {
											sb.append(recordFormat.getFieldName(value)).append(", ");
											return true;
										}
									}
							);
							// Removes the trailing ", " added after the last field. The check
							// keeps an empty field group as "()".
							int length = sb.length();
							if (length > 2) {
								sb.setLength(length - 2);
							}
							sb.append(") - ").append(recommendation.getRight());
							return sb.toString();
						}
					}

			).collect(Collectors.toList());
		}

		// Returned when there is no recommendation at all, including when the query monitor gives
		// null.
		return Collections.EMPTY_LIST;
	}

	@JmxOperation(desc = "Clear the index recommendation of the store", params = {})
	public void clearIndexRecommendation() {
		this.queryMonitor.clearStoreIndexRecommendation(this.getId());
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		Map<String, Object> children = new HashMap<>();

		// References
		List<IMultiVersionReference> references = this.store.getReferences();
		Map<String, Object> refs = new HashMap<>();
		for (int i = 0; i < references.size(); ++i) {
			IMultiVersionReference ref = references.get(i);
			refs.put("Reference " + ref.getMetadata().getName(), ref);
		}
		children.put("References", refs);

		// Record format
		IRecordFormat rf = this.store.getMetadata().getStoreFormat().getRecordFormat();

		// Fields
		Map<String, Object> fields = new HashMap<>();
		for (int i = 0; i < rf.getFieldCount(); ++i) {
			fields.put("Field " + rf.getFieldName(i), new StoreFieldMonitor(this, i));
		}
		children.put("Fields", fields);

		// Store dictionaries to use when printing column and primary key values
		Records.IDictionaryProvider dictionaries = this.schema.getDictionaries().getStoreDictionaries(this.store.getMetadata().getName());

		// Partitions
		Map<String, Object> partitions = new HashMap<>();
		for (int i = 0; i <= this.store.getMaxPartitionId(); ++i) {
			IMultiVersionStorePartition sp = this.store.getPartition(i);
			if (sp != null) {
				// The id is zero-padded to three digits so names sort by id up to 999, for example
				// "Partition-007".
				String name = String.format("Partition-%03d", i);
				partitions.put(name, new StorePartitionMonitor(sp, dictionaries, this.store.getMetadata()));
			}
		}
		children.put("Partitions", partitions);

		return children;
	}

	/**
	 * Return a string containing the histogram data
	 *
	 * @param hist    the histogram array
	 * @param xaxis   x axis name
	 * @param yaxis   y axis name
	 * @param xLegend the navigator between the index of the histogram and legend displayed
	 * @return the string describing the histogram.
	 */
	public static String getStringHistogram(int[] hist, String xaxis, String yaxis, ILegendBuilder xLegend) {
		// Graph size is hardcoded for now
		final int cnt = hist.length;
		final StringBuilder printedHist = new StringBuilder();
		// When every bucket is zero, max is 0 and the division below gives NaN, which rounds to 0
		// bars.
		final int max = QfsArrays.max(hist);
		final int histSize = 40;
		int xLegendSize = Math.max(10, xaxis.length());
		int yLegendSize = Math.max(10, yaxis.length());
		String xLegendFormat = "%" + xLegendSize + "s";
		String yLegendFormat = "%" + yLegendSize + "s";
		// Total line width is the 40-character bar area plus the x legend plus 12 columns of
		// separators and value. With a legend width of 12, that gives 40 + 12 + 12 = 64 dashes.
		int graphSize = histSize + xLegendSize + 4 + 8;

		// Print header
		for (int i = 0; i < graphSize; ++i) {
			printedHist.append('-');
		}
		printedHist.append(System.lineSeparator());
		printedHist.append(String.format("| " + xLegendFormat + " | " + yLegendFormat + " ", xaxis, yaxis));
		printedHist.append(System.lineSeparator());
		for (int i = 0; i < graphSize; ++i) {
			printedHist.append('-');
		}
		printedHist.append(System.lineSeparator());

		// Print each value of the histogram
		for (int i = 0; i < cnt; ++i) {
			// Print legend
			final int nbrChars = (int) Math.round((double) histSize * hist[i] / max);
			// Legends longer than the legend width are not cut, so they push that row's bars to
			// the right.
			printedHist.append(String.format("| " + xLegendFormat + " |", xLegend.legendFor(i)));
			// Print "histogram"
			for (int c = 0; c < histSize; ++c) {
				if (c < nbrChars) {
					printedHist.append('=');
				} else {
					printedHist.append(' ');
				}
			}
			printedHist.append(' ').append(hist[i]).append(System.lineSeparator());
		}

		// Print bottom line
		for (int i = 0; i < graphSize; ++i) {
			printedHist.append('-');
		}
		printedHist.append(System.lineSeparator());

		return printedHist.toString();
	}

	public interface ILegendBuilder {

		public String legendFor(int i);
	}
}
