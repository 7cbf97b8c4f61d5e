package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A true compiled condition. It will always return true when evaluated.
 *
 */
public class TrueCompiledCondition implements ICompiledCondition {

    /**
     * Constructor.
     */
    public TrueCompiledCondition() {
    }

    /**
     * The parameters and partition are ignored, since the result never depends on them.
     */
    @Override
    public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    	return TrueCompiledConditionInstance.instance;
    }

    /**
     * The compiled instance. Since TrueCompiledCondition has no internal state, there is no reason
     * to compile it multiple times.
     *
     */
    public static class TrueCompiledConditionInstance implements ICompiledConditionInstance {
        
        /**
         * The static instance.
         */
        public static final ICompiledConditionInstance instance = new TrueCompiledConditionInstance();

        @Override
        public boolean evaluate(IRecordReader r) {
            return true;
        }

		@Override
		public boolean willNeverMatch() {
			// Always matching means this can never be ruled out.
			return false;
		}

    }

}
