package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

public class NotCompiledCondition implements ICompiledCondition {

	/**
	 * The unique child condition this condition is wrapping.
	 */
	protected final ICompiledCondition child;

	public NotCompiledCondition(ICompiledCondition child) {
		this.child = child;
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		// The child is instantiated with the same partition and parameters so both are bound
		// identically.
		return new NotCompiledConditionInstance(child.createInstance(partitionId, parameters));
	}

	/**
	 * Compiled instance of {@link NotCompiledCondition}. That is to say the compiler with bound parameters.
	 * 
	 * 
	 */
	protected static class NotCompiledConditionInstance implements ICompiledConditionInstance {

		/**
		 * The unique child condition this condition is wrapping.
		 */
		protected final ICompiledConditionInstance child;

		public NotCompiledConditionInstance(ICompiledConditionInstance child) {
			this.child = child;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			return !child.evaluate(r);
		}

		@Override
		public boolean willNeverMatch() {
			// A child that never matches makes the negation match every record, and a child
			// matching everything cannot be detected, so false is the only safe answer.
			return false;
		}

	}

}
