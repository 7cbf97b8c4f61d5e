/*
 * Casts raw condition operands to the primitive or String type that an operator expects. A failed
 * cast becomes an IllegalConditionOperandException carrying the raw value, the expected class and
 * the original ClassCastException. Each cast is exact, so an Integer given to castLong or
 * castDouble fails instead of widening.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.plan.condition.IllegalConditionOperandException;

/**
 * 
 * Utility class to cast operands.
 * <p>
 * A null operand is not reported as an invalid operand type:
 * it passes the cast, and unboxing it to a primitive throws
 * a {@link NullPointerException}.
 *
 */
public class OperandCaster {

	/**
	 * The exception is returned rather than thrown, so each caller's throw statement shows the
	 * compiler that no return value is missing.
	 */
	protected static RuntimeException onInvalidOperandType(Object operandRaw, Class<?> expectedClass, Throwable cause) {
		return new IllegalConditionOperandException(operandRaw,expectedClass,cause);
	}
	
	public static boolean castBoolean(Object operandRaw) {
		try {
			return (Boolean) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,Boolean.class,e);
		}
	}

	public static double castDouble(Object operandRaw) {
		try {
			return (Double) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,Double.class,e);
		}
	}
	
	public static int castInt(Object operandRaw) {
		try {
			return (Integer) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,Integer.class,e);
		}
	}

	public static float castFloat(Object operandRaw) {
		try {
			return (Float) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,Float.class,e);
		}
	}

	public static long castLong(Object operandRaw) {
		try {
			return (Long) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,Long.class,e);
		}
	}

	/**
	 * A null operand comes back as null here, because no unboxing follows this cast.
	 */
	public static String castString(Object operandRaw) {
		try {
			return (String) operandRaw;
		} catch (ClassCastException e) {
			throw onInvalidOperandType(operandRaw,String.class,e);
		}
	}

}
