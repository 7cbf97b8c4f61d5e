/*
 * Supplies one value, read from the query parameters at the stored index, wrapped as a one-element
 * set. canMatch always returns true, since there is no dictionary to rule the value out.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IDynamicCondition;

import java.util.Collections;
import java.util.Set;

public class ObjectDynamicOperand extends ADynamicOperand {

	public ObjectDynamicOperand(IDynamicCondition description) {
		super(description.getParameterIndex());
	}

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		// A singleton is ok, we only need to be iterable.
		return Collections.singleton(parameters[parameterIndex]);
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		return true;
	}
}
