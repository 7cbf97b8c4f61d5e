package com.selsaren.condition.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.ImplementationCode;

import java.util.Collection;
import java.util.HashSet;

/**
 *
 * Implementation of standard {@link ICondition}s and related methods.
 *
 *
 */
public class BaseConditions {

	/** Empty array of required information for conditions which do not require anything. */
	public static final String[] NO_RI = new String[0];

	/** Empty array of sub-conditions for conditions which do not have any sub-conditions. */
	public static final ICondition[] NO_SC = new ICondition[0];

	/** No operand for conditions which do not have one. */
	public static final Object NO_OP = null;

	/** The true condition. */
	public static final IConstantCondition TRUE = new ConstantCondition(NO_RI, NO_SC, NO_OP,
			ImplementationCode.TRUE);

	/** The false condition. */
	public static final IConstantCondition FALSE = new ConstantCondition(NO_RI, NO_SC, NO_OP,
			ImplementationCode.FALSE);

	/**
	 * Returns whether or not the given {@link ICondition} is a {@link IBaseCondition} with the given
	 * {@link ImplementationCode}.
	 * 
	 * @param condition
	 *          the {@link ICondition} to check
	 * @param implementationCode
	 *          the {@link ImplementationCode} to search
	 * @return true the given {@link ICondition} is a {@link IBaseCondition} with the given
	 *         {@link ImplementationCode}
	 */
	public static boolean isBaseCondition(ICondition condition, ImplementationCode implementationCode) {
		// Works on any ICondition; non-base conditions, such as custom ones, give false.
		return condition instanceof IBaseCondition
				&& ((IBaseCondition) condition).getImplementationCode() == implementationCode;
	}

	/**
	 * Returns whether or not the given {@link ICondition} is a {@link ConstantCondition} with the given
	 * {@link ImplementationCode}.
	 * 
	 * @param condition
	 *          the {@link ICondition} to check
	 * @param implementationCode
	 *          the {@link ImplementationCode} to search
	 * @return true the given {@link ICondition} is a {@link ConstantCondition} with the given
	 *         {@link ImplementationCode}
	 */
	public static boolean isConstantCondition(ICondition condition, ImplementationCode implementationCode) {
		// Checks the concrete ConstantCondition class, so DynamicCondition instances with the same
		// code give false.
		return condition instanceof ConstantCondition
				&& ((ConstantCondition) condition).getImplementationCode() == implementationCode;
	}

	// And conditions ----------

	/**
	 * @param children
	 *          the sub-conditions.
	 * @return the condition resulting from the conjunction of all given conditions.
	 */
	public static IConstantCondition And(ICondition... children) {
		// The required fields of the conjunction are the union of those of all children.
		return new ConstantCondition(BaseCondition.mergeFields(children), children, NO_OP, ImplementationCode.AND);
	}

	/**
	 * @param children
	 *          sub-conditions collection.
	 * @return the condition resulting from the conjunction of all given conditions.
	 */
	public static IConstantCondition And(Collection<? extends ICondition> children) {
		return And(children.toArray(new ICondition[children.size()]));
	}

	// Or conditions -----------

	/**
	 * @param children
	 *          the sub-conditions.
	 * @return the condition resulting from the disjunction of all given conditions.
	 */
	public static IConstantCondition Or(ICondition... children) {
		return new ConstantCondition(BaseCondition.mergeFields(children), children, NO_OP, ImplementationCode.OR);
	}

	/**
	 * @param children
	 *          sub-conditions collection.
	 * @return the condition resulting from the disjunction of all given conditions.
	 */
	public static IConstantCondition Or(Collection<? extends ICondition> children) {
		return Or(children.toArray(new ICondition[children.size()]));
	}

	// Atom conditions ----------

	/**
	 * @param child
	 * @return the negation of the given condition.
	 */
	public static IConstantCondition Not(ICondition child) {
		// NOT needs exactly the fields of its single child.
		return new ConstantCondition(child.getFields(), new ICondition[] { child }, NO_OP, ImplementationCode.NOT);
	}

	/**
	 * @return the true condition.
	 */
	public static IConstantCondition True() {
		// Returns the shared instance, so the same object is handed out on every call.
		return TRUE;
	}

