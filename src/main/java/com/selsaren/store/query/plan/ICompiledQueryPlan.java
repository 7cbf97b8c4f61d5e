package com.selsaren.store.query.plan;

import com.selsaren.store.query.condition.ICompiledOperation;

import java.util.Collection;

/**
 * A compiled query plan is an ordered collection of query compiled operations together with metadata about the query root node
 * 
 *
 */
public interface ICompiledQueryPlan extends Collection<ICompiledOperation> {
	
	/**
	 * @return the query plan root node
	 */
	public ITreeStoreNode getRootNode();
}
