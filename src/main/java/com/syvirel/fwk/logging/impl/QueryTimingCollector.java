package com.syvirel.fwk.logging.impl;

import com.syvirel.fwk.logging.IQueryTiming;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the timings of queries into the log: a timing is built, by its supplier, only when the
 * logger of its category logs {@link Level#FINE}.
 */
public class QueryTimingCollector {

	/** The categories of queries, each with its logger */
	public enum QueryCategory {
		/** Queries on the datastore */
		DATASTORE;

		/** The logger of the category */
		protected final Logger logger = Logger.getLogger(QueryTimingCollector.class.getName() + "." + name().toLowerCase());
	}

	/**
	 * Logs the timing of a query, if its category logs {@link Level#FINE}.
	 * @param category the category of the query
	 * @param timing supplies the timing
	 */
	public static void collectTiming(QueryCategory category, Supplier<? extends IQueryTiming> timing) {
		// The level is checked first, so the supplier builds a timing only when it is logged.
		if (category.logger.isLoggable(Level.FINE)) {
			final IQueryTiming t = timing.get();
			// Times are in ms, as IQueryTiming gives them.
			category.logger.fine(t.getType() + ": epoch=" + t.getEpochId() + ", compilation=" + t.getCompilationTime()
					+ " ms, execution=" + t.getExecutionTime() + " ms, onCurrentThread=" + t.isOnCurrentThread()
					+ ", realtime=" + t.isRealtime());
		}
	}

}
