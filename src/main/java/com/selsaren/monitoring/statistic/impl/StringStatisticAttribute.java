package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

/**
 * Statistic attribute holding a single string.
 */
public class StringStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType("String", Types.CONTENT_STRING, false, ILiteralType.STRING, false);

	/** The value held */
	protected final String value;

	/**
	 * @param value the value held
	 */
	public StringStatisticAttribute(String value) {
		// All string attributes share this one literal type.
		super(LITERAL_TYPE);
		this.value = value;
	}

	@Override
	public Object asObject() {
		return this.value;
	}

	@Override
	public String toString() {
		// Unlike String.valueOf, this returns null itself for a null value.
		return this.value;
	}

}
