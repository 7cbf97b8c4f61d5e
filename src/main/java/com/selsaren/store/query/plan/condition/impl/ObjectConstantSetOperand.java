/*
 * Holds a constant set of values taken from a condition's operand and returns it unchanged
 * whatever the parameters are. An empty set makes canMatch report that no record can match.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IConstantCondition;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Set;

public class ObjectConstantSetOperand implements IConstantOperand {

	protected Set<Object> value;

	public ObjectConstantSetOperand(IConstantCondition ecd) {
		value = QfsCollections.castToSet(ecd.getOperand());
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		return !value.isEmpty();
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		return value;
	}

}
