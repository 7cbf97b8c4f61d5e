package com.selsaren.plan;

import com.selsaren.store.selection.IContinuousCompositeSelection;

import java.util.Collection;
import java.util.List;

/**
 * Plans all the operations that need to be executed (asynchronously) for a collection of continuous composite selections.
 * 
 * 
 */
public interface ITransactionPlanner {

	/**
	 * Returns a list of operations to perform for the newly added selections.
	 *
	 * @param selections the list of selections to compute
	 * @return the plan of the operations to perform
	 */
	List<ITransactionOperation> getInitialPlan(Collection<? extends IContinuousCompositeSelection> selections);

	/**
	 * Returns a list of operations to perform to propagate the initial transaction content and the newly added selections.
	 *
	 * @param selections the list of selections to compute
	 * @return the plan of the operations to perform
	 */
	List<ITransactionOperation> getIncrementalPlan(Collection<? extends IContinuousCompositeSelection> selections);
}
