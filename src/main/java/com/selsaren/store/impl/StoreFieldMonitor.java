/*
 * Exposes one field of a monitored store over JMX: its name, index, type flags and default value,
 * plus an operation that computes a value histogram. Every attribute is read live through the
 * parent MultiVersionStoreMonitor, from the store's current record format and dictionaries. The
 * histogram runs a query that selects this field from every record, with each partition's results
 * counted on its own. The partial histograms are combined through a shared concurrent queue, then
 * sorted by count and rendered as percentage strings.
 */
package com.selsaren.store.impl;

import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.QueryManager;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TObjectLongProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * JMX monitor class for a store field.
 */
public class StoreFieldMonitor {

	/**
	 * The store and schema behind this field are reached through this parent on each call, so
	 * nothing here is cached.
	 */
	protected final MultiVersionStoreMonitor parent;
	/**
	 * Position of the field in the store's record format, used for every lookup by index.
	 */
	protected final int index;

	/** Constructor. */
	public StoreFieldMonitor(MultiVersionStoreMonitor storeMonitor, int index) {
		this.parent = storeMonitor;
		this.index = index;
	}
	
	/** Returns the record format. */
	protected IRecordFormat getRecordFormat() {
		return parent.store.getMetadata().getStoreFormat().getRecordFormat();
	}

	/** Returns the field type. */
	protected int getType() {
		return getRecordFormat().getType(index);
	}
	
	/** Returns the field dictionary for the store containing this field, null if the field is not dictionarized. */
	protected IDictionary<?> getDictionary() {
		// Looked up by store id and field index; callers treat a null result as meaning the field
		// is stored without a dictionary.
		return parent.schema.getDictionaries().getDictionary(parent.store.getMetadata().getId(), index);
	}
	
	@JmxAttribute(desc="The name of the field")
	public String getName() {
		return getRecordFormat().getFieldName(index);
	}
	
	@JmxAttribute(desc="The index of the field")
	public int getIndex() {
		return index;
	}
	
	@JmxAttribute(desc="True if the field is a primitive type, false otherwise.")
	public boolean getIsPrimitive() {
		return Types.isPrimitive(getType());
	}
	
	@JmxAttribute(desc="Data Type (content type)")
	public String getContentType() {
		return Types.toString(getType());
	}
	
	@JmxAttribute(desc="Data Type (literal type)")
	public String getLiteralType() {
		return Types.toString(getType());
	}
	
	@JmxAttribute(desc="True if the field is dictionarized, false otherwise.")
	public boolean getIsDictionary() {
		return Types.isDictionary(getType());
	}
	
	@JmxAttribute(desc="True if the field is nullable, false otherwise.")
	public boolean getIsNullable() {
		return Types.isNullable(getType());
	}
	
	@JmxAttribute(desc="True default value of the field.")
	public Object getDefaultValue() {
		if(Types.isDictionary(getType())) {
			IDictionary<?> dic = getDictionary();
			// A dictionarized field's default is stored as an Integer dictionary position, so it
			// is read back through the dictionary. For example, position 3 is shown as the value
			// at 3 followed by "(dictionaryPosition=3)".
			int position = Integer.class.cast(getRecordFormat().getDefault(index));
			return dic.read(position) + " (dictionaryPosition=" + position + ")";
		}
		return getRecordFormat().getDefault(index);
	}
	
	@JmxOperation(desc="Generate the histogram of possible values for that field", params={})
	public List<String> histogram() {
		// Construct the query
		String storeName = parent.store.getMetadata().getStoreFormat().getStoreName();
		String fieldName = getName();
		IQueryManager queryManager = new QueryManager(parent.schema.getHead());
		// The condition TRUE selects every record of the store, and the projection keeps only this
		// field, so each result record has this field at position 0.
		IRecordQuery query = new RecordQuery(storeName, BaseConditions.TRUE, fieldName);
		ICompiledQuery cq = queryManager.compile(query);
		
		// Run the query with our procedure
		HistogramProcedure procedure = new HistogramProcedure();
		// awaitCompletion blocks until every partition has called onResult and the acceptor's
		// complete has run, so getResult sees the merged histogram.
		queryManager.forQuery(cq)
			.withoutParameters()
			.withAcceptor(procedure)
			.run()
			.awaitCompletion();
		
		// Collect the result
		Histogram result = procedure.getResult();
		HistogramValue[] histo = result.sort(); // The sorting is done now
		
		// Create the JMX representation of that histogram
		final int LIMIT = 1000;
		List<String> entries = new ArrayList<>();
		// The first line is the grand total at 100%; each following line gives a value's share of
		// it, for example a count of 25 out of 100 prints as 25.00%.
		entries.add(String.format("%s (%.2f%%)", new HistogramValue("TOTAL", result.total), 100.0d));
		// At most LIMIT values are listed; when there are more, a single "..." line marks the
		// cut-off.
		for(int i=0;i<Math.min(LIMIT, histo.length);i++) {
			entries.add(String.format("%s (%.2f%%)", histo[i], 100.0d * histo[i].count / result.total));
		}
		
		if(histo.length > LIMIT) {
			entries.add("...");
		}
		
		return entries;
	}
	
