/*
 * Fluent front end that compiles and runs datastore queries. A query is validated, then compiled
 * with the runner's planner; forQuery hands the result to a runner obtained from spawn().
 * Parameters, timeout and the current-thread flag are mutable fields, set by the fluent calls and
 * by the inner runner classes, and read on run. runCompletion flushes pending store changes, then
 * either runs the compiled query synchronously or submits it, returning a completion sync;
 * runCursor feeds results into a cursor creator and waits on that sync.
 */
package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursorConverter;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.impl.SimpleQueryPlanner;
import com.selsaren.util.ICompletionSync;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Abstract implementation for {@link IQueryRunner}.
 * Users who want to create a proprietary {@link IQueryRunner} should either extend this
 * abstract class or implement the corresponding interface(s).
 * 
 *
 * @param <SchemaType> the supported type of schema
 */
abstract public class AQueryRunner<SchemaType extends IDatastoreSchema<?,?>> implements IQueryRunner, IQueryRunner.IHasCompiledQuery, IQueryRunner.IHasRunnableQuery {
	
	
	/**
	 * Already-done sync returned after a synchronous run, since results have been delivered by
	 * then; it holds no state, so one instance serves all runs.
	 */
	protected static final ICompletionSync CURRENT_THREAD_COMPLETION_SYNC = new SyncCompletionSync();
	
	/** Default query planner implementation */
	public static final IQueryPlanner DEFAULT_QUERY_PLANNER = SimpleQueryPlanner.INSTANCE;
	
	/** Schema we are running queries for */
	protected final SchemaType schema;
	/** Compiler of the query runner */
	protected QueryCompiler queryCompiler;
	/** Current query */
	protected ICompiledQuery compiledQuery;
	/** Parameters values */
	protected CompiledQuery.OptionalEither<Map<String, Object>, Object[]> parameters;
	/** if {@code true}, query runners will try to combine the results on current thread */
	protected boolean onCurrentThread;
	
	/** timeout duration */
	protected long timeout;
	/** timeout time unit */
	protected TimeUnit timeoutUnit;
	
	
	public AQueryRunner(SchemaType schema) {
		this.schema = schema;
		this.parameters = CompiledQuery.OptionalEither.withNone();
		// Starts with no parameters and the default planner.
		this.queryCompiler = new QueryCompiler(DEFAULT_QUERY_PLANNER, schema);
	}
	
	abstract protected IStore<?, ? extends IStorePartitionView> getStore(final String storeName) ;
	
	/** @return a copy of the query runner which can be associated with a query and run */
	abstract protected AQueryRunner spawn();
	
	/** Flushes all the change(s) which occurred on the stores */
	abstract protected void flush();
	
	@Override
	public IQueryRunner withQueryPlanner(IQueryPlanner queryPlanner) {
		// Only queries compiled after this call use the new planner.
		this.queryCompiler = new QueryCompiler(queryPlanner, schema);
		return this;
	}
	
	@Override
	public IHasStore forStore(final String storeName) {
		return new QueryBuilder(storeName);
	}

	@Override
	public IHasRunnableQuery forQuery(IQuery query) {
		return withQueryInternal(compile(query));
	}
	
	@Override
	public IHasCompiledQuery forQuery(ICompiledQuery query) {
		return withQueryInternal(query);
	}
	
	/**
	 * The compiled query is set on the runner returned by spawn(), leaving this runner's own
	 * compiledQuery untouched.
	 */
	protected AQueryRunner withQueryInternal(ICompiledQuery compiledQuery) {
		AQueryRunner runner = spawn();
		runner.compiledQuery = compiledQuery;
		return runner;
	}
	
	public ICompiledQuery compile(IQuery query) throws InvalidQueryException {

		// Validation runs first, so a query the validator rejects never reaches the compiler.
		query.accept(new QueryValidator(schema.getMetadata()));
		ICompiledQuery compiledQuery = query.accept(this.queryCompiler);
		return compiledQuery;

	}
	
	public static ICompiledQuery compile(IMultiVersionDatastoreSchema schema,IRecordQuery query) {

		query.accept(new QueryValidator(schema.getMetadata()));
		// Uses a compiler built from the schema alone, not a runner's planner.
		ICompiledQuery compiledQuery = query.accept(new QueryCompiler(schema));
		return compiledQuery;

	}
	
