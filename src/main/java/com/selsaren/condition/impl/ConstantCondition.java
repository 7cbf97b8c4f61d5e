package com.selsaren.condition.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.ImplementationCode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * {@link IConstantCondition} implementation: a condition whose operand is given, or that combines
 * sub-conditions (AND, OR, NOT), or that is TRUE or FALSE.
 */
public class ConstantCondition extends BaseCondition implements IConstantCondition {

	private static final long serialVersionUID = -2404553520768214290L;

	/**
	 * Sub-conditions combined by this condition.
	 *
	 * @serial
	 */
	protected final ICondition[] subConditions;

	/**
	 * The constant operand, a set (collection or array) for IN.
	 *
	 * @serial
	 */
	protected final Object operand;

	/**
	 * Constructor.
	 *
	 * @param requiredInformation the fields the condition reads
	 * @param subConditions the sub-conditions
	 * @param operand the operand
	 * @param implementationCode the {@link ImplementationCode}
	 */
	public ConstantCondition(String[] requiredInformation, ICondition[] subConditions, Object operand, ImplementationCode implementationCode) {
		super(requiredInformation, implementationCode);
		this.subConditions = subConditions;
		this.operand = operand;
	}

	@Override
	public Object getOperand() {
		return this.operand;
	}

	@Override
	public boolean hasConstantOperand() {
		return true;
	}

	@Override
	public ICondition[] getSubConditions() {
		return this.subConditions;
	}

	/**
	 * Arrays and collections print their elements, separated by commas.
	 */
	@Override
	public String operandToString() {
		if (this.operand instanceof Object[]) {
			final String s = Arrays.deepToString((Object[]) this.operand);
			// Strips the brackets, so [1, 2] prints as "1, 2" and an empty array as an empty
			// string. Nested arrays print their elements too.
			return s.substring(1, s.length() - 1);
		} else if (this.operand instanceof Collection) {
			final String s = this.operand.toString();
			// Relies on the collection printing itself in brackets, as the standard collections
			// do; an empty one gives an empty string.
			return s.substring(1, s.length() - 1);
		}
		return String.valueOf(this.operand);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Matches the Arrays.equals on sub-conditions in equals; their order counts.
		result = prime * result + Arrays.hashCode(this.subConditions);
		// Wrapping the operand makes an array operand hash by content, matching Objects.deepEquals
		// in equals.
		result = prime * result + Arrays.deepHashCode(new Object[] { this.operand });
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final ConstantCondition other = (ConstantCondition) obj;
		return this.implementationCode == other.implementationCode
				&& Arrays.equals(this.requiredInformation, other.requiredInformation)
				&& Arrays.equals(this.subConditions, other.subConditions)
				&& Objects.deepEquals(this.operand, other.operand);
	}

}
