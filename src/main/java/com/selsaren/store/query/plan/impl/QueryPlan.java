/*
 * Wraps an ordered list of operations as a plan whose cost is the sum of its operations' costs.
 * The list is stored as given and returned as is by getOperations.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryPlan;

import java.util.List;

public class QueryPlan implements IQueryPlan {

	/** Applied operations (ordered) */
	protected final List<IOperation> operations;

	public QueryPlan(List<IOperation> operations) {
		this.operations = operations;
	}

	@Override
	public int getCost() {
		// An empty plan costs 0.
		int cost = 0;
		for (IOperation operation : operations) {
			cost += operation.getCost();
		}
		return cost;
	}

	@Override
	public List<IOperation> getOperations() {
		return operations;
	}

	@Override
	public String toString() {
		// Example: two operations with summaries A and B render as [[A][B]].
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (IOperation o : operations) {
			sb.append("[").append(o.getSummary()).append("]");
		}
		sb.append("]");
		return sb.toString();
	}

}
