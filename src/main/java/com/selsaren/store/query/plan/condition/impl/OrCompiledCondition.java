/*
 * Combines child conditions with a logical OR. createThisInstance receives child instances that
 * are already created and wraps them in an instance that evaluates them in order.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

public class OrCompiledCondition extends AParentCompiledCondition {

	public OrCompiledCondition(ICompiledCondition[] children) {
		super(children);
	}

	@Override
	protected ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] children) {
		return new OrCompiledConditionInstance(children);
	}

	/**
	 * Compiled instance of {@link OrCompiledCondition}. That is to say the compiler with bound parameters.
	 * 
	 * 
	 */
	public class OrCompiledConditionInstance implements ICompiledConditionInstance {

		/**
		 * The conditions this condition is a disjunction of.
		 */
		protected final ICompiledConditionInstance[] instanceChildren;

		public OrCompiledConditionInstance(ICompiledConditionInstance[] children) {
			instanceChildren = children;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			for (ICompiledConditionInstance child : instanceChildren) {
				if (child.evaluate(r)) {
					// Short-circuits on the first matching child, so later children are not
					// evaluated for this record.
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean willNeverMatch() {
			for (ICompiledConditionInstance child : instanceChildren) {
				if (!child.willNeverMatch()) {
					return false;
				}
			}
			// Reached only when every child can never match. With no children, evaluate returns
			// false and this returns true, so an empty disjunction never matches.
			return true;
		}

	}

}
