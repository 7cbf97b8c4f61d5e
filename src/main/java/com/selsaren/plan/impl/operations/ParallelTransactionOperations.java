package com.selsaren.plan.impl.operations;

import com.selsaren.plan.ITransactionOperation;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * A basic implementation of {@link ITransactionOperation} whose role is to
 * decompose an actual operation into a collection of sub operations in order to perform them in parallel.
 * <br>
 */
public class ParallelTransactionOperations implements ITransactionOperation {

	/** The operation name */
	protected final String operationName;

	/** Underlying transaction operations to perform */
	protected final Collection<? extends ITransactionOperation> operations;

	/**
	 * Default constructor
	 * 
	 * @param operationName
	 *            the {@link #operationName}
	 * @param operations
	 *            the {@link #operations} underlying the current process
	 */
	public ParallelTransactionOperations(String operationName, Collection<? extends ITransactionOperation> operations) {

		// Stores the name and underlying operations
		this.operationName = operationName;
		this.operations = operations;

	}

	@Override
	public void performAsync(CountedCompleter<?> sync, TIntSet lockedStores) {
		for (ITransactionOperation op : operations) {
			// Each sub operation is given the same sync and lock set; each one decides whether to
			// run and adds its own pending counts.
			op.performAsync(sync, lockedStores);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return operationName;
	}

}
