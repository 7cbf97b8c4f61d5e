package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IConstantCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

public class DictionaryConstantSetOperand implements IConstantOperand, IDictionaryOperand {

	protected final Set<Object> values;
	protected final IDictionary<Object> dic;

	/**
	 * The operand of the condition must be castable to a set; the dictionary is required because
	 * positions are resolved from it.
	 */
	public DictionaryConstantSetOperand(IConstantCondition ecd, IDictionary<Object> dic) {
		assert dic != null;
		this.dic = dic;

		values = QfsCollections.castToSet(ecd.getOperand());
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		return values;
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		// A non-empty set can still resolve to no positions if none of its values are in the
		// dictionary; only an empty set is ruled out here.
		return !values.isEmpty();
	}

	@Override
	public TIntSet getPositions(Object[] parameters) {
		return DictionaryConstantSetOperand.getPositions(dic, values);
	}

	/**
	 * Computes the set of position from a given set of objects and a given dictionary.
	 * 
	 * @param dictionary
	 * @param operand
	 * 
	 * @return the set of positions corresponding to the operand objects in the dictionary
	 */
	public static TIntSet getPositions(IDictionary<Object> dictionary, Set<Object> operand) {
		// A fresh set is built on each call, so callers may keep or change the result without
		// affecting the operand.
		final TIntSet positions = new TIntHashSet();
		for (Object value : operand) {
			final int position = dictionary.getPosition(value);
			// Values absent from the dictionary are dropped, so {a, b, c} with only a and c stored
			// yields two positions.
			if (position != -1) {
				positions.add(position);
			}
		}
		return positions;
	}

}
