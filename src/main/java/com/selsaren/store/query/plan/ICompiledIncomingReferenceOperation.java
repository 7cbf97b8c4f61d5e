package com.selsaren.store.query.plan;

import com.selsaren.store.ref.IConcreteReference;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;

/**
 * Interface for compiled incoming reference operations.
 */
public interface ICompiledIncomingReferenceOperation extends ICompiledReferenceOperation {

	/**
	 * Proceeds a row matching.
	 *
	 * @param concreteRefs The holder for references to the output of this operation.
	 * @param matchingRowsHolder The query context.
	 *
	 * @return The list of matching rows
	 */
	public TIntArrayList proceed(
		Collection<IConcreteReference> concreteRefs,
		IMatchingRowsHolder matchingRowsHolder);

}
