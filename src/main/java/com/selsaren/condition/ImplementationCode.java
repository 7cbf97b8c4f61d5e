package com.selsaren.condition;

import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.HashSet;
import java.util.Set;

/**
 * Enum for defining the implementation of a {@link IBaseCondition}.
 * 
 */
public enum ImplementationCode {

	/** Conjunction of {@link ICondition}s. */
	AND,
	/** Disjunction of {@link ICondition}s. */
	OR,
	/** Negation of a single {@link ICondition}. */
	NOT,
	/** Constant true condition. */
	TRUE {
		// TRUE is neutral for AND, so the other condition is the result whatever its code.
		@Override
		public IConstantCondition mergeForAnd(IConstantCondition trueCondition, IConstantCondition otherCondition) {
			return otherCondition;
		}

		// TRUE absorbs everything under OR, so the true condition itself is returned.
		@Override
		public IConstantCondition mergeForOr(IConstantCondition trueCondition, IConstantCondition otherCondition) {
			return trueCondition;
		}

		// Any code can be merged with TRUE, so callers never get an IllegalArgumentException from
		// this constant.
		@Override
		public boolean canMergeForOr(ImplementationCode code) {
			return true;
		}

		@Override
		public boolean canMergeForAnd(ImplementationCode code) {
			return true;
		}
	},
	/** Constant false condition. */
	FALSE {
		// FALSE absorbs everything under AND, so the false condition is returned unchanged.
		@Override
		public IConstantCondition mergeForAnd(IConstantCondition falseCondition, IConstantCondition otherCondition) {
			return falseCondition;
		}

		// FALSE is neutral for OR, so the other condition is the result.
		@Override
		public IConstantCondition mergeForOr(IConstantCondition falseCondition, IConstantCondition otherCondition) {
			return otherCondition;
		}

		@Override
		public boolean canMergeForOr(ImplementationCode code) {
			return true;
		}

		@Override
		public boolean canMergeForAnd(ImplementationCode code) {
			return true;
		}
	},
	/** Strictly greater to. */
	G,
	/** Strictly lesser to. */
	L,
	/** Greater or equal to. */
	GE,
	/** Lesser or equal to. */
	LE,
	/** matches the pattern. */
	LIKE,
	/** Equal to. */
	EQ {
		// Only EQ, IN, TRUE and FALSE partners are handled; this must stay in step with
		// canMergeForAnd below.
		@Override
		public IConstantCondition mergeForAnd(IConstantCondition equalCondition, IConstantCondition otherCondition) {
			assert equalCondition.getImplementationCode() == EQ;
			switch (otherCondition.getImplementationCode()) {
			case EQ:
				return mergeAndConditionsEqEq(equalCondition, otherCondition);
			case IN:
				// Arguments are swapped because the helper expects the IN condition first.
				return mergeAndConditionsInEq(otherCondition, equalCondition);
			case TRUE:
				return equalCondition;
			case FALSE:
				return otherCondition;
			default:
				// Reached only when canMergeForAnd was not checked first.
				throw new IllegalArgumentException();
			}
		}

		@Override
		public IConstantCondition mergeForOr(IConstantCondition equalCondition, IConstantCondition otherCondition) {
			assert equalCondition.getImplementationCode() == EQ;
			switch (otherCondition.getImplementationCode()) {
			case EQ:
				return mergeOrConditionsEqEq(equalCondition, otherCondition);
			case IN:
				// Arguments are swapped because the helper expects the IN condition first.
				return mergeOrConditionsInEq(otherCondition, equalCondition);
			case TRUE:
				return otherCondition;
			case FALSE:
				return equalCondition;
			default:
				throw new IllegalArgumentException();
			}
		}

		// The accepted codes must match the cases handled in mergeForOr, or a merge allowed here
		// would throw.
		@Override
		public boolean canMergeForOr(ImplementationCode code) {
			switch (code) {
			case EQ:
			case IN:
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
			}
		}

		@Override
		public boolean canMergeForAnd(ImplementationCode code) {
			switch (code) {
			case EQ:
			case IN:
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
			}
		}
	},
	/** Element of a set. */
	IN {

		// The helpers assume both conditions are on the same single field; only the first field of
		// the first condition is kept.
		@Override
		public IConstantCondition mergeForAnd(IConstantCondition inCondition, IConstantCondition otherCondition) {
			assert inCondition.getImplementationCode() == IN;
			switch (otherCondition.getImplementationCode()) {
			case EQ:
				return mergeAndConditionsInEq(inCondition, otherCondition);
			case IN:
				return mergeAndConditionsInIn(inCondition, otherCondition);
			case TRUE:
				return inCondition;
			case FALSE:
				return otherCondition;
			default:
				throw new IllegalArgumentException();
			}
		}

		// With a TRUE partner the result is TRUE, since any value satisfies the disjunction.
		@Override
		public IConstantCondition mergeForOr(IConstantCondition inCondition, IConstantCondition otherCondition) {
			assert inCondition.getImplementationCode() == IN;
			switch (otherCondition.getImplementationCode()) {
			case EQ:
				return mergeOrConditionsInEq(inCondition, otherCondition);
			case IN:
				return mergeOrConditionsInIn(inCondition, otherCondition);
			case TRUE:
				return otherCondition;
			case FALSE:
				return inCondition;
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public boolean canMergeForOr(ImplementationCode code) {
			switch (code) {
			case EQ:
			case IN:
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
			}
		}

		@Override
		public boolean canMergeForAnd(ImplementationCode code) {
			switch (code) {
			case EQ:
			case IN:
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * Returns the result of merging the given condition of this code with the
	 * other one with the and operator.
	 * <p>
	 * Should be checked by calling {@link #canMergeForAnd(ImplementationCode)}
	 * before calling this method.
	 * <p>
	 * Default implementation handles the case where the other condition is
	 * a constant one.
	 * <p>
	 * Redefine this method for each condition which can be merged with the AND
	 * operator to another one.
	 * <p>
	 * 
	 * @param condition
	 *          a condition with this implementation code.
	 * @param otherCondition
	 *          another condition of any implementation code.
	 * @return the result of the conjunction of the two conditions.
	 * @throws IllegalArgumentException
	 *           if the two conditions cannot be merged.
	 */
	public IConstantCondition mergeForAnd(IConstantCondition condition, IConstantCondition otherCondition) {
		// Default for codes with no specific merge: only the constant conditions can be absorbed.
		switch (otherCondition.getImplementationCode()) {
		case TRUE:
			return condition;
		case FALSE:
			return otherCondition;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the result of merging the given condition of this code with the
	 * other one with the or operator.
	 * <p>
	 * Should be checked by calling {@link #canMergeForOr(ImplementationCode)} before.
	 * <p>
	 * Default implementation handles the case where the other condition is
	 * a constant one.
	 * <p>
	 * Redefine this method for each condition which can be merged with the OR
	 * operator to another one.
	 * <p>
	 * 
	 * @param condition
	 *          a condition with this implementation code.
	 * @param otherCondition
	 *          another condition of any implementation code.
	 * @return the result of the disjunction of the two conditions.
	 * @throws IllegalArgumentException
	 *           if the two conditions cannot be merged.
	 */
	public IConstantCondition mergeForOr(IConstantCondition condition, IConstantCondition otherCondition) {
		// TRUE absorbs and FALSE is neutral under OR, the reverse of the AND case.
		switch (otherCondition.getImplementationCode()) {
		case TRUE:
			return otherCondition;
		case FALSE:
			return condition;
		default:
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Returns whether a condition of this code can be merged with one of the
	 * given code with the and operator.
	 * <p>
	 * Returns false in the default implementation beside the case
	 * when the other condition is constant.
	 * <p>
	 * Redefine this method for each condition which can be merged with the AND
	 * operator to another one.
	 * <p>
	 * 
	 * @param otherCode
	 *          the implementation code of the other condition being in conjunction
	 *          with this code.
	 * @return <code>true</code> if this can be merged with the <code>otherCode</code> by the
	 *         and operator to produce another condition.
	 * @see #mergeForAnd(IConstantCondition, IConstantCondition)
	 */
	public boolean canMergeForAnd(ImplementationCode otherCode) {
		// Only the constant codes are mergeable by default; matches the cases mergeForAnd accepts.
		switch (otherCode) {
		case TRUE:
		case FALSE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns whether a condition of this code can be merged with one of the
	 * given code with the or operator.
	 * <p>
	 * Returns false in the default implementation beside the case
	 * when the other condition is constant.
	 * <p>
	 * 
	 * @param code
	 *          the implementation code of the other condition being in disjunction
	 *          with this code.
	 * @return <code>true</code> if this can be merged with the <code>code</code> by the
	 *         or operator to produce another condition.
	 * @see #mergeForOr(IConstantCondition, IConstantCondition)
	 */
	public boolean canMergeForOr(ImplementationCode code) {
		switch (code) {
		case TRUE:
		case FALSE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the result of the AND combination of two EQ conditions.
	 * <p>
	 * Simplifies to the first condition or {@link BaseConditions#False()}.
	 * 
	 * @param eqCondition1
	 * @param eqCondition2
	 * @return the result of the AND combination of the two EQ conditions or {@link BaseConditions#False()}.
	 */
	protected static IConstantCondition mergeAndConditionsEqEq(IConstantCondition eqCondition1, IConstantCondition eqCondition2) {
		final Object op1 = eqCondition1.getOperand();
		final Object op2 = eqCondition2.getOperand();
		// Operands are compared null-safely: two null operands count as equal, and a null first
		// operand never matches a non-null one. For example x = 3 AND x = 3 gives x = 3, while x =
		// 3 AND x = 4 gives FALSE.
		return op1 == op2 || (op1 != null && op1.equals(op2)) ? eqCondition1
				: BaseConditions.False();
	}

	/**
	 * Returns the result of the merge of the given two EQ conditions with the
	 * usual OR operator.
	 * 
	 * @param eqCondition1
	 * @param eqCondition2
	 * @return The simplification of the merge of the two EQ conditions or an IN
	 *         on the same RI.
	 */
	protected static IConstantCondition mergeOrConditionsEqEq(IConstantCondition eqCondition1, IConstantCondition eqCondition2) {
		final Object op1 = eqCondition1.getOperand();
		final Object op2 = eqCondition2.getOperand();
		// Distinct operands become an IN on the first condition's field, for example x = 3 OR x =
		// 4 gives x IN(3, 4).
		return op1 == op2 || (op1 != null && op1.equals(op2)) ? eqCondition1
				: BaseConditions.In(eqCondition1.getFields()[0], op1, op2);
	}

	/**
	 * Returns the result of the usual conjunction between a IN and EQ conditions.
	 * 
	 * @param inCondition
	 * @param eqCondition
	 * @return The merging of the IN and EQ conditions with the and operator.
	 */
	protected static IConstantCondition mergeAndConditionsInEq(IConstantCondition inCondition, IConstantCondition eqCondition) {
		// The IN operand is expected to be convertible to a set by castToSet; the result is the EQ
		// condition when its value is in the set, otherwise FALSE.
		Set<Object> setOperand = QfsCollections.castToSet(inCondition.getOperand());
		Object constOperand = eqCondition.getOperand();
		return setOperand.contains(constOperand) ? eqCondition : BaseConditions.False();
	}

	/**
	 * Returns the result of the usual disjunction between a IN and EQ conditions.
	 * 
	 * @param inCondition
	 * @param eqCondition
	 * @return The merging of the IN and EQ conditions with the OR operator.
	 */
	protected static IConstantCondition mergeOrConditionsInEq(IConstantCondition inCondition, IConstantCondition eqCondition) {
		Object constOperand = eqCondition.getOperand();
		Set<Object> setOperand = QfsCollections.castToSet(inCondition.getOperand());
		// The set is sized for every IN value plus the EQ value. Adding the EQ value is a no-op
		// when it is already present.
		Set<Object> allowedValues = new HashSet<Object>(setOperand.size() + 1);
		allowedValues.addAll(setOperand);
		allowedValues.add(constOperand);
		return BaseConditions.In(inCondition.getFields()[0], allowedValues);
	}

	/**
	 * Returns the result of the usual conjunction between a two IN conditions.
	 * 
	 * @param inCondition1
	 * @param inCondition2
	 * @return The merging of the two IN conditions with the AND operator.
	 */
	protected static IConstantCondition mergeAndConditionsInIn(IConstantCondition inCondition1, IConstantCondition inCondition2) {
		Set<Object> setOperand1 = QfsCollections.castToSet(inCondition1.getOperand());
		Set<Object> setOperand2 = QfsCollections.castToSet(inCondition2.getOperand());
		// The intersection is built on a copy so that neither operand set is modified. For example
		// {1, 2, 3} and {2, 3, 4} keep {2, 3}.
		Set<Object> allowedValues = new HashSet<Object>(setOperand1);
		allowedValues.retainAll(setOperand2);
		final int numAllowedValues = allowedValues.size();
		// An empty intersection can never match, so it collapses to FALSE; a single value
		// collapses to EQ.
		if (numAllowedValues == 0) {
			return BaseConditions.False();
		} else if (numAllowedValues == 1) {
			return BaseConditions.Equal(inCondition1.getFields()[0], allowedValues.iterator().next());
		} else {
			return BaseConditions.In(inCondition1.getFields()[0], allowedValues);
		}
	}

	/**
	 * Returns the result of the usual disjunction between a two IN conditions.
	 * 
	 * @param inCondition1
	 * @param inCondition2
	 * @return The merging of the two IN conditions with the OR operator.
	 */
	protected static IConstantCondition mergeOrConditionsInIn(IConstantCondition inCondition1, IConstantCondition inCondition2) {
		Set<Object> setOperand1 = QfsCollections.castToSet(inCondition1.getOperand());
		Set<Object> setOperand2 = QfsCollections.castToSet(inCondition2.getOperand());
		// The union is built in a new set so that neither operand set is modified; capacity covers
		// the case of no overlap. For example {1, 2} and {2, 3} give IN(1, 2, 3).
		Set<Object> allowedValues = new HashSet<Object>(setOperand1.size() + setOperand2.size());
		allowedValues.addAll(setOperand1);
		allowedValues.addAll(setOperand2);
		return BaseConditions.In(inCondition1.getFields()[0], allowedValues);
	}

}
