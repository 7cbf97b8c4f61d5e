/*
 * Carries a set of values together with their already-known dictionary positions and returns both
 * unchanged for any parameters. canMatch looks at positions, not values, so values absent from the
 * dictionary do not count.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.set.TIntSet;

import java.util.Set;

public class StaticSetOperand implements IConstantOperand, IDictionaryOperand {

	protected final Set<Object> value;
	protected final TIntSet positions;

	public StaticSetOperand(Set<Object> value, TIntSet positions) {
		this.value = value;
		// -1 marks a value missing from the dictionary, so it must not appear among the positions.
		assert !positions.contains(-1);
		this.positions = positions;
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}
	

	@Override
	public Set<Object> getValue(Object[] parameters) {
		return value;
	}
	

	@Override
	public boolean canMatch(Object[] parameters) {
		return !positions.isEmpty();
	}

	@Override
	public TIntSet getPositions(Object[] parameters) {
		return positions;
	}
}
