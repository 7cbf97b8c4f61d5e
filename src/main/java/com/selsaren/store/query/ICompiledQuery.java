/*
 * Declares a query compiled from an IRecordQuery that can run on one partition view, returning a
 * cursor, or across a whole store, handing each partition's cursor to a result acceptor either on
 * the calling path or through submit. Store-wide runs take their parameters as either a
 * name-to-value map or a positional array.
 */
package com.selsaren.store.query;

import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.ICompletionSync;

import java.util.Map;
import java.util.Set;

/**
 * Interface of the compiled queries.
 *
 */
public interface ICompiledQuery {
	/**
	 * Null value passed as the parameter array when a query takes no parameters.
	 */
	public static final Object[] WITHOUT_PARAMETER = null;

	/**
	 * Return the query used to compile this query.
	 */
	public IRecordQuery getOriginatingQuery();

	public ICursor run(IStorePartitionView view, Object[] parameters);

	public ICursor run(IStorePartitionView view);

	public void run(IStore<?, ? extends IStorePartitionView> store, IPartitionedResultAcceptor out, CompiledQuery.IOptionalEither<Map<String, Object>, Object[]> parameters);

	public ICursor run(IStorePartitionView partition, Object[] parameters, IMatchingRowsHolder matcher);

	/**
	 * Store-wide counterpart of run that returns a completion sync for tracking when processing
	 * ends.
	 */
	public ICompletionSync submit(IStore<?, ? extends IStorePartitionView> store, IPartitionedResultAcceptor out, CompiledQuery.IOptionalEither<Map<String, Object>, Object[]> parameters);

	public IPartitionSelector getPartitionSelector();

	public Set<String> getParameterNames();

	public String[] getParameterNamesArray();

	public IMatchingRowsHolder createResultHolder();

	public IUndictionarizer getUndictionarizer();

	public static interface IUndictionarizer {
		public IDictionaryCursor undictionarize(ICursor cursor);

		public IRecordFormat getUndictionarizeFormat();
	}
}
