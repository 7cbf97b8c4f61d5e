package com.selsaren.store.query;

import com.selsaren.condition.ICondition;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.util.ICompletionSync;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fluent interface to build and run queries.
 */
public interface IQueryRunner {
	/**
	 * Uses a different query planner to run the query
	 */
	public IQueryRunner withQueryPlanner(IQueryPlanner planner);

	/**
	 * Entry point of the fluent chain: store, then condition, then fields, then the run options.
	 */
	public IHasStore forStore(String storeName);

	/**
	 * The query is compiled at run time; use the compiled overload to reuse a compilation.
	 */
	public IHasRunnableQuery forQuery(IQuery query);

	/**
	 * Parameters must be supplied next through IHasCompiledQuery.
	 */
	public IHasCompiledQuery forQuery(ICompiledQuery compiledQuery);

	public static interface ICompletionRunner {
		/**
		 * Returns at once; the returned sync reports when the results have all been delivered to
		 * the acceptor.
		 */
		public ICompletionSync run();
	}

	public static interface IVoidRunner {
		public void run();
	}

	/**
	 * Narrows run() so that no TimeoutException is declared when no timeout was set.
	 */
	public static interface ICursorRunner extends ITimeoutCursorRunner {
		@Override
		public IDictionaryCursor run();
	}

	/**
	 * Only reached through withTimeout, which is the only step that can cause a TimeoutException.
	 */
	public static interface ITimeoutCursorRunner {
		public IDictionaryCursor run() throws TimeoutException;
	}

	public static interface IHasRunnableQuery extends ICursorRunner {
		/**
		 * Gives the result of the query as it become known.
		 */
		public IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

		/**
		 * Runs the query with a timeout.
		 */
		public ITimeoutCursorRunner withTimeout(long timeout, TimeUnit unit);

		/**
		 * Run the query on current thread.
		 */
		public ICursorRunner onCurrentThread();

		/**
		 * Converts the Cursor result into objects of the converted type.
		 */
		public <T> IHasConverter<T> withConverter(ICursorConverter<T> converter);

		/**
		 * Converts the Cursor results into {@link Map}s keyed by field name.
		 */
		public IHasConverter<Map<String, Object>> withMapConverter();
	}

	/**
	 * With an acceptor, results go to the callback instead of a cursor, so running gives back only
	 * a completion sync.
	 */
	public static interface IHasAcceptor extends ICompletionRunner {
		/**
		 * Runs the query on the current thread.
		 */
		public IVoidRunner onCurrentThread();
	}

	/**
	 * Runs return converted objects instead of a cursor; the options mirror IHasRunnableQuery.
	 */
	public static interface IHasConverter<T> extends IIterableRunner<T> {
		/**
		 * Run the query with a timeout.
		 */
		public ITimeoutIterableRunner<T> withTimeout(long timeout, TimeUnit unit);

		/**
		 * Run the query on the current thread.
		 */
		public IIterableRunner<T> onCurrentThread();
	}

	public static interface ITimeoutIterableRunner<T> {
		public Iterable<T> run() throws TimeoutException;
	}

	/**
	 * As with ICursorRunner, this narrows run() to drop the checked TimeoutException when no
	 * timeout applies.
	 */
	public static interface IIterableRunner<T> extends ITimeoutIterableRunner<T> {
		@Override
		public Iterable<T> run();
	}

	/**
	 * Parameters are bound to the compiled query either by name through the map or by position
	 * through the array.
	 */
	public static interface IHasCompiledQuery {
		/**
		 * Returns the result of a query without parameters
		 */
		public IHasRunnableQuery withoutParameters();

		/**
		 * Returns the result of a query with the given Map.<br>
		 * The keys of the map are the name of the parameters and the values their values.
		 */
		public IHasRunnableQuery withParameters(Map<String, Object> parameters);

		/**
		 * Returns the result of a query with the given array of parameters.
		 * The parameters are assumed to follow the same order as the names of the parameters in the query.
		 */
		public IHasRunnableQuery withParameters(Object[] parameters);
	}

	/**
	 * Picking fields ends the chain; the limit and outer reference options must be set before any
	 * selecting call.
	 */
	public static interface IHasCondition {
		/**
		 * Selects all the fields available in the store.
		 */
		public IHasRunnableQuery selectingAllStoreFields();

		/**
		 * Selects all the fields available in the store and in the referenced stores
		 */
		public IHasRunnableQuery selectingAllReachableFields();

		/**
		 * Selects the given fields.
		 */
		public IHasRunnableQuery selecting(List<String> fieldNames);

		/**
		 * Selects the given fields.
		 */
		public IHasRunnableQuery selecting(String... fieldNames);

		/**
		 * Sets the limit for the number maximum of element returned by the query
		 */
		public IHasCondition withResultsLimit(int limit);

		/**
		 * @see IOuterReferencePolicy
		 * @param autoDetectSimple is like {@link IOuterReferencePolicy#autoDetectSimple()}
		 * @param forcedOuterReferences @see {@link IOuterReferencePolicy#getForcedOuterReferences()}
		 * Note: forcedOuterReferences are indexed by reference name.
		 */
		public IHasCondition withOuterReferencePolicy(boolean autoDetectSimple, Collection<String> forcedOuterReferences);
	}

	/**
	 * Interface to chain calls of store and conditions to the query.
	 *
	 */
	public static interface IHasStore {
		/**
		 * Sets the condition of the query.
		 *
		 * @param condition  is the {@link ICondition} of the selection.
		 */
		public IHasCondition withCondition(ICondition condition);

		/**
		 * Return the query without a condition.
		 */
		public IHasCondition withoutCondition();
	}
}
