package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IConstantCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

/**
 * Dictionary version of ConstantOperand. In this implementation we keep the original object, but
 * if it is in a dictionary we keep track of its position.
 * 
 * 
 */
public class DictionaryConstantOperand implements IConstantOperand, IDictionaryOperand {

	/** Referenced object (always set) */
	protected final Object operand;
	/** Dictionary (always set) */
	protected final IDictionary<Object> dictionary;

	public DictionaryConstantOperand(IConstantCondition condition, IDictionary<Object> dictionary) {
		this.operand = condition.getOperand();
		this.dictionary = dictionary;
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
		return getPosition() != -1;
	}

	@Override
	public TIntSet getPositions(Object[] parameters) {
		// The position is looked up on every call rather than cached, so values added to the
		// dictionary after construction are still found.
		final int position = getPosition();
		// Minus one means the operand is not in the dictionary; the empty set then lets callers
		// skip the scan entirely.
		if (position != -1) {
			return new QIntSingletonSet(position);
		} else {
			return QIntEmptySet.INSTANCE;
		}
	}

	/**
	 * @return the position associated to this condition directly from the dictionary.
	 */
	protected int getPosition() {
		// Only this lookup ties the operand to the dictionary, so subclasses may override it to
		// supply a precomputed position.
		return dictionary.getPosition(operand);
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		// A singleton is ok, we only need to be iterable.
		return Collections.singleton(operand);
	}
}
