/*
 * Tests whether a record's column value is in a set of objects given by an operand. createInstance
 * binds the operand to the query parameters once. The resulting instance then checks each record
 * by plain set membership on the object it reads, with no dictionary involved.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordReader;

import java.util.Set;

public class InCompiledCondition implements ICompiledCondition {

	/** Extractor for the operand value */
	protected final IOperand valueExtractor;
	/** Column on which the condition is operated */
	protected final int fieldIndex;

	public InCompiledCondition(int fieldIndex, IOperand valueExtractor) {
		this.valueExtractor = valueExtractor;
		this.fieldIndex = fieldIndex;
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		// The operand value is fetched here, once per instance, and not on each evaluate call.
		return new InCompiledConditionInstance(valueExtractor.getValue(parameters), fieldIndex);
	}

	/**
	 * A compiled instance of the {@link InCompiledCondition}.
	 * 
	 * 
	 */
	protected static class InCompiledConditionInstance implements ICompiledConditionInstance {

		protected final Set<Object> operand;

		protected final int fieldIndex;

		public InCompiledConditionInstance(Set<Object> operand, int fieldIndex) {
			super();
			this.operand = operand;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			return operand.contains(r.read(fieldIndex));
		}

		@Override
		public boolean willNeverMatch() {
			// An empty set, such as an IN list with no values, matches no record.
			return operand.isEmpty();
		}
	}
}
