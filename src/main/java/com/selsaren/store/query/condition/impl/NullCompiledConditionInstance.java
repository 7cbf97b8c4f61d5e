/*
 * Matches records whose given field is null; a null operand with EQ, GE or LE is compiled to this.
 */
package com.selsaren.store.query.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * Implementation of the {@link ICompiledConditionInstance} for a NULL instruction.
 * 
 *
 */
public class NullCompiledConditionInstance implements ICompiledConditionInstance {
	protected final int fieldIndex;

	public NullCompiledConditionInstance(final int fieldIndex) {
		super();
		this.fieldIndex = fieldIndex;
	}

	@Override
	public boolean evaluate(final IRecordReader r) {
		// Relies entirely on the record reader's null check for the field.
		return r.isNull(fieldIndex);
	}

	@Override
	public boolean willNeverMatch() {
		return false;
	}
}