	/**
	 * Collects per-partition histograms that may arrive on different threads; the concurrent queue
	 * is the only state those threads share.
	 */
	protected class HistogramProcedure implements IPartitionedResultAcceptor {
		
		final Queue<Histogram> queue = new ConcurrentLinkedQueue<Histogram>();
		Histogram result;
		
		@Override
		public void onResult(int partitionId, ICursor resultCursor) {
			// The field's dictionary decides how a result row is decoded: read the plain value, or
			// read an int position and translate it through the dictionary.
			IDictionary<?> dictionary = getDictionary();
			
			Histogram histogram = new Histogram();
			while(resultCursor.next()) {
				Object value;
				if(dictionary == null) {
					value = resultCursor.getRecord().read(0);
				} else {
					value = dictionary.read(resultCursor.getRecord().readInt(0));
				}
				histogram.record(value);
			}
			
			Histogram other;
			// Before publishing its own histogram, a partition folds in any partial histograms
			// already queued. This keeps the queue short, and counts are never lost because every
			// histogram is either merged or offered back.
			while((other=queue.poll()) != null) {
				histogram.merge(other);
			}
			queue.offer(histogram);
		}

		public Histogram getResult() {
			// If no partition produced a result, complete leaves result null and an empty
			// histogram is returned instead.
			return result != null ? result : new Histogram();
		}
		
		@Override
		public void complete() {
			// Whatever partial histograms remain after all partitions finish are merged into the
			// first one. When the queue is empty, result stays null.
			Histogram result = queue.poll();
			
			Histogram other;
			while((other=queue.poll()) != null) {
				result.merge(other);
			}
			
			this.result = result;
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			throw new QuartetRuntimeException("Histogram prodecure failed.", ex);
		}
	};
	
	/**
	 * Counts occurrences per distinct value in a Trove object-to-long map. total is the number of
	 * recorded values, which is what percentages are divided by.
	 */
	protected static class Histogram {
		final TObjectLongMap<Object> map = new TObjectLongHashMap<Object>();
		long total = 0L;
		
		protected void record(Object value) {
			// Adds 1 to an existing count or inserts the value with a count of 1.
			map.adjustOrPutValue(value, 1L, 1L);
			total++;
		}
		
		protected void merge(Histogram other) {
			other.map.forEachEntry(new TObjectLongProcedure<Object>() {

				@Override
				public boolean execute(Object value, long count) {
					// Adds the other histogram's count for a value, or inserts that count if the
					// value is new, so merged totals equal the sums of both sides.
					map.adjustOrPutValue(value, count, count);
					return true;
				}
				
			});
			total += other.total;
		}
		
		protected HistogramValue[] sort() {
			final Long[] total = new Long[] {0L};
			// The array is sized to the number of distinct values and filled by the forEachEntry
			// callback, one slot per map entry.
			final HistogramValue[] histo = new HistogramValue[map.size()];
			map.forEachEntry(new TObjectLongProcedure<Object>() {
				int position = 0;
				@Override
				public boolean execute(Object value, long count) {
					histo[position++] = new HistogramValue(value, count);
					total[0] += count;
					return true;
				}
			});
			// Ordering comes from HistogramValue.compareTo, which puts larger counts first.
			Arrays.sort(histo);
			
			return histo;
		}
		
	}
	
	protected static class HistogramValue implements Comparable<HistogramValue>{
		final long count;
		final Object value;
		
		public HistogramValue(Object value, long count) {
			this.value = value;
			this.count = count;
		}

		@Override
		public int compareTo(HistogramValue o) {
			// Subtracts this count from the other's, so a higher count sorts earlier.
			return (int)(o.count - count);
		}
		
		@Override
		public String toString() {
			return count + " - " + value;
		}
	}

}
