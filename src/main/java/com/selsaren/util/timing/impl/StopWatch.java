package com.selsaren.util.timing.impl;

import com.selsaren.graph.IConcurrentDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.impl.ConcurrentDirectedGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.util.timing.IStopWatch;
import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.ITableBuilder.Orientation;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.ordering.impl.StringComparator;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IStopWatch} to measure time.<br>
 * Timers are organized in a graph and measured in concurrent way.<br>
 * <br>
 * Types of timers can be sum of all children (set via {@link #setPureSum(String)}) or leaf timers (can be started and stopped).<br>
 * <br>
 * {@link #start(String)} and {@link #stop(String)} allow to start and stop a {@link Timer}.<br>
 * {@link #printTimings()} print the timer values (number of time called, etc.) to the standard output.<br>
 * It is possible to associate {@link #setChild(String, String)}, pure sums will be automatically updated. <br>
 * <br>
 * To turn off the timer, set "stopwatch.disabled" JVM System property to any non null value (e.g. "true").<br>
 */
public class StopWatch implements IStopWatch {

	private static final Logger LOGGER = MessagesDatastore.getLogger(StopWatch.class);

	/**
	 * Unit names are parallel to ratios and durationsShortNames by index, ordered from largest to
	 * smallest unit; all three arrays must keep the same length and order.
	 */
	protected static final String[] durationsNames = { "day", "hour", "minute", "second", "millisec" };
	protected static final String[] durationsShortNames = { "d", "h", "mn", "s", "ms" };
	/**
	 * Nanoseconds per unit, largest first, so that prettyPrintNs can peel off whole units
	 * greedily.
	 */
	protected static final long[] ratios = { TimeUnit.DAYS.toNanos(1),
			TimeUnit.HOURS.toNanos(1),
			TimeUnit.MINUTES.toNanos(1),
			TimeUnit.SECONDS.toNanos(1),
			TimeUnit.MILLISECONDS.toNanos(1) };

	/**
	 * Suffixes for successive powers of FACTOR_RATIO; index 0 is the plain count.
	 */
	protected static final String[] factorsNames = { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
	protected static final int FACTOR_RATIO = 1000;

	/** Text printed in the legend table when no legend was set */
	protected static final String NO_LEGEND = "(no legend)";

	/** The main StopWatch instance, returned by {@link #get()} */
	protected static final StopWatch mainInstance;
	/** The singleton instance of the const Timer that does nothing */
	protected static final ITimer NOOP_TIMER = new NoopTimer();

	/** The graph of timers, keyed by timer name. */
	protected final IConcurrentDirectedGraph<String, ITimer, Boolean> timers;

	/** The collection of timer legends. */
	protected final Map<String, String> legends = new ConcurrentHashMap<>();

	/** The set of pure sums timers */
	protected final Set<String> pureSums;

	/** The default logging policy used on timer creation */
	protected volatile IStopWatchLoggingPolicy defaultLoggingPolicy = new TwoLevelLoggingPolicy(Level.FINE, Level.INFO, TimeUnit.MILLISECONDS.toNanos(2000));

	/** Whether this stopWatch is enabled or not. Since this property is set at creation, turning off the stopwatch will require a restart of the application */
	final boolean enabled;

	static {

		/* **********************************************************************************************************************************************
		 * Main StopWatch
		 * And all static legends defined in this class.
		 */
		mainInstance = new StopWatch();
		// Legends are registered before any timer exists, so a legend may describe a timer that is
		// never created; printTimingLegend only lists names that are present in the timer graph.
		mainInstance.setLegend(
				"transaction",
				"The overall transaction time, from locks acquisition in #startTransaction() to the end of #commit(). "
						+ "This includes propagating the data to the datastore listeners, including ActivePivot, and waiting for their #transactionCommitted() method to be done.");
		mainInstance.setLegend("replay",
				"The time spent replaying the transaction log to the new datastore.");
		mainInstance.setLegend("replicate",
				"The time spent building a replica datastore.");
		{
			mainInstance.setLegend("schema-add",
					"The time spent on adding records to the stores.");
			mainInstance.setLegend("schema-commit",
					"The time spent on committing the transaction in the datastore.");
			mainInstance.setLegend("schema-prepare-commit",
					"The time spent to prepare for the previous commit operations. This includes waiting for all the records to have been "
							+ "flushed and written to each partitions, as well as the store compactions.");
		}
		mainInstance.setLegend("schema-transaction",
				"The overall transaction time in the datastore from locks acquisition in #startTransaction(). This includes propagating the records"
						+ " to the continuous selection but not #transactionCommitted().");
		mainInstance.setLegend("add",
				"The time spent on adding records. This includes adding records to the stores and to the transaction log (if any).");
		mainInstance.setLegend("add-loghandler",
				"The time spent writing the records to the transaction log (if any).");
		mainInstance.setLegend("commit",
				"The time spent on committing the transaction in the datastore schema and waiting for the transaction log to be flushed to disk (if any).");
		mainInstance.setLegend("prepare-commit",
				"The time spent on preparing transaction commit for the transaction in the datastore schema.");
		mainInstance.setLegend("sync-loghandler",
				"The time spent waiting for the transaction log to be flushed to disk (if any).");
		mainInstance.setLegend("remove",
				"The time spent on removing records.");

		/* **********************************************************************************************************************************************
		 * Other timers
		 */
		mainInstance.setLegend("replayer-add",
				"The time spent on adding records on log replaying.");
		mainInstance.setLegend("replayer-commit",
				"The time spent on committing transaction on log replaying.");
		mainInstance.setLegend("replayer-prepare-commit",
				"The time spent on preparing transaction commit on log replaying.");
		mainInstance.setLegend("replayer-remove",
				"The time spent on removing records on log replaying.");
		mainInstance.setLegend("replayer-revert-to-version",
				"The time spent on reverting datastore to previous version on log replaying.");
		mainInstance.setLegend("replayer-remove-where",
				"The time spent on performing remove where procedures on log replaying.");
		mainInstance.setLegend("replayer-update-dic",
				"The time spent on updating dictionaries on log replaying.");
		mainInstance.setLegend("replayer-update-where",
				"The time spent on performing update where procedures on log replaying.");
		mainInstance.setLegend("incr-submitupdatewheretriggers",
				"The time spent on performing update where procedures in an incremental transaction.");
		mainInstance.setLegend("inputlog-read",
				"The time spent on reading log message from an input stream.");
		mainInstance.setLegend("init-submitupdatewheretriggers",
				"The time spent on publishing changes made by update where procedures in an initial transaction.");
		mainInstance.setLegend("incr-updatewheretriggers",
				"The time spent on flusing work units to the store.");
		mainInstance.setLegend("init-publish",
				"The time spent on publishing records made by intial transaction to continuous selection.");
		mainInstance.setLegend("drop-empty-partitions",
				"The time spent on dropping an empty partition.");
		mainInstance.setLegend("incr-publish",
				"The time spent on calculting impact of a transaction and publishing the changes to view.");
		mainInstance.setLegend("incr-incomingrefupdate",
				"The time spent on updationg the materialized references of stores that target an initial store and propagating the impacts.");

		mainInstance.setLegend("full-bulk-refupdate",
				"The time spent on updating all the references for the initial bulk transaction.");
		mainInstance.setLegend("full-publish-to-view",
				"The time spent on sending all the flattened records to the continuous selections for the initial bulk transaction. "
						+ "This includes sending the records to ActivePivot.");

		mainInstance.setLegend("incr-bulk-incomingrefupdate",
				"The time spent on updating the incoming references for the incremental bulk transactions.");
		mainInstance.setLegend("incr-bulk-refupdate",
				"The time spent on updating the outgoing references for the incremental bulk transactions.");
		mainInstance.setLegend("publish-to-view",
				"The time spent on spending the added, removed and updated flattened records to the continuous selections for the "
						+ "incremental bulk transactions. This includes sending the records to ActivePivot.");
	}

	/**
	 * @return the main instance
	 */
	public static IStopWatch get() {
		return mainInstance;
	}

	@Override
	public ITimer getTimer(String timer) {
		return this.getOrCreate(timer);
	}

	/**
	 * Creates a new stop watch
	 */
	public StopWatch() {
		this.timers = new ConcurrentDirectedGraph<>();
		this.pureSums = Collections.synchronizedSet(new HashSet<>());
		// Read once per instance, so setting or clearing the property later has no effect on an
		// existing stop watch, including the main instance built in the static block.
		this.enabled = System.getProperty("stopwatch.disabled") == null;
	}

	@Override
	public void start(String timerName) {
		// Disabled stop watches hand back the shared no-op timer here, so start never throws and
		// never records anything.
		ITimer t = this.getOrCreate(timerName);
		t.start();
	}

	@Override
	public Long stop(String timerName) {
		// Disabled stop watches never register their timers
		if (!this.enabled) {
			return null;
		}
		// Looked up without creating, so stopping a name that was never started raises an
		// exception instead of silently creating a new timer.
		ITimer t = this.timers.get(timerName);
		if (t == null) {
			throw new IllegalStateException("Timer " + timerName + " should be started before being stopped.");
		}
		try {
			//End calculation of duration to be able to log
			long duration = t.stop();
			// A timer that has ever run with more than one concurrent start reports this sentinel
			// from every stop, so nothing is logged for it and callers get null rather than a
			// duration.
			if (duration == Timer.INCORRECT_DURATION) {
				return null;
			}
			// The level is chosen per timer, so a policy set through setLoggingPolicy overrides
			// the default for that name only.
			final Level loggingLevel = t.getLoggingPolicy().getLevel(duration);
			if (LOGGER.isLoggable(loggingLevel)) {
				LOGGER.log(loggingLevel, this.createMessage(timerName, duration));
			}
			return duration;
		} catch (IllegalStateException e) {
			LOGGER.log(
					Level.WARNING,
					"Timer " + timerName + " was stopped more time than it was started, resulting timings will be inconsistent.");
			return null;
		}
	}

	/**
	 * Creates the message to display to the user
	 * 
	 * @param timerName name of the timer
	 * @param durationNs measured duration in nanoseconds
	 * @return the log message
	 */
	protected String createMessage(String timerName, long durationNs) {
		return "Timer [" + timerName + "] took " + prettyPrintNs(durationNs, false);
	}

	/**
	 * @param durationNs duration to pretty print in nanoseconds
	 * @param small whether to print short names
	 * @return a pretty string describing the duration
	 */
	protected static String prettyPrintNs(final long durationNs, boolean small) {
		final long[] values = new long[durationsNames.length];
		// Each step keeps only the remainder below the current unit. For example,
		// 3,723,004,000,000 ns gives 1 hour 2 minutes 3 seconds 4 millisecs; anything under a
		// millisecond is dropped.
		long rest = durationNs;
		for (int i = 0; i < durationsNames.length; ++i) {
			values[i] = rest / ratios[i];
			rest -= values[i] * ratios[i];
		}
		final StringBuilder sb = new StringBuilder();
		boolean nonNullValue = false;
		for (int i = 0; i < values.length; ++i) {
			// A separator is added before every later unit once one value has been printed, even
			// when that unit is zero, so zero units in the middle leave doubled spaces.
			if (nonNullValue) {
				sb.append(" ");
			}
			if (values[i] != 0) {
				nonNullValue = true;
				sb.append(values[i]).append(" ");
				if (small) {
					sb.append(durationsShortNames[i]);
				} else {
					sb.append(durationsNames[i]).append(sPlural(values[i]));
				}
			}
		}
		// Durations below one millisecond, including zero, print as "< 1ms" or "< 1millisec"
		// instead of an empty string.
		if (!nonNullValue) {
			return "< 1" + (small ? durationsShortNames[durationsNames.length - 1] : durationsNames[durationsNames.length - 1]);
		} else {
			return sb.toString();
		}
	}

	/**
	 * Returns the plural suffix "s" unless the value is 1
	 */
	protected final static String sPlural(long value) {
		return value == 1 ? "" : "s";
	}

	@Override
	public void clearAccumulated(String timerName) {
		ITimer t = this.timers.get(timerName);
		if (t == null) {
			// Unknown names are ignored instead of being created, unlike setChild and
			// setLoggingPolicy.
			return;
		}
		t.clearAccumulated();
	}

	@Override
	public void setChild(String timer, String parentTimer) {
		//Ensure they already exist
		this.getOrCreate(parentTimer);
		this.getOrCreate(timer);
		//Then associate them
		this.timers.setEdge(parentTimer, timer, new Boolean(true));
	}

	@Override
	public void setLegend(String timer, String description) {
		this.legends.put(timer, description);
	}

	/**
	 * Gets the timer associated with the name or create it.
	 * 
	 * @param timerName name of the timer
	 * @return the registered timer, or the no-op timer if this stop watch is disabled
	 */
	protected ITimer getOrCreate(String timerName) {
		if (!this.enabled) {
			return NOOP_TIMER;
		}
		// A new timer is built on every call and thrown away when the name already exists;
		// putIfAbsent keeps the first one registered, so concurrent callers all share a single
		// instance.
		ITimer t = this.createTimer(this.defaultLoggingPolicy);
		ITimer value = this.timers.putIfAbsent(timerName, t);
		return value == null ? t : value;
	}

	/**
	 * Creates a new physical timer. 
	 * 
	 * @param loggingPolicy the logging policy of the timer
	 * @return the new timer
	 */
	protected ITimer createTimer(IStopWatchLoggingPolicy loggingPolicy) {
		return new Timer(loggingPolicy);
	}

	@Override
	public void setLoggingPolicy(String timer, IStopWatchLoggingPolicy policy) {
		ITimer t = this.getOrCreate(timer);
		t.setLoggingPolicy(policy);
	}

	@Override
	public void setDefaultLoggingPolicy(IStopWatchLoggingPolicy policy) {
		// Only timers created after this call pick up the new policy; existing timers keep the one
		// they were created with.
		this.defaultLoggingPolicy = policy;
	}

	@Override
	public void printTimings() {
		this.printTimings(this.getDefaultColumnsSizes(), System.out);
	}

	/** Returns whether this stopwatch has statistics or not (e.g. min, max duration) */
	public boolean hasStats() {
		return false;
	}
	
	/**
	 * Gets the number of characters of each column in the printed result.
	 * 
	 * @return timer name / parallelism / running / mean duration / total / (min / max) / count / % of parent
	 * (min/max are only included if hasStats is true)
	 */
	public int[] getDefaultColumnsSizes() {
		if (hasStats()) {
			// The number of entries must equal the number of cells built per row in printTimings:
			// nine with min and max columns, seven without.
			return new int[] { 50, 3, 3, 20, 15, 15, 15, 6, 10 };
		} else {
			return new int[] { 50, 3, 3, 20, 15, 6, 10 };
		}
	}

	@Override
	public void printTimingLegend() {
		final ITableBuilder tb = new TableBuilder(System.out);
		tb.startTable(new int[] { 8, 10, 81 });
		tb.addCells(Orientation.LEFT, new Object[] { "Symbol", "Full Name", "Description" });
		tb.addLineSeparator();
		tb.addCells(Orientation.LEFT, new Object[] { "T", "Timer", "The name of the timer for which we print the corresponding time." });
		tb.addCells(Orientation.LEFT, new Object[] { "", "", "Timer names are indented according to their hierarchy." });
		tb.addCells(Orientation.LEFT, new Object[] { "R", "Running", "Indicate if this timer is still running." });
		tb.addCells(Orientation.LEFT, new Object[] { "", "", "A timer can be used concurrently, the number of concurrent runs NCR is the" });
		tb.addCells(Orientation.LEFT, new Object[] { "", "", "number of time we called start() minus the number of times we called stop()." });
		tb.addCells(Orientation.LEFT, new Object[] { "", "", "If NCR is not null when printing the timings we will display a ! in this column," });
		tb.addCells(Orientation.LEFT, new Object[] { "", "", "indicating the printed timings are temporary." });
		tb.addCells(Orientation.LEFT, new Object[] { "P", "Parallelism", "The recorded maximum for NCR." });
		tb.addCells(Orientation.LEFT, new Object[] { "T", "Total", "The sum of all recorded time for this timer." });
		tb.addCells(Orientation.LEFT, new Object[] { "#", "Count", "Give how many times this timer was started." });
		tb.addCells(Orientation.LEFT, new Object[] { "M", "Mean", "The mean, equal to T / #" });
		tb.addCells(Orientation.LEFT, new Object[] { "%", "% of parent", "The ratio of total time between this timer and its parent." });
		tb.endTableAndPrint();

		final ITableBuilder operationTable = new TableBuilder(System.out);
		operationTable.startTable(new int[] { 35, 80 });
		operationTable.addCells(Orientation.LEFT, new Object[] { "Operation", "Details" });
		operationTable.addLineSeparator();
		// Iteration is depth-first in name order, so the legend rows follow the same hierarchy as
		// the timings table.
		try {
			this.iterateOnTimers(new IDirectedGraphVisitor<String, ITimer, Boolean>() {
				@Override
				public boolean supportsParallelExecution() {
					return false;
				}

				@Override
				public void visit(String key, ITimer value) throws VisitException {
					String legend = StopWatch.this.legends.get(key);
					operationTable.addCells(Orientation.LEFT, new Object[] { key, legend != null ? legend : NO_LEGEND });
				}

			});
		} catch (VisitException e) {
			// When the visit fails, the operation table is never printed, though the symbol table
			// above it has already been written out.
			LOGGER.severe("Failed to iterate over timers to get legends");
			return;
		}
		operationTable.endTableAndPrint();
	}

	@Override
	public void printTimings(final int[] columnSizes, final OutputStream out) {
		if (!this.enabled) {
			LOGGER.log(Level.INFO, "StopWatch is disabled, timings not printed");
			return;
		}
		final ITableBuilder tb = new TableBuilder(out);
		tb.startTable(columnSizes);

		if(hasStats()) {
			tb.addCells(Orientation.LEFT, new Object[] { "Timer", "Parallelism", "Running", "Mean", "Total", "Min", "Max", "#", "% of parent" });		
		} else {
			tb.addCells(Orientation.LEFT, new Object[] { "Timer", "Parallelism", "Running", "Mean", "Total", "#", "% of parent" });			
		}

		final Map<String, Integer> depths = new HashMap<>();
		try {
			this.iterateOnTimers(new IDirectedGraphVisitor<String, ITimer, Boolean>() {
				@Override
				public void visit(String key, ITimer timer) throws VisitException {
					//Don't print timers that were not used and have no children
					if (timer.getCumulatedDuration() == 0 && StopWatch.this.timers.getEdgesFrom(key).isEmpty()) {
						return;
					}
					// we assume there's only one root => each visited timer should have only one parent
					Set<String> parents = StopWatch.this.timers.getEdgesTo(key).keySet();
					String parentKey = (parents.isEmpty()) ? null : parents.iterator().next();
					// Throws a NullPointerException if the parent was skipped by the unused-timer
					// check above, since no depth was ever stored for it.
					int depth = (parentKey == null) ? 0 : depths.get(parentKey) + 1;
					depths.put(key, depth);

					final long cumulatedDuration = StopWatch.this.getCumulatedDuration(key);

					final String percentOfParent;
					if (parentKey != null) {
						long parentCumul = StopWatch.this.getCumulatedDuration(parentKey);
						if (parentCumul == 0) {
							percentOfParent = "N/A";
						} else {
							// Integer percentage truncated toward zero; for example, 250 ns
							// against a parent with 1000 ns prints "25 %". Children of a pure-sum
							// parent add up to about 100.
							percentOfParent = Long.toString((100 * cumulatedDuration) / parentCumul) + " %";
						}
					} else {
						percentOfParent = "";
					}

					// Every root starts a new block, separated by a line.
					if (depth == 0) {
						tb.addLineSeparator();
					}
					
					// The array size comes from the default column count, so it stays in step with
					// hasStats and not with the columnSizes argument.
					Object[] cells = new Object[StopWatch.this.getDefaultColumnsSizes().length];					
					int cellId = 0;
					cells[cellId++] =  StopWatch.indentDepth(depth) + key;
					cells[cellId++] = StopWatch.this.printParallelism(timer);
					cells[cellId++] =  timer.isRunning() ? "!" : "";
					cells[cellId++] = StopWatch.this.printMeanDuration(timer);
					cells[cellId++] =  StopWatch.prettyPrintNs(cumulatedDuration, true);
					if(StopWatch.this.hasStats()) {
						cells[cellId++] =StopWatch.this.printMinDuration(timer);
						cells[cellId++] =StopWatch.this.printMaxDuration(timer);
					}
					cells[cellId++] =  StopWatch.prettyPrintCount(timer.getCount());
					cells[cellId++] =  percentOfParent;

					tb.addCells(Orientation.LEFT, cells);
				}

				@Override
				public boolean supportsParallelExecution() {
					return false;
				}
			});
		} catch (VisitException e) {
			// Unlike printTimingLegend, a failed visit here is rethrown unchecked.
			throw new RuntimeException(e);
		}
		tb.endTableAndPrint();
	}

	/**
	 * Iterate on all timers.
	 * 
	 * @param action The action to perform
	 * @throws VisitException if the visit fails
	 */
	protected void iterateOnTimers(IDirectedGraphVisitor<String, ITimer, Boolean> action) throws VisitException {
		final DirectedGraphVisitOrganizer<String, ITimer, Boolean> dgvo = new DirectedGraphVisitOrganizer<>();
		dgvo.acceptDepthFirst(this.timers, action, IDirectedGraphVisitor.VisitDirection.DIRECT, new StringComparator());
	}

	/**
	 * Computes the cumulated duration of a timer.
	 * For a pure sum timer, this is the sum of the cumulated durations of its children,
	 * otherwise it is the cumulated duration of the timer itself.
	 * 
	 * @param timer : EXISTING timer
	 * 
	 * @return cumulated duration
	 */
	public long getCumulatedDuration(final String timer) {
		if (this.pureSums.contains(timer)) {
			long childrenDurationSum = 0;
			// Recursive over the child edges, so a cycle among pure sums would never terminate; a
			// child shared by two branches is counted once in each.
			for (final String childName : this.timers.getEdgesFrom(timer).keySet()) {
				childrenDurationSum += this.getCumulatedDuration(childName);
			}
			return childrenDurationSum;
		} else {
			// Throws a NullPointerException for an unregistered name that is not a pure sum, which
			// is why the caller must pass an EXISTING timer.
			return this.timers.get(timer).getCumulatedDuration();
		}
	}

	/**
	 * Display the parallelism level for this timer.
	 * 
	 * @param t the timer
	 * @return the parallelism, or "x" if not supported
	 */
	public String printParallelism(ITimer t) {
		try {
			return Integer.toString(t.getParallelism());
		} catch (UnsupportedOperationException e) {
			return "x";
		}
	}


	/**
	 * @param t the timer
	 * @return the mean duration in pretty string
	 */
	public String printMeanDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMeanDuration(), true);
		} catch (UnsupportedOperationException e) {
			//Mean can't be computed
			return "x";
		}
	}
	
	/**
	 * @param t the timer
	 * @return the min duration in pretty string
	 */
	public String printMinDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMinDuration(), true);
		} catch (UnsupportedOperationException e) {
			//Min can't be computed
			return "x";
		}
	}
	
	/**
	 * @param t the timer
	 * @return the max duration in pretty string
	 */
	public String printMaxDuration(ITimer t) {
		try {
			return prettyPrintNs(t.getMaxDuration(), true);
		} catch (UnsupportedOperationException e) {
			//Max can't be computed
			return "x";
		}
	}

	@Override
	public void setPureSum(String name) {
		this.pureSums.add(name);
	}

	// ============ UTILITIES ====================================================================

	/**
	 * Gets an indentation String of the desired level
	 * 
	 * @param depth the indentation level
	 * 
	 * @return the appropriate number of spaces.
	 */
	public static String indentDepth(int depth) {
		final StringBuilder sb = new StringBuilder();
		for (int d = 0; d < depth; ++d) {
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Pretty print the given count, adding a factor multilpier (Kilo, Mega, Giga...).
	 * 
	 * @param count the count to print
	 * 
	 * @return the Pretty print
	 */
	public static String prettyPrintCount(long count) {
		int letterId = 0;
		// Divides down by 1000 and truncates, so 1,234,567 prints as "1M". Long.MAX_VALUE stops at
		// "9E" and stays within the suffix table.
		while (count >= FACTOR_RATIO) {
			count /= FACTOR_RATIO;
			letterId++;
		}
		return Long.toString(count) + factorsNames[letterId];
	}

}
