package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;
import com.syvirel.fwk.format.IFormatter;

import java.util.Arrays;

/**
 * Statistic attribute holding an array of objects, with the parser and formatter of their text
 * form.
 */
public class ObjectArrayStatisticAttribute extends AStatisticAttribute {

	/** The values held */
	protected final Object[] value;

	/**
	 * @param value the values held, of the plain object array type
	 */
	public ObjectArrayStatisticAttribute(Object[] value) {
		// With no parser key, the literal type falls back to the plain object array one, and no
		// formatter is given.
		this(value, null, null);
	}

	/**
	 * @param value the values held
	 * @param parser the key of the parser of the values' text form, the plain object array one if
	 *        null
	 * @param formatter the formatter of the values, may be null
	 */
	public ObjectArrayStatisticAttribute(Object[] value, String parser, IFormatter formatter) {
		// The literal type is built per instance because its parser key varies.
		super(new LiteralType(ILiteralType.OBJECT, Types.CONTENT_OBJECT, true, parser != null ? parser : ILiteralType.OBJECT_ARRAY, false), formatter);
		this.value = value;
	}

	@Override
	public Object[] asObjectArray() {
		return this.value;
	}

	@Override
	public Object asObject() {
		return this.value;
	}

	@Override
	public String toString() {
		// Elements print through their own toString; the formatter plays no part here.
		return Arrays.toString(this.value);
	}

}
