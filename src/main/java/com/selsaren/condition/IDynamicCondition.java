package com.selsaren.condition;

/**
 * An {@link IBaseCondition} with a parameter which can be resolved at runtime.
 * 
 *
 */
public interface IDynamicCondition extends IBaseCondition {

	/** Default value {@link #getParameterIndex()} returns when an index was not given. */
	public static final int PARAMETER_INDEX_NOT_GIVEN = -1;
	/** Default value {@link #getParameterName()} returns when a name was not given. */
	public static final String PARAMETER_NAME_NOT_GIVEN = null;

	/**
	 * Returns the name of the parameter (optional).
	 * <p>
	 * Can be {@link #PARAMETER_NAME_NOT_GIVEN} if a {@link #getParameterIndex() index} is specified or no arguments map will be
	 * provided at runtime (unnamed or unindexed argument list).
	 * 
	 * @return the name of the parameter at the given index.
	 * @see {@link #getParameterIndex()}
	 */
	String getParameterName();

	/**
	 * Returns the index of the parameter (optional).
	 * <p>
	 * Can be {@link #PARAMETER_INDEX_NOT_GIVEN} if a {@link #getParameterName() name} is specified or no arguments list will be
	 * provided at runtime (unnamed or unindexed argument map).
	 * 
	 * @return the index of the parameter with the given name.
	 * @see {@link #getParameterName()}
	 */
	int getParameterIndex();

	/**
	 * @param parameterName
	 *          the name of the parameter of the condition.
	 * @return an {@link IDynamicCondition} equivalent to this condition but with the given parameter name.
	 */
	IDynamicCondition parametrized(String parameterName);

	/**
	 * @param parameterIndex
	 *          the index of the given parameter of the condition.
	 * @return an {@link IDynamicCondition} equivalent to this condition but with the given parameter index.
	 */
	IDynamicCondition parametrized(int parameterIndex);

	/**
	 * Binds the parameter of this condition to the given constant operand.
	 * 
	 * @param operand
	 *          the constant operand.
	 * @return an {@link IConstantCondition} equivalent to this condition but with a constant operand.
	 */
	IConstantCondition withOperand(Object operand);

}
