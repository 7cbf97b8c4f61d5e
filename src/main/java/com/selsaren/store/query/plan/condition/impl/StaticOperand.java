package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

public class StaticOperand implements IConstantOperand, IDictionaryOperand {

	protected final Object value;
	protected final int position;

	/**
	 * The position must be precomputed and present in the dictionary, so minus one is not allowed.
	 */
	public StaticOperand(Object value, int position) {
		this.value = value;
		assert position != -1;
		this.position = position;
	}
	

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		// Equals comparison can only math non null position.
		// If a position cannot be found in the dictionary,
		// no position could have this value.
		return position != -1;
	}
	

	@Override
	public Set<Object> getValue(Object[] parameters) {
		// Singleton is ok, we only need to be iterable.
		return Collections.singleton(value);
	}

	@Override
	public TIntSet getPositions(Object[] parameters) {
		// A new set is built per call, so callers cannot change the stored position.
		return new QIntSingletonSet(position);
	}
}
