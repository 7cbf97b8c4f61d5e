package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single float value.
 */
public class FloatStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.FLOAT, Types.CONTENT_FLOAT, false, ILiteralType.FLOAT, true);

	/** The value held */
	protected final float value;

	/**
	 * @param value the value held
	 */
	public FloatStatisticAttribute(float value) {
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public float asFloat() {
		return this.value;
	}

	@Override
	public Object asObject() {
		// Boxed to a Float on each call; compare the results with equals.
		return this.value;
	}

	@Override
	public String toString() {
		// Prints the float's own shortest form: 0.1f gives 0.1, not the digits of its double
		// widening.
		return String.valueOf(this.value);
	}

}
