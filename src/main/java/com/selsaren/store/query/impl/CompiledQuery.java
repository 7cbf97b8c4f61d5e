package com.selsaren.store.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.impl.ExecutionPlanBuilder;
import com.selsaren.store.query.plan.impl.MatchingRowsHolder;
import com.selsaren.store.query.plan.impl.SingleThreadExecutionPlanBuilder;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.util.ICompletionSync;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.logging.impl.DatastoreQueryTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default implementation of the {@link ICompiledQuery} interface.
 */
public class CompiledQuery implements ICompiledQuery {
	/** class logger */
	protected static final Logger logger = MessagesDatastore.getLogger(CompiledQuery.class);
	/** The query that this compiled result is running. */
	protected final IRecordQuery originating;
	/** Ordered list of execution steps. */
	protected final ICompiledQueryPlan plan;
	/** Factory for the result cursors of a query */
	protected final ICursorFactory cursorFactory;
	/** Partition selector associated with this query */
	protected final IPartitionSelector partitionSelector;
	/** The parameter mapper that handles binding of parameter condition in query */
	protected final ConditionParameterMapper parameterMapper;
	/**
	 * Undictionarizer to be used to undictionarize results when they are given as output.
	 */
	protected final IUndictionarizer undictionarizer;
	/**
	 * The compilation time of this query.
	 */
	protected long compilationTime;

	/**
	 * Creates a compiled query with given the plan, formats and the record partition selector.
	 *
	 * @param originatingQuery
	 *            the query that was used to create the compiled query
	 * @param plan
	 *            the running plan of compiled query
	 * @param cursorFactory
	 *            factory for creating cursors on compiled query results
	 * @param partitionSkipper
	 *            the partition selector that will decider which partition have to be run
	 * @param parameterMapper
	 *            A mapper for translating queries using named parameters to a positional index.
	 * @param selectedFieldDictionaries
	 *            The field to dictionary mapping of the originating query.
	 */
	public CompiledQuery(
			IRecordQuery originatingQuery,
			ICompiledQueryPlan plan,
			ICursorFactory cursorFactory,
			IPartitionSelector partitionSkipper,
			ConditionParameterMapper parameterMapper,
			Records.IDictionaryProvider selectedFieldDictionaries) {
		this.originating = originatingQuery;
		this.cursorFactory = cursorFactory;
		this.plan = plan;
		this.partitionSelector = partitionSkipper;
		this.parameterMapper = parameterMapper;
		this.undictionarizer = new Undictionarizer(cursorFactory.getResultFormat(), selectedFieldDictionaries);
	}

	/** {@inheritDoc} */
	@Override
	public IRecordQuery getOriginatingQuery() {
		return this.originating;
	}

	@Override
	public IPartitionSelector getPartitionSelector() {
		return this.partitionSelector;
	}

	@Override
	public ICursor run(IStorePartitionView targetPartition) {
		return run(targetPartition, WITHOUT_PARAMETER);
	}

	@Override
	public ICursor run(IStorePartitionView targetPartition, Object[] parameters) {
		return run(targetPartition, parameters, createResultHolder());
	}

	@Override
	public ICursor run(IStorePartitionView targetPartition, Object[] parameters, IMatchingRowsHolder holder) {
		this.parameterMapper.checkNumberParameters(parameters);

		// The set starts with the single target partition; the selector may drop it, giving an
		// empty cursor without running the plan.
		TIntSet partitionId = new TIntHashSet(new int[] { targetPartition.getPartitionId() });

		partitionId = this.partitionSelector.getPartitionsToRunOn(partitionId, parameters);

		if (partitionId.isEmpty()) {
			// Empty cursor
			return this.cursorFactory.createEmptyCursor(targetPartition);
		}

		final KeepCursorAcceptor acceptor = new KeepCursorAcceptor();

		// Runs synchronously; the acceptor throws if more than one cursor is produced.
		_run(new IStorePartitionView[] { targetPartition }, acceptor, holder, parameters);

		return acceptor.getResult();
	}
	/**
	 * Generate execution plan for this compiled query.
	 * @param basePartitions the list of base partitions to start execution from
	 * @param acceptor the destination for query results
	 * @param planBuilder the plan execution builder to use
	 * @return list of tasks that compose the execution plan
	 */
	protected List<ACompiledTask> planify(IStorePartitionView[] basePartitions, IPartitionedResultAcceptor acceptor, IExecutionPlanBuilder planBuilder) {

		final ICompiledQueryPlan plan = this.plan;

		// Operations are planned in plan order, and result tasks are added last so they run after
		// every filter for the partition.
		for (ICompiledOperation operation : plan) {
			operation.planify(basePartitions, planBuilder);
		}

		for (IStorePartitionView partition : basePartitions) {
			planBuilder.addResultAcceptorTask(partition, acceptor);
		}
		return planBuilder.build();
	}


