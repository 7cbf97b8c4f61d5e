/*
 * Compiles a conjunction: the inherited createInstance builds one instance per child for the
 * partition, and the wrapping instance matches a record only if every child matches.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * Compiled condition for a conjunction.
 *
 */
public class AndCompiledCondition extends AParentCompiledCondition {

	/**
	 * Constructor.
	 *
	 * @param conditions The conditions.
	 */
	public AndCompiledCondition(ICompiledCondition[] conditions) {
		super(conditions);
	}

	@Override
	protected ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] children) {
		return new AndCompiledConditionInstance(children);
	}

	/**
	 * Compiled condition for execution.
	 *
	 */
	public static class AndCompiledConditionInstance implements ICompiledConditionInstance {

		/**
		 * The sub-conditions.
		 */
		protected final ICompiledConditionInstance[] children;

		/**
		 * Constructor.
		 *
		 * @param children The sub-conditions.
		 */
		public AndCompiledConditionInstance(ICompiledConditionInstance[] children) {
			this.children = children;
		}

		@Override
		public boolean evaluate(IRecordReader record) {
			// Children are tested in array order and testing stops at the first false, so later
			// children are skipped; an empty array gives true.
			for (ICompiledConditionInstance child : children) {
				if (!child.evaluate(record)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean willNeverMatch() {
			// A single child that can never match makes the whole conjunction unmatchable; an
			// empty array gives false.
			for (ICompiledConditionInstance child : children) {
				if (child.willNeverMatch()) {
					return true;
				}
			}
			return false;
		}
	}
}