	/**
	 * @return the false condition.
	 */
	public static IConstantCondition False() {
		return FALSE;
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param operand
	 *          the constant operand.
	 * @return a condition evaluated to true when the given field's cell is equal to the given operand.
	 */
	public static IConstantCondition Equal(String field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.EQ);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#EQ} implementation.
	 */
	public static IDynamicCondition Equal(String field) {
		return createDynamicCondition(field, ImplementationCode.EQ);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param firstElement
	 *          the first element of the set in which the cell's value should be.
	 * @param otherElements
	 *          the other elements.
	 * @return a condition evaluated to true when the given field's cell is an element of the set along with the
	 *         first element.
	 */
	public static IConstantCondition In(String field, Object firstElement, Object... otherElements) {
		// A HashSet drops duplicate elements, so In(x, 1, 1) holds a single 1.
		Collection<Object> hSet = new HashSet<Object>();
		hSet.add(firstElement);
		for (Object o : otherElements) {
			hSet.add(o);
		}
		return In(field, hSet);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param set
	 *          constant set of {@link Object}.
	 * @return a condition evaluated to true when the given field's cell is an element of the given set.
	 */
	public static IConstantCondition In(String field, Object[] set) {
		// The array is passed on as the operand as is; it is not turned into a set here.
		return createConstantCondition(field, set, ImplementationCode.IN);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param set
	 *          constant set of {@link Object}.
	 * @return a condition evaluated to true when the given field's cell is an element of the given set.
	 */
	public static IConstantCondition In(String field, Collection<? extends Object> set) {
		return createConstantCondition(field, set, ImplementationCode.IN);
	}

	/***
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#IN} implementation.
	 */
	public static IDynamicCondition In(String field) {
		return createDynamicCondition(field, ImplementationCode.IN);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param pattern
	 * @return A condition evaluated to true when the given field's cell matches the given pattern.
	 */
	public static IConstantCondition Like(String field, String pattern) {
		return createConstantCondition(field, pattern, ImplementationCode.LIKE);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#LIKE} implementation.
	 */
	public static IDynamicCondition Like(String field) {
		return createDynamicCondition(field, ImplementationCode.LIKE);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param operand
	 * @return a condition evaluated to true when the given field's cell is strictly greater to the given
	 *         operand.
	 */
	public static IConstantCondition Greater(String field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.G);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#G} implementation.
	 */
	public static IDynamicCondition Greater(String field) {
		return createDynamicCondition(field, ImplementationCode.G);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param operand
	 * @return a condition evaluated to true when the given field's cell is greater or equal to the
	 *         given operand.
	 */
	public static IConstantCondition GreaterOrEqual(String field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.GE);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#GE} implementation.
	 */
	public static IDynamicCondition GreaterOrEqual(String field) {
		return createDynamicCondition(field, ImplementationCode.GE);
	}

	/**
	 * 
	 * @param field
	 *          the field for which the datum is required.
	 * @param operand
	 * @return a condition evaluated to true when the given field's cell is strictly lesser to the given
	 *         operand.
	 */
	public static IConstantCondition Lesser(String field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.L);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#L} implementation.
	 */
	public static IDynamicCondition Lesser(String field) {
		return createDynamicCondition(field, ImplementationCode.L);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @param operand
	 * @return a condition evaluated to true when the given field's cell is lesser or equal to the
	 *         given operand.
	 */
	public static IConstantCondition LesserOrEqual(String field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.LE);
	}

	/**
	 * @param field
	 *          the field for which the datum is required.
	 * @return a dynamic condition evaluated according to the {@link ImplementationCode#LE} implementation.
	 */
	public static IDynamicCondition LesserOrEqual(String field) {
		return createDynamicCondition(field, ImplementationCode.LE);
	}

	// Helpers ------------------

	protected static IConstantCondition createConstantCondition(String field, Object operand,
			ImplementationCode implementationCode) {
		// Atom conditions always have exactly one field and no sub-conditions.
		return new ConstantCondition(new String[] { field }, NO_SC, operand, implementationCode);
	}

	protected static IDynamicCondition createDynamicCondition(String field, ImplementationCode implementationCode) {
		// The parameter name and index are both left unset; use parametrized to give them.
		return new DynamicCondition(new String[] { field }, implementationCode);
	}

}
