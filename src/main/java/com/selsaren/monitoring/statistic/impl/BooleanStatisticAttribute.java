package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single boolean value.
 */
public class BooleanStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.BOOLEAN, Types.CONTENT_BOOLEAN, false, ILiteralType.BOOLEAN, true);

	/** The value held */
	protected final boolean value;

	/**
	 * @param value the value held
	 */
	public BooleanStatisticAttribute(boolean value) {
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public boolean asBoolean() {
		return this.value;
	}

	@Override
	public Object asObject() {
		// Autoboxed to the shared Boolean.TRUE or Boolean.FALSE, so boxed results may be compared
		// by identity.
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}

}
