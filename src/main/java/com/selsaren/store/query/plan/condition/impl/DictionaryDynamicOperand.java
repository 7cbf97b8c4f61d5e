package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IDynamicCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

public class DictionaryDynamicOperand extends ADynamicOperand implements IDictionaryOperand {

	protected final IDictionary<Object> dictionary;

	public DictionaryDynamicOperand(IDynamicCondition condition, IDictionary<Object> dictionary) {
		super(condition.getParameterIndex());
		this.dictionary = dictionary;
	}

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}
	
	@Override
	public TIntSet getPositions(Object[] parameters) {
		// The parameter is looked up on each call, since its value differs between executions of
		// the same plan.
		final int position = getPosition(parameters);
		if (position != -1) {
			return new QIntSingletonSet(position);
		} else {
			return QIntEmptySet.INSTANCE;
		}
	}
	
	protected int getPosition(Object[] parameters) {
		// The parameter array must hold a value at parameterIndex, otherwise this throws an index
		// error.
		return dictionary.getPosition(parameters[parameterIndex]);
	}
	
	@Override
	public Set<Object> getValue(Object[] parameters) {
		// A singleton is ok, we only need to be iterable.
		return Collections.singleton(parameters[parameterIndex]);
	}
	

	/**
	 * Unlike the constant set case, a value missing from the dictionary already proves that no
	 * record can match.
	 */
	@Override
	public boolean canMatch(Object[] parameters) {
		// Equals comparison can only math non null position.
		// If a position cannot be found in the dictionary,
		// no position could have this value.
		return getPosition(parameters) != -1;
	}

}
