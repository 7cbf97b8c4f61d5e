package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A false compiled condition. It will always return false when evaluated.
 *
 */
public class FalseCompiledCondition implements ICompiledCondition {

    /**
     * Constructor.
     */
    public FalseCompiledCondition() {
    }

    /**
     * The parameters and partition are ignored, since the result never depends on them.
     */
    @Override
    public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
        return FalseCompiledConditionInstance.instance;
    }

    /**
     * Singleton instance. There is never any internal state, there is no need for multiple instances.
     *
     */
    public static class FalseCompiledConditionInstance implements ICompiledConditionInstance {

        /**
         * The static instance.
         */
        static public final ICompiledConditionInstance instance = new FalseCompiledConditionInstance();

        @Override
        public boolean evaluate(IRecordReader r) {
            return false;
        }

		/**
		 * Reporting never-match lets callers skip a scan rather than evaluate each record.
		 */
		@Override
		public boolean willNeverMatch() {
			return true;
		}

    }

}
