package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * Statistic attribute holding an array of int values.
 */
public class IntegerArrayStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.INT, Types.CONTENT_INT, true, ILiteralType.INT_ARRAY, false);

	/** The values held */
	protected final int[] value;

	/**
	 * @param value the values held
	 */
	public IntegerArrayStatisticAttribute(int[] value) {
		super(LITERAL_TYPE);
		// Kept without copying: asIntArray and asObject hand out this very array, so changes by
		// any holder show in the statistic. A null array prints as null.
		this.value = value;
	}

	@Override
	public int[] asIntArray() {
		return this.value;
	}

	@Override
	public Object asObject() {
		return this.value;
	}

	@Override
	public String toString() {
		return Arrays.toString(this.value);
	}

}
