package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * Statistic attribute holding an array of float values.
 */
public class FloatArrayStatisticAttribute extends AStatisticAttribute {

	/** The literal type of these attributes */
	private static final ILiteralType LITERAL_TYPE = new LiteralType(ILiteralType.FLOAT, Types.CONTENT_FLOAT, true, ILiteralType.FLOAT_ARRAY, false);

	/** The values held */
	protected final float[] value;

	/**
	 * @param value the values held
	 */
	public FloatArrayStatisticAttribute(float[] value) {
		super(LITERAL_TYPE);
		// Kept without copying: asFloatArray and asObject hand out this very array, so changes by
		// any holder show in the statistic. A null array prints as null.
		this.value = value;
	}

	@Override
	public float[] asFloatArray() {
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
