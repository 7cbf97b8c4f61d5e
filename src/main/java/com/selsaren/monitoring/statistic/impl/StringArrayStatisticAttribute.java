package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * Statistic attribute holding an array of string values.
 */
public class StringArrayStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType("String", Types.CONTENT_STRING, true, ILiteralType.STRING_ARRAY, false);

	/** The values held */
	protected final String[] value;

	/**
	 * @param value the values held
	 */
	public StringArrayStatisticAttribute(String[] value) {
		super(LITERAL_TYPE);
		// The array is kept as given, not copied, so later changes to it show through
		// asStringArray and asObject.
		this.value = value;
	}

	@Override
	public String[] asStringArray() {
		return this.value;
	}

	@Override
	public Object asObject() {
		return this.value;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "[a, b]", and "null" for a null array.
		return Arrays.toString(this.value);
	}

}
