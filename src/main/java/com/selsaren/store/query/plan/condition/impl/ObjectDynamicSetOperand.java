/*
 * Supplies a set of values read from the query parameters at the stored index on each call.
 * canMatch reads the parameter again and is false only when that set is empty.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IDynamicCondition;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Set;

public class ObjectDynamicSetOperand extends ADynamicOperand {

	public ObjectDynamicSetOperand(IDynamicCondition ecd) {
		super(ecd.getParameterIndex());
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		return QfsCollections.castToSet(parameters[parameterIndex]);
	}
	
	@Override
	public boolean canMatch(Object[] parameters) {
		return !getValue(parameters).isEmpty();
	}

}