	@Override
	public IHasRunnableQuery withParameters(Map<String, Object> parameters) {
		// Each withParameters or withoutParameters call replaces the previous choice; only one
		// form is held at a time.
		this.parameters = CompiledQuery.OptionalEither.withLeft(parameters);
		return this;
	}
	
	@Override
	public IHasRunnableQuery withParameters(Object[] parameters) {
		this.parameters = CompiledQuery.OptionalEither.withRight(parameters);
		return this;
	}
	
	@Override
	public IHasRunnableQuery withoutParameters() {
		this.parameters = CompiledQuery.OptionalEither.withNone();
		return this;
	}
	
	@Override
	public ICursorRunner onCurrentThread() {
		// The flag stays set on this runner, so later runs from it also execute on the calling
		// thread.
		onCurrentThread = true;
		return new ICursorRunner() {
			
			@Override
			public IDictionaryCursor run() {
				try {
					return runCursor();
				} catch (TimeoutException e) {
					// A TimeoutException from waiting is turned into a null result.
					return null;
				}
			}
		};
	}
	
	@Override
	public IDictionaryCursor run() {
		try {
			return runCursor();
		} catch (TimeoutException e) {
			return null;
		}
	}
	
	@Override
	public IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
		return new QueryRunnerWithAcceptor(acceptor);
	}
	
	@Override
	public <T> IHasConverter<T> withConverter(final ICursorConverter<T> converter) {
		return new QueryRunnerWithConverter<T>(converter);
	}
	
	@Override
	public IHasConverter<Map<String, Object>> withMapConverter() {
		return withConverter(new MapCursorConverter());
	}
	
	@Override
	public ITimeoutCursorRunner withTimeout(long timeout, TimeUnit unit) {
		// Stored on the runner, so the timeout also applies to later runs from it.
		this.timeout = timeout;
		this.timeoutUnit = unit;
		return new ITimeoutCursorRunner() {
			@Override
			public IDictionaryCursor run() throws TimeoutException {
				return runCursor();
			}
		};
	}
	
	protected IDictionaryCursor runCursor() throws TimeoutException {
		DatastoreQueryHelper.CursorCreator creator = new DatastoreQueryHelper.CursorCreator(compiledQuery);
		
		ICompletionSync sync = runCompletion(creator);
		
		// A timeout of 0 or less waits without limit; withTimeout(5, SECONDS) instead waits at
		// most 5 seconds and may throw TimeoutException.
		if (timeout > 0L) {
			sync.awaitCompletion(timeout, timeoutUnit);
		} else {
			sync.awaitCompletion();
		}
		
		// Read only after waiting, so the creator has received the partition results.
		return creator.getCursor();
	}
	
	protected ICompletionSync runCompletion(IPartitionedResultAcceptor acceptor) {
		// Needs compiledQuery to be set (through forQuery) before running; the store comes from
		// the originating query's store name.
		IStore<?, ? extends IStorePartitionView> store = getStore(compiledQuery.getOriginatingQuery().getStoreName());
		
		try {
			// Flushed before the query runs; any throwable is wrapped in an unchecked exception
			// naming the store.
			flush();
		} catch (Throwable e) {
			throw new QuartetRuntimeException("A problem occurred while trying to flush the transaction in the store " + compiledQuery.getOriginatingQuery().getStoreName(), e);
		}
		
		// A synchronous run has already delivered every result to the acceptor, so the done sync
		// is enough; submit returns a sync the caller must await.
		if(onCurrentThread) {
            this.compiledQuery.run(store, acceptor, this.parameters);
            return CURRENT_THREAD_COMPLETION_SYNC;
        } else {
            return this.compiledQuery.submit(store, acceptor, this.parameters);
        }
	}
	
	/**
	 * Wraps the cursor so that each record is converted to T on iteration.
	 */
	protected class QueryRunnerWithConverter<T> implements IHasConverter<T>  {

		protected final ICursorConverter<T> converter;

		public QueryRunnerWithConverter(ICursorConverter<T> converter) {
			this.converter = converter;
		}

		@Override
		public Iterable<T> run() {
			IDictionaryCursor c;
			try {
				c = AQueryRunner.this.runCursor();
			} catch (TimeoutException e) {
				return null;
			}
			return new CursorWrapper<T>(c, this.converter);
		}
		
		@Override
		public ITimeoutIterableRunner<T> withTimeout(final long timeout, final TimeUnit unit) {
			// Writes the outer runner's fields, so the timeout persists for its later runs.
			AQueryRunner.this.timeout = timeout;
			AQueryRunner.this.timeoutUnit = unit;
			return new ITimeoutIterableRunner<T>() {
				@Override
				public Iterable<T> run() throws TimeoutException {
					return new CursorWrapper<T>(AQueryRunner.this.runCursor(), converter);
				}
			};
		}
		
		@Override
		public IIterableRunner<T> onCurrentThread() {
			AQueryRunner.this.onCurrentThread = true;
			return new IIterableRunner<T>() {
				@Override
				public Iterable<T> run() {
					try {
						return new CursorWrapper<T>(AQueryRunner.this.runCursor(), converter);
					} catch (TimeoutException e) {
						return null;
					}
				}
			};
		}
	}
	
	/**
	 * run() returns the sync without waiting; the current-thread variant waits itself.
	 */
	protected class QueryRunnerWithAcceptor implements IHasAcceptor {
		
		protected IPartitionedResultAcceptor acceptor;
		
		public QueryRunnerWithAcceptor(IPartitionedResultAcceptor acceptor) {
			this.acceptor = acceptor;
		}
		
		@Override
		public ICompletionSync run() {
			return runCompletion(this.acceptor);
		}
		
		@Override
		public IVoidRunner onCurrentThread() {
			AQueryRunner.this.onCurrentThread = true;
			return new IVoidRunner() {
				@Override
				public void run() {
					// After a synchronous run this is the done sync and returns at once.
					runCompletion(acceptor).awaitCompletion();
				}
			};
		}
	}
	
	
	/**
	 * Reports done at all times and never waits or throws TimeoutException.
	 */
	public static class SyncCompletionSync implements ICompletionSync {

		@Override
		public boolean isDone() {
			return true;
		}
		
		@Override
		public void awaitCompletion() {
		}
		
		@Override
		public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {
			
		}
	}
	
	
	/**
	 * Collects store name, condition, limit and outer reference policy; selecting builds a
	 * RecordQuery from them and compiles it through forQuery.
	 */
	protected class QueryBuilder implements IHasStore, IHasCondition {

		protected final String storeName;
		/**
		 * Null until withCondition or withoutCondition is called; withoutCondition sets the TRUE
		 * condition.
		 */
		protected ICondition condition;
		protected int limit;
		protected IQuery.IOuterReferencePolicy outerReferencePolicy;
		
		public QueryBuilder(String storeName) {
			this.storeName = storeName;
			this.limit = 0;
			// Defaults to no auto-detection and no listed outer references.
			this.outerReferencePolicy = new RecordQuery.OuterReferencePolicy(false, null);
		}
		
		@Override
		public IHasCondition withCondition(ICondition c) {
			this.condition = c;
			return this;
		}
		
		@Override
		public IHasCondition withoutCondition() {
			return withCondition(BaseConditions.TRUE);
		}
		
		@Override
		public IHasRunnableQuery selectingAllStoreFields() {
			// Selects the field names of the store's own record format.
			return selecting(StoreUtils.getFieldNames(schema.getMetadata().getStoreMetadata(storeName).getStoreFormat().getRecordFormat()));
		}
		
		@Override
		public IHasRunnableQuery selectingAllReachableFields() {
			// Selects the fields reachable from this store through the schema's store graph.
			return selecting(DatastoreQueryHelper.getAllFields(schema.getMetadata().getStoreGraph(), storeName));
		}
		
		@Override
		public IHasRunnableQuery selecting(List<String> fields) {
			IRecordQuery query = new RecordQuery(this.storeName, this.condition, fields, this.outerReferencePolicy, this.limit);
			return AQueryRunner.this.forQuery(query);
		}
		
		@Override
		public IHasRunnableQuery selecting(String...fields) {
			return selecting(Arrays.asList(fields));
		}
		
		@Override
		public IHasCondition withResultsLimit(int limit) {
			this.limit = limit;
			return this;
		}
		
		@Override
		public IHasCondition withOuterReferencePolicy(boolean autoDetecting, Collection<String> outerReferences) {
			this.outerReferencePolicy = new RecordQuery.OuterReferencePolicy(autoDetecting, outerReferences);
			return this;
		}
	}
}
