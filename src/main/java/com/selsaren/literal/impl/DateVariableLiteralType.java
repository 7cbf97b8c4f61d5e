package com.selsaren.literal.impl;

import com.selsaren.msg.IVariablePluginValue;

import java.util.Date;

/**	A subclass of {@link LiteralType} supporting dates
 */
public class DateVariableLiteralType extends LiteralType implements IVariablePluginValue {

	private static final long serialVersionUID = 1L;

	/**	Constructs a new {@link DateVariableLiteralType} by calling the superclass's constructor */
	public DateVariableLiteralType(String literal, int contentType,
			boolean isArray, String plugin, boolean isPrimitive) {
		super(literal, contentType, isArray, plugin, isPrimitive, Date.class);
	}

	@Override
	public IVariablePluginValue parseKey(String description) {
		// Accepts "date[" in any letter case, then anything, then a closing "]", e.g.
		// "DATE[yyyy-MM-dd]"; the bracket content is not checked here.
		if (description != null
				&& description.matches("[dD][aA][tT][eE]\\[.*\\]")) {
			// The full description becomes the new instance's plugin key, keeping the pattern text
			// for whoever reads the parser name.
			return new DateVariableLiteralType(
					literal, contentType, isArray, description, isPrimitive);
		}
		return null;
	}
}
