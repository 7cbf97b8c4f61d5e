package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single int value.
 */
public class IntegerStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.INT, Types.CONTENT_INT, false, ILiteralType.INT, true);

	/** The value held */
	protected final int value;

	/**
	 * @param value the value held
	 */
	public IntegerStatisticAttribute(int value) {
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public int asInt() {
		return this.value;
	}

	@Override
	public Object asObject() {
		// Autoboxed through Integer.valueOf, whose cache makes identity hold only for small values
		// such as -128 to 127; compare with equals.
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}

}
