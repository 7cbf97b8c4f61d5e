/*
 * Tests set membership on a dictionary-encoded column by comparing integer positions instead of
 * objects. The operand turns the bound values into positions when an instance is created. Each
 * record's stored int is then looked up in that collection.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.TIntCollection;

public class InDictionaryCompiledCondition implements ICompiledCondition {

	/** Column on which the operand is applied */
	protected final int fieldIndex;
	/** Extractor for the value */
	public IDictionaryOperand valuesExtractor;

	public InDictionaryCompiledCondition(int fieldIndex, IDictionaryOperand valuesExtractor) {
		this.fieldIndex = fieldIndex;
		this.valuesExtractor = valuesExtractor;
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		final TIntCollection values = valuesExtractor.getPositions(parameters);
		// If no value has a position, for example because every value is absent from the
		// dictionary, the shared false instance is returned. No per-record check happens, and
		// willNeverMatch reports true.
		return values.isEmpty() ? FalseCompiledCondition.FalseCompiledConditionInstance.instance : new InDictionaryCompiledConditionInstance(values, fieldIndex);
	}

	/**
	 * A compiled instance of the {@link InDictionaryCompiledCondition}.
	 * 
	 * 
	 */
	protected static class InDictionaryCompiledConditionInstance implements ICompiledConditionInstance {

		protected final TIntCollection matches;

		protected final int fieldIndex;

		public InDictionaryCompiledConditionInstance(TIntCollection matches, int fieldIndex) {
			super();
			this.matches = matches;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			// readInt gives the record's stored dictionary position, not the decoded value.
			return matches.contains(r.readInt(fieldIndex));
		}

		@Override
		public boolean willNeverMatch() {
			return matches.isEmpty();
		}
	}
}
