package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;
import com.syvirel.fwk.format.IFormatter;

/**
 * Statistic attribute holding a single object, with the parser and formatter of its text form.
 */
public class ObjectStatisticAttribute extends AStatisticAttribute {

	/** The value held */
	protected final Object value;

	/**
	 * @param value the value held, of the plain object type
	 */
	public ObjectStatisticAttribute(Object value) {
		// With no parser key and no formatter, the text form is read with the plain object parser.
		this(value, null, null);
	}

	/**
	 * @param value the value held
	 * @param parser the key of the parser of the value's text form, the plain object one if null
	 * @param formatter the formatter of the value, may be null
	 */
	public ObjectStatisticAttribute(Object value, String parser, IFormatter formatter) {
		// A null parser key falls back to the plain object one, so the literal type always names a
		// parser.
		super(new LiteralType(ILiteralType.OBJECT, Types.CONTENT_OBJECT, false, parser != null ? parser : ILiteralType.OBJECT, false), formatter);
		this.value = value;
	}

	@Override
	public Object asObject() {
		return this.value;
	}

	@Override
	public String toString() {
		// A null value prints as "null" instead of throwing.
		return String.valueOf(this.value);
	}

}