	/**
	 * Runs the query on the current thread.
	 *
	 * @param partitions
	 *            the base partitions to run the query on.
	 * @param acceptor
	 *            the destination for query results
	 */
	protected void _run(IStorePartitionView[] partitions, IPartitionedResultAcceptor acceptor, IMatchingRowsHolder matchingRows, Object[] parameters) {
		final long start = System.nanoTime();
		try {
			// Check the number of parameters
			this.parameterMapper.checkNumberParameters(parameters);

			// Create task builder for single thread execution
			IExecutionPlanBuilder planBuilder = new SingleThreadExecutionPlanBuilder(matchingRows, parameters, this.cursorFactory);

			List<ACompiledTask> tasks = planify(partitions, acceptor, planBuilder);

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, ACompiledTask.getSummary(tasks));
			}

			// Execute tasks
			for (ACompiledTask task : tasks) {
				task.execute();
			}

			// A failure while completing is handed back to the acceptor instead of leaving _run.
			try {
				acceptor.complete();
			} catch (Throwable e) {
				acceptor.completeExceptionally(e);
			}
		} finally {
			// Timing is recorded even when a task throws; the epoch of the first partition stands
			// for the whole query.
			if (partitions.length > 0) {
				final long epochId = getEpochId(partitions[0]);
				collectQueryExecutionTiming(epochId, this, start, this.compilationTime, true);
			}

		}
	}

	protected long getEpochId(IStorePartitionView partition) {
		long epochId;

		if (partition instanceof IStorePartitionVersion) {
			final IStorePartitionVersion storePartitionVersion = (IStorePartitionVersion) partition;
			epochId = storePartitionVersion.getEpochId();
		} else {
			// -1 marks a partition view without a version epoch.
			epochId = -1;
		}
		return epochId;
	}

	/**
	 * Stores query execution timing
	 * @param epochId the epoch id this query ran on
	 * @param compiledQuery the compiled query
	 * @param start the query start time timestamp
	 * @param compilationTime the query compilation time
	 * @param onCurrentThread true iff query ran on current thread
	 */
	protected static void collectQueryExecutionTiming(long epochId, final ICompiledQuery compiledQuery, final long start, final long compilationTime, boolean onCurrentThread) {
		// Elapsed time is in milliseconds, measured from the given nanoTime start.
		final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.DATASTORE, () -> {
			final DatastoreQueryTiming timing = new DatastoreQueryTiming();
			final IRecordQuery recordQuery = compiledQuery.getOriginatingQuery();
			final IQuery.IOuterReferencePolicy outerReferencePolicy = recordQuery.getOuterReferencePolicy();
			timing.setEpochId(epochId);
			timing.setStoreName(recordQuery.getStoreName());
			timing.setSelectedFields(recordQuery.getSelectedFields());
			timing.setCondition(recordQuery.getCondition().toString());
			timing.setResultLimit(recordQuery.getLimit());
			timing.setAutoDetectOuterReference(outerReferencePolicy.autoDetectSimple());
			timing.setForcedOuterReferences(outerReferencePolicy.getForcedOuterReferences());
			timing.setOnCurrentThread(onCurrentThread);
			timing.setCompilationTime(compilationTime);
			timing.setExecutionTime(elapsedTime);
			return timing;
		});
	}

	public void setCompilationTime(long compilationTime) {
		this.compilationTime = compilationTime;
	}
	/** {@inheritDoc} */
	@Override
	public ICompletionSync submit(IStore<?, ? extends IStorePartitionView> store, IPartitionedResultAcceptor acceptor, IOptionalEither<Map<String, Object>, Object[]> arguments) {
		final Object[] params = toArgumentArray(arguments);
		TIntSet partitionId = StoreUtils.getPartitionIds(store);

		partitionId = this.partitionSelector.getPartitionsToRunOn(partitionId, params);

		final IStorePartitionView[] partitions = StoreUtils.getPartitions(store, partitionId);

		return _submit(partitions, acceptor, createResultHolder(), params);
	}

	protected Object[] toArgumentArray(IOptionalEither<Map<String, Object>, Object[]> arguments) {
		// Positional arguments win; named ones are mapped to indices; with neither, the query runs
		// without parameters.
		return arguments.right() == null ? arguments.left() == null ? WITHOUT_PARAMETER : toArgumentArray(arguments.left())
				: arguments.right();
	}

	protected ICompletionSync _submit(final IStorePartitionView[] partitions, final IPartitionedResultAcceptor acceptor, final IMatchingRowsHolder holder, final Object[] parameters) {
		return _submit(partitions, acceptor, holder, parameters, null);
	}

	public ICompletionSync submit(IStore<?, ? extends IStorePartitionView> store, IPartitionedResultAcceptor acceptor, ExceptionInterruptor interruptor) {

		TIntSet partitionId = StoreUtils.getPartitionIds(store);

		partitionId = this.partitionSelector.getPartitionsToRunOn(partitionId, WITHOUT_PARAMETER);

		final IStorePartitionView[] partitions = StoreUtils.getPartitions(store, partitionId);

		return _submit(partitions, acceptor, createResultHolder(), WITHOUT_PARAMETER, interruptor);
	}

	public void submit(CountedCompleter<?> completer, IStore<?, ? extends IStorePartitionView> store, IPartitionedResultAcceptor resultAcceptor) {
		parameterMapper.checkNumberParameters(WITHOUT_PARAMETER);

		TIntSet partitionId = StoreUtils.getPartitionIds(store);

		partitionId = this.partitionSelector.getPartitionsToRunOn(partitionId, WITHOUT_PARAMETER);

		final IStorePartitionView[] partitions = StoreUtils.getPartitions(store, partitionId);
		final IPartitionedResultAcceptor finalAcceptor;
		// With no partitions there is nothing to time, so the caller's acceptor is used directly.
		if (partitions.length == 0) {
			finalAcceptor = resultAcceptor;
		} else {
			finalAcceptor = new QueryExecutionTimingAcceptor(resultAcceptor, this, getEpochId(partitions[0]));
		}

		final QueryPartitionTaskCompleter queryCompleter = new QueryPartitionTaskCompleter(completer, finalAcceptor);

		// Create asynchronous plan
		final IExecutionPlanBuilder planBuilder = new ExecutionPlanBuilder(createResultHolder(), WITHOUT_PARAMETER, cursorFactory, queryCompleter);

		// Tasks get the raw acceptor; the timing wrapper only sees completion through the
		// completer.
		final List<ACompiledTask> tasks = planify(partitions, resultAcceptor, planBuilder);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Execution plan for " + originating + System.lineSeparator() + ACompiledTask.getSummary(tasks));
		}

		// Submit all tasks
		for (ACompiledTask task : tasks) {
			task.submit();
		}
		// Link to external completer
		completer.addToPendingCount(1);
		// Run finalizing task on the current thread
		queryCompleter.compute();
	}

	protected ICompletionSync _submit(final IStorePartitionView[] partitions, final IPartitionedResultAcceptor acceptor, final IMatchingRowsHolder holder, final Object[] parameters, final ExceptionInterruptor interruptor) {
		// Check input parameters
		parameterMapper.checkNumberParameters(parameters);

		final IPartitionedResultAcceptor finalAcceptor;
		if (partitions.length == 0) {
			finalAcceptor = acceptor;
		} else {
			finalAcceptor = new QueryExecutionTimingAcceptor(acceptor, this, getEpochId(partitions[0]));
		}

		// Result tasks report to the raw acceptor while this completer, wrapping the timing
		// acceptor, signals completion.
		final QueryPartitionTaskCompleter completer = new QueryPartitionTaskCompleter(finalAcceptor, interruptor);

		// Create asynchronous plan
		final IExecutionPlanBuilder planBuilder = new ExecutionPlanBuilder(holder, parameters, cursorFactory, completer);

		final List<ACompiledTask> tasks = planify(partitions, acceptor, planBuilder);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Execution plan for " + originating + System.lineSeparator() + ACompiledTask.getSummary(tasks));
		}

		// Submit all tasks
		for (ACompiledTask task : tasks) {
			task.submit();
		}
		// Run finalizing task
		completer.fork();

		return completer;
	}

	/** {@inheritDoc} */
	@Override
	public IMatchingRowsHolder createResultHolder() {
		// Each run gets a fresh holder so concurrent runs never share matching rows.
		return new MatchingRowsHolder(this.plan.getRootNode());
	}

	/**
	 * Task that creates the result cursor of a partition and gives it to the acceptor.
	 */
	public static class OnResultPartitionTask extends ACompiledTask {

		private static final long serialVersionUID = -6673909118893869164L;
		/** The next step of the query this task is running. */
		protected final IPartitionedResultAcceptor acceptor;
		/** Factory for the result cursors of a query */
		protected final ICursorFactory cursorFactory;

		public OnResultPartitionTask(ICursorFactory cursorFactory, CancellableCountedCompleter<Void> parentCompleter, IStorePartitionView partition, IMatchingRowsHolder holder, IPartitionedResultAcceptor acceptor) {
			super(partition, holder.getRoot(), holder, parentCompleter);
			this.acceptor = acceptor;
			this.cursorFactory = cursorFactory;
		}

		@Override
		public void execute() {
			final int partitionId = partition.getPartitionId();

			final TIntArrayList rows = holder.getRootRows(partitionId);
			final ICursor cursor;

			// The all-rows check comes first because the row list may be empty in that case too.
			if (holder.allRowsMatch(node, partitionId)) {
				// (matches any row)!
				cursor = this.cursorFactory.createAllRowsCursor(partition);
			} else if (rows.isEmpty()) {
				// (matches no row)!
				cursor = this.cursorFactory.createEmptyCursor(partition);
			} else {
				cursor = this.cursorFactory.createCursor(partition, rows);
			}

			try {
				this.acceptor.onResult(partitionId, cursor);
			} catch (Throwable e) {
				acceptor.completeExceptionally(e);
			}
		}

		@Override
		public String toString() {
			return "Create cursor for " + partition + ", [factory: " + this.cursorFactory + "]";
		}
	}

	/**
	 * Just keep the reference of a cursor given by onResult and forbid more than one call to onResult
	 */
	protected static class KeepCursorAcceptor implements IPartitionedResultAcceptor {
		protected ICursor cursor;

		public ICursor getResult() {
			return this.cursor;
		}

		@Override
		public void onResult(int partitionId, ICursor resultCursor) throws Throwable {
			// A second result means the query ran on more than one partition, which this acceptor
			// cannot hold.
			if (cursor != null) {
				throw new QuartetRuntimeException(getClass().getSimpleName() + " can only keep one cursor");
			} else {
				cursor = resultCursor;
			}
		}

		@Override
		public void complete() throws Throwable {
			// Ignored
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			// Rethrows so a synchronous caller sees the failure.
			throw new QuartetRuntimeException(ex);
		}

	}

	/**
	 * An acceptor to manage transitively execution timing collection.
	 */
	protected static class QueryExecutionTimingAcceptor implements IPartitionedResultAcceptor {
		/** the parent acceptor to be used as a delegate */
		protected final IPartitionedResultAcceptor parent;
		/** the start time timestamp */
		protected final long startTime;
		/** the query to be completed */
		protected final CompiledQuery query;
		/** the epoch id this query is running on */
		protected final long epochId;

		public QueryExecutionTimingAcceptor(IPartitionedResultAcceptor parent, CompiledQuery query, long epochId) {
			this.parent = parent;
			this.query = query;
			// Timing starts when the acceptor is built, before tasks are planned.
			this.startTime = System.nanoTime();
			this.epochId = epochId;
		}

		@Override
		public void onResult(int partitionId, ICursor result) throws Throwable {
			// Do nothing, we just need to catch completion
		}

		@Override
		public void complete() throws Throwable {
			// The parent is completed before timing is collected, so a failing parent skips the
			// collection.
			this.parent.complete();
			collectQueryExecutionTiming(this.epochId, this.query, startTime, this.query.compilationTime, false);
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			this.parent.completeExceptionally(ex);
			collectQueryExecutionTiming(this.epochId, this.query, startTime, this.query.compilationTime, false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void run(
			IStore<?, ? extends IStorePartitionView> store,
			IPartitionedResultAcceptor acceptor,
			IOptionalEither<Map<String, Object>, Object[]> parameters) {
		final Object[] params = toArgumentArray(parameters);
		TIntSet partitionId = StoreUtils.getPartitionIds(store);
		partitionId = this.partitionSelector.getPartitionsToRunOn(partitionId, params);
		final IStorePartitionView[] partitions = StoreUtils.getPartitions(store, partitionId);
		_run(partitions, acceptor, createResultHolder(), params);
	}

	protected Object[] toArgumentArray(Map<String, Object> name2Param) {
		return this.parameterMapper.toParametersByIndex(name2Param);
	}

	@Override
	public Set<String> getParameterNames() {
		return this.parameterMapper.getNameToIndexMap().keySet();
	}

	@Override
	public String[] getParameterNamesArray() {
		return this.parameterMapper.getNamesArray();
	}

	public static class OptionalEither<U, V> implements IOptionalEither<U, V> {
		protected final U left;
		protected final V right;

		private OptionalEither(U left, V right) {
			// At most one side may be set; both null stands for no arguments.
			if (left != null && right != null) {
				throw new IllegalArgumentException("Both arguments of " + OptionalEither.class.getSimpleName() + " cannot be non null.");
			}
			this.left = left;
			this.right = right;
		}

		public static <U, V> OptionalEither<U, V> withLeft(U left) {
			return new OptionalEither<>(left, null);
		}

		public static <U, V> OptionalEither<U, V> withRight(V right) {
			return new OptionalEither<>(null, right);
		}

		public static <U, V> OptionalEither<U, V> withNone() {
			return new OptionalEither<>(null, null);
		}

		@Override
		public U left() {
			return this.left;
		}

		@Override
		public V right() {
			return this.right;
		}
	}

	@Override
	public IUndictionarizer getUndictionarizer() {
		return this.undictionarizer;
	}


	protected static class Undictionarizer implements IUndictionarizer {

		protected final Records.IDictionaryProvider dictionaries;
		protected final IRecordFormat undictionarizedFormat;
		protected final IRecordFormat rawFormat;

		public Undictionarizer(IRecordFormat rawFormat, Records.IDictionaryProvider dictionaries) {
			this.dictionaries = dictionaries;
			this.undictionarizedFormat = SchemaHelper.undictionarize(rawFormat, dictionaries);
			this.rawFormat = rawFormat;
		}

		@Override
		public IDictionaryCursor undictionarize(final ICursor rawCursor) {
			// A cursor without a format is accepted; otherwise its format must equal the one the
			// dictionaries were resolved for.
			if (rawCursor.getRecordFormat() != null && !rawCursor.getRecordFormat().equals(this.rawFormat)) {
				throw new IllegalArgumentException("The raw cursor has a different format than what the undictionarizer can handle. Raw cursor format: " + rawCursor.getRecordFormat() + ", Can handle: " + this.rawFormat);
			}

			return new DictionaryCursor(rawCursor, dictionaries, undictionarizedFormat);
		}

		@Override
		public IRecordFormat getUndictionarizeFormat() {
			return undictionarizedFormat;
		}

	}

	public interface IOptionalEither<U, V> {
		U left();

		V right();
	}
}
