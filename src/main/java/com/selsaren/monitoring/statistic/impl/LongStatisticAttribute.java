package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single long value.
 */
public class LongStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.LONG, Types.CONTENT_LONG, false, ILiteralType.LONG, true);

	/** The value held */
	protected final long value;

	/**
	 * @param value the value held
	 */
	public LongStatisticAttribute(long value) {
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public long asLong() {
		return this.value;
	}

	@Override
	public Object asObject() {
		// Autoboxed through Long.valueOf, whose cache makes identity hold only for small values
		// such as -128 to 127; compare with equals.
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}

}
