package com.selsaren.condition.impl;

import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.ImplementationCode;

/**
 * Companion class to create {@link IDynamicCondition} using only a field. It's a convenient over {@link DynamicCondition} constructor to ensure
 * all possible usages in term of parameters provisioning.</br>
 * </br>Example:</br>
 * 	{@link #Equal(String, int)} creates a dynamic conditions for an EQ comparison with a parameter set at the provided index at each query
 * 	for a given field.
 */
public class DynamicConditions {

    /**
     * EQ condition on one field with neither a parameter name nor an index; binding the compared
     * value is left to the two-argument DynamicCondition constructor.
     */
    public static IDynamicCondition Equal(String field) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.EQ);
    }
    /**
     * Same EQ condition, with the parameter identified by name instead of by position.
     */
    public static IDynamicCondition Equal(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.EQ, paraName);
    }
    /**
     * Same EQ condition, with the parameter identified by its index, read at each query.
     */
    public static IDynamicCondition Equal(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.EQ, index);
    }
    /**
     * Both the name and the index are forwarded unchanged; neither is checked here.
     */
    public static IDynamicCondition Equal(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.EQ, paraName, index);
    }

    /**
     * IN condition; the four overloads mirror Equal, and only the implementation code differs.
     */
    public static IDynamicCondition In(String field) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.IN);
    }
    public static IDynamicCondition In(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.IN, index);
    }
    public static IDynamicCondition In(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.IN, paraName);
    }
    public static IDynamicCondition In(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.IN, paraName, index);
    }

    /**
     * LIKE condition; same four overloads as Equal and In, forwarded the same way.
     */
    public static IDynamicCondition Like(String field) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LIKE);
    }
    public static IDynamicCondition Like(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LIKE, index);
    }
    public static IDynamicCondition Like(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LIKE, paraName);
    }
    public static IDynamicCondition Like(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LIKE, paraName, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater than" comparison on the provided field.
     */
    public static IDynamicCondition Greater(String field) {
        // G is the strict "greater than" code; GreaterOrEqual below uses GE for the inclusive
        // form.
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.G);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater than" comparison on the provided field, using the provided parameter index.
     */
    public static IDynamicCondition Greater(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.G, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater than" comparison on the provided field, using the provided parameter name.
     */
    public static IDynamicCondition Greater(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.G, paraName);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater than" comparison on the provided field, using the provided parameter name and
     * index.
     */
    public static IDynamicCondition Greater(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.G, paraName, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater or equal" comparison on the provided field.
     */
    public static IDynamicCondition GreaterOrEqual(String field) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.GE);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater or equal" comparison on the provided field, using the provided parameter index.
     */
    public static IDynamicCondition GreaterOrEqual(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.GE, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater or equal" comparison on the provided field, using the provided parameter name.
     */
    public static IDynamicCondition GreaterOrEqual(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.GE, paraName);
    }

    /**
     * @return A {@link IDynamicCondition} for a "greater or equal" comparison on the provided field, using the provided parameter name
     * and index.
     */
    public static IDynamicCondition GreaterOrEqual(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.GE, paraName, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser than" comparison on the provided field.
     */
    public static IDynamicCondition Lesser(String field) {
        // L and LE are the strict and inclusive counterparts of G and GE.
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.L);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser than" comparison on the provided field, using the provided parameter index.
     */
    public static IDynamicCondition Lesser(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.L, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser than" comparison on the provided field, using the provided parameter name.
     */
    public static IDynamicCondition Lesser(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.L, paraName);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser than" comparison on the provided field, using the provided parameter name and
     * index.
     */
    public static IDynamicCondition Lesser(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.L, paraName, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser or equal" comparison on the provided field.
     */
    public static IDynamicCondition LesserOrEqual(String field) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LE);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser or equal" comparison on the provided field, using the provided parameter index.
     */
    public static IDynamicCondition LesserOrEqual(String field, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LE, index);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser or equal" comparison on the provided field, using the provided parameter name.
     */
    public static IDynamicCondition LesserOrEqual(String field, String paraName) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LE, paraName);
    }

    /**
     * @return A {@link IDynamicCondition} for a "lesser or equal" comparison on the provided field, using the provided parameter name
     * and index.
     */
    public static IDynamicCondition LesserOrEqual(String field, String paraName, int index) {
        return DynamicConditions.createDynamicCondition(field, ImplementationCode.LE, paraName, index);
    }

    /**
     * Creates a {@link DynamicCondition} on the single given field.
     */
    protected static IDynamicCondition createDynamicCondition(String field,
            ImplementationCode code) {
        // Every factory method ends in one of these helpers. The field is wrapped in a one-element
        // array, so conditions built here always cover exactly one field. The helpers are
        // protected so subclasses can reuse them for other codes.
        return new DynamicCondition(new String[] {field}, code);
    }

    /**
     * Creates a {@link DynamicCondition} on the single given field.
     */
    protected static IDynamicCondition createDynamicCondition(String field,
            ImplementationCode code,
            final int index) {
        // The index is passed through as given, with no range check at this level.
        return new DynamicCondition(new String[] {field}, code, index);
    }

    /**
     * Creates a {@link DynamicCondition} on the single given field.
     */
    protected static IDynamicCondition createDynamicCondition(String field,
            ImplementationCode code,
            String paraName) {
        // The parameter name is passed through as given, including null.
        return new DynamicCondition(new String[] {field}, code, paraName);
    }

    /**
     * Creates a {@link DynamicCondition} on the single given field.
     */
    protected static IDynamicCondition createDynamicCondition(String field,
            ImplementationCode code,
            String paraName,
            final int index) {
        // Both name and index are passed through; this is the only helper that sets both.
        return new DynamicCondition(new String[] {field}, code, paraName, index);
    }

}
