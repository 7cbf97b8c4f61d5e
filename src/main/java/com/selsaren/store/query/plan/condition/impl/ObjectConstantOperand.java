package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IConstantCondition;
import com.selsaren.store.query.plan.condition.IConstantOperand;

import java.util.Collections;
import java.util.Set;

public class ObjectConstantOperand implements IConstantOperand {

	/** The value of the operand */
	protected final Object operand;

	public ObjectConstantOperand(IConstantCondition description) {
		this.operand = description.getOperand();
	}

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		// Without a dictionary there is no way to prove a value absent, so matching is always
		// assumed possible.
		return true;
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		// A Singleton is ok. We only need to be iterable.
		return Collections.singleton(operand);
	}
}
