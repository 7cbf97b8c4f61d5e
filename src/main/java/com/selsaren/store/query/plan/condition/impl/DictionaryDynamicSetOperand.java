/*
 * Resolves a set-valued query parameter, read at the stored parameter index, into dictionary
 * positions for the column. Each call reads the parameter array again, so one operand serves every
 * run with new bindings.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IDynamicCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.set.TIntSet;

import java.util.Set;

public class DictionaryDynamicSetOperand extends ADynamicOperand implements IDictionaryOperand {

	protected final IDictionary<Object> dic;

	public DictionaryDynamicSetOperand(IDynamicCondition ecd, IDictionary<Object> dic) {
		super(ecd.getParameterIndex());
		assert dic != null;
		this.dic = dic;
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
	public TIntSet getPositions(Object[] parameters) {
		final Set<Object> operand = getValue(parameters);
		// Values with no dictionary position (-1) are dropped. For example, {a, b} with neither in
		// the dictionary gives an empty result even though canMatch is true.
		return DictionaryConstantSetOperand.getPositions(dic, operand);
	}
	
	@Override
	public boolean canMatch(Object[] parameters) {
		return !getValue(parameters).isEmpty();
	}

}
