package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashSet;
import java.util.Set;

/**
 * And (i.e. intersection) operand.
 */
public class AndOperand implements IDictionaryOperand, IConstantOperand {

	/** The first operand */
	protected final IOperand left;

	/** The second operand */
	protected final IOperand right;

	/**
	 * Constructor.
	 *
	 * @param left The first operand
	 * @param right The second operand
	 */
	public AndOperand(IOperand left, IOperand right) {
		this.left = left;
		this.right = right;

		// Both operands are required; the asserts only run when Java assertions are enabled.
		assert (this.left != null);
		assert (this.right != null);
	}

	@Override
	public boolean canMatch(Object[] parameters) {
		/*
		 * Fail fast on any of the inputs; even if both can match, an empty intersection still gives no match, hence the check on
		 * getValue(parameters)
		 */
		if (this.left.canMatch(parameters) && this.right.canMatch(parameters)) {
			// Both sides may match separately and still share no value, so the intersection must
			// also be non-empty.
			return !getValue(parameters).isEmpty();
		}

		return false;
	}

	@Override
	public boolean hasAtMostOneValue() {
		// An intersection is no larger than its smaller side, so one single-valued side is enough.
		return this.left.hasAtMostOneValue() || this.right.hasAtMostOneValue();
	}

	@Override
	public TIntSet getPositions(Object[] parameters) {
		// Both operands are cast to IDictionaryOperand here, so this method needs both sides to be
		// dictionary operands or it throws ClassCastException.
		TIntSet intersection = new TIntHashSet(((IDictionaryOperand) this.left).getPositions(parameters));
		intersection.retainAll(((IDictionaryOperand) this.right).getPositions(parameters));
		return intersection;
	}

	@Override
	public Set<Object> getValue(Object[] parameters) {
		// The left set is copied before retainAll so the set returned by the left operand is not
		// modified.
		Set<Object> intersection = new HashSet<>(this.left.getValue(parameters));
		intersection.retainAll(this.right.getValue(parameters));
		return intersection;
	}
}
