package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single double value.
 */
public class DoubleStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.DOUBLE, Types.CONTENT_DOUBLE, false, ILiteralType.DOUBLE, true);

	/** The value held */
	protected final double value;

	/**
	 * @param value the value held
	 */
	public DoubleStatisticAttribute(double value) {
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public double asDouble() {
		return this.value;
	}

	@Override
	public Object asObject() {
		// Boxed to a Double on each call; compare the results with equals.
		return this.value;
	}

	@Override
	public String toString() {
		// Values of ten million and above print in exponent form, as in 1.0E7.
		return String.valueOf(this.value);
	}

}
