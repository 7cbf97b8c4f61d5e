package com.selsaren.condition.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.ImplementationCode;

import java.util.Arrays;

/**
 * {@link IDynamicCondition} implementation.
 *
 *
 */
public class DynamicCondition extends BaseCondition implements IDynamicCondition {

	private static final long serialVersionUID = 5047656818358485152L;

	/**
	 * Name of the parameter.
	 * 
	 * @serial
	 */
	protected final String paraName;

	/**
	 * Index of the parameter (if name not given).
	 * <p>
	 * 
	 * @serial
	 */
	protected final int paraIndex;

	/**
	 * Constructor.
	 * 
	 * @param requiredInformation
	 *          Required fields for this parameterized condition.
	 * @param implementationCode
	 *          The {@link ImplementationCode}.
	 * @param parameterName
	 *          The parameter name.
	 * @param parameterIndex
	 *          The parameter index if name was not given. {@link IDynamicCondition#PARAMETER_INDEX_NOT_GIVEN}.
	 */
	public DynamicCondition(String[] requiredInformation, ImplementationCode implementationCode, String parameterName,
			int parameterIndex) {
		// Either the name or the index, or both, may be unset; nothing here checks that one of
		// them is given.
		super(requiredInformation, implementationCode);
		this.paraName = parameterName;
		this.paraIndex = parameterIndex;
	}

	/**
	 * Constructor delegating to {@link #DynamicCondition(String[], ImplementationCode, String, int)} with the
	 * parameter name not given.
	 * 
	 * @param requiredInformation
	 *          Required fields for this parameterized condition.
	 * @param implementationCode
	 *          The {@link ImplementationCode}.
	 * @param parameterIndex
	 *          The parameter index if name was not given.
	 */
	protected DynamicCondition(String[] requiredInformation, ImplementationCode implementationCode, int parameterIndex) {
		this(requiredInformation, implementationCode, PARAMETER_NAME_NOT_GIVEN, parameterIndex);
	}

	/**
	 * Constructor delegating to
	 * {@link #DynamicCondition(String[], ImplementationCode, String, int)} with the parameter index not given.
	 * 
	 * @param requiredInformation
	 *          Required fields for this parameterized condition.
	 * @param implementationCode
	 *          The {@link ImplementationCode}.
	 * @param parameterName
	 *          The parameter name.
	 */
	protected DynamicCondition(String[] requiredInformation, ImplementationCode implementationCode, String parameterName) {
		this(requiredInformation, implementationCode, parameterName, PARAMETER_INDEX_NOT_GIVEN);
	}

	/**
	 * Constructor delegating to
	 * {@link #DynamicCondition(String[], ImplementationCode, String, int)} with the parameter name and index not given.
	 * 
	 * @param requiredInformation
	 *          Required fields for this parameterized condition.
	 * @param implementationCode
	 *          The {@link ImplementationCode}.
	 */
	protected DynamicCondition(String[] requiredInformation, ImplementationCode implementationCode) {
		this(requiredInformation, implementationCode, PARAMETER_NAME_NOT_GIVEN, PARAMETER_INDEX_NOT_GIVEN);
	}

	@Override
	public String getParameterName() {
		return this.paraName;
	}

	@Override
	public int getParameterIndex() {
		return this.paraIndex;
	}

	@Override
	public boolean hasConstantOperand() {
		return false;
	}

	@Override
	public ICondition[] getSubConditions() {
		// A new empty array is returned on every call.
		return new ICondition[0];
	}

	@Override
	public String operandToString() {
		// Without a name the index is printed, for example $[2], even when it is unset, which
		// gives $[-1]. With a name the index is appended only when set, for example $p or $p[2].
		if (this.paraName == null) {
			return "$[" + this.paraIndex + "]";
		} else {
			return "$" + this.paraName + ((this.paraIndex == IDynamicCondition.PARAMETER_INDEX_NOT_GIVEN) ? "" : "[" + this.paraIndex + "]");
		}
	}

	@Override
	public IDynamicCondition parametrized(String name) {
		// The current index is kept, so a condition can carry both a name and an index.
		return new DynamicCondition(this.requiredInformation, this.implementationCode, name, this.paraIndex);
	}

	@Override
	public IDynamicCondition parametrized(int index) {
		return new DynamicCondition(this.requiredInformation, this.implementationCode, this.paraName, index);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Both name and index are mixed into the hash, consistent with equals comparing both.
		result = prime * result + this.paraIndex;
		result = prime * result + ((this.paraName == null) ? 0 : this.paraName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DynamicCondition other = (DynamicCondition) obj;
		if (this.implementationCode != other.implementationCode)
			return false;
		if (!Arrays.equals(this.requiredInformation, other.requiredInformation))
			return false;
		if (this.paraIndex != other.getParameterIndex())
			return false;
		// An unset name equals only another unset name; the reference test works because the unset
		// value is null.
		if (this.paraName == PARAMETER_NAME_NOT_GIVEN && other.getParameterName() != PARAMETER_NAME_NOT_GIVEN)
			return false;
		if (this.paraName != null && !this.paraName.equals(other.paraName))
			return false;
		return true;
	}

	@Override
	public IConstantCondition withOperand(Object operand) {
		// Name and index are dropped; the field and code are kept and the operand is bound as a
		// constant.
		return new ConstantCondition(requiredInformation, new ICondition[0], operand, this.implementationCode);
	}

}
