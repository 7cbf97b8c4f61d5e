package com.selsaren.condition.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.ImplementationCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class which fully defines a {@link IBaseCondition}.
 *
 *
 */
public abstract class BaseCondition implements IBaseCondition, Serializable {

	private static final long serialVersionUID = 3540015747255079838L;

	/**
	 * Needed information for resolving the condition.
	 * 
	 * @serial
	 */
	protected final String[] requiredInformation;

	/**
	 * Type of condition: default implementation code.
	 * 
	 * @serial
	 */
	protected final ImplementationCode implementationCode;

	/**
	 * Default constructor.
	 * 
	 * @param requiredInformation
	 *          The restrained Fields.
	 * @param implementationCode
	 *          The condition.
	 */
	public BaseCondition(String[] requiredInformation, ImplementationCode implementationCode) {
		// The array is stored without copying, so changes to it by the caller are visible through
		// getFields and affect hashCode.
		this.requiredInformation = requiredInformation;
		this.implementationCode = implementationCode;
	}

	@Override
	public String[] getFields() {
		return this.requiredInformation;
	}

	@Override
	public ImplementationCode getImplementationCode() {
		return this.implementationCode;
	}

	/**
	 * Computes the set of field of the given conditions and returns it.
	 * 
	 * @param cds
	 *          an array of {@link ICondition}.
	 * @return the set of field required by all the given conditions.
	 */
	public static String[] mergeFields(ICondition[] cds) {
		// Duplicates across children are removed, and the order of the returned fields is that of
		// the HashSet, not the order of the children.
		Set<String> all = new HashSet<String>();
		for (ICondition cd : cds) {
			String[] ri = cd.getFields();
			for (String r : ri) {
				all.add(r);
			}
		}
		// With no children the result is an empty array.
		return all.toArray(new String[all.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.implementationCode == null) ? 0 : this.implementationCode.hashCode());
		// Arrays.hashCode hashes by content, so conditions on equal field arrays hash alike;
		// subclasses add their own state.
		result = prime * result + Arrays.hashCode(this.requiredInformation);
		return result;
	}

	@Override
	public abstract boolean equals(Object obj);

	public abstract String operandToString();

	@Override
	public String toString() {
		// Comparison and IN codes read only the first field, so those conditions need at least one
		// field.
		switch (this.implementationCode) {
		case TRUE:
			return "TRUE";
		case FALSE:
			return "FALSE";
		case EQ:
			return this.requiredInformation[0] + " = " + this.operandToString();
		case GE:
			return this.requiredInformation[0] + " >= " + this.operandToString();
		case G:
			return this.requiredInformation[0] + " > " + this.operandToString();
		case LE:
			return this.requiredInformation[0] + " <= " + this.operandToString();
		case L:
			return this.requiredInformation[0] + " < " + this.operandToString();
		case IN:
			return this.requiredInformation[0] + " IN(" + this.operandToString() + ")";
		case LIKE:
			return this.requiredInformation[0] + " LIKE " + this.operandToString();
		case NOT:
			// NOT prints only its first sub-condition.
			return "NOT(" + this.getSubConditions()[0] + ")";
		case AND:
			return parentHumanString("AND", this);
		case OR:
			return parentHumanString("OR", this);
		default:
			throw new RuntimeException("Unhandled type: " + this.implementationCode);
		}
	}

	/**
	 * Returns a parent human string representation, i.e. prefix(child1, ...,
	 * childn)
	 * 
	 * @param prefix
	 *          the prefix in the computed string.
	 * @param ec
	 *          the base condition to represent.
	 * @return a parent human string representation
	 */
	public static String parentHumanString(String prefix, IBaseCondition ec) {
		// Produces for example AND(x = 1, y = 2); with no children, AND().
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append("(");
		boolean first = true;
		for (ICondition c : ec.getSubConditions()) {
			if (!first)
				sb.append(", ");
			sb.append(c);
			first = false;
		}
		sb.append(")");
		return sb.toString();
	}

}
