package com.selsaren.literal.impl;

import com.selsaren.msg.IVariablePluginValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes a specific 1D array type whose size is variable.
 * Uses a literal type that provides a valid type and uses it
 * to generate a new instance of the literal type with the matched description.
 * 
 */
public class ArrayVariableLiteralType extends LiteralType implements IVariablePluginValue {

	private static final long serialVersionUID = 1L;

	/**	@see LiteralType#LiteralType(String, int, boolean, String, boolean) */
	public ArrayVariableLiteralType(String literal, int contentType,
			boolean isArray, String plugin, boolean isPrimitive) {
		super(literal, contentType, isArray, plugin, isPrimitive);
	}

	@Override
	public IVariablePluginValue parseKey(String description) {
		if(description == null) {
			return null;
		}
		// Case-insensitive match of the literal, brackets holding optional digits, then an
		// optional bracketed suffix, e.g. "int[]", "INT[4]" or "double[3][x]". The literal is
		// inserted unquoted, so a literal holding regex characters would change the pattern.
		Pattern p = Pattern.compile(literal + "\\[(\\d+)?\\](?:\\[(.+)\\])?", Pattern.CASE_INSENSITIVE);
		Matcher match = p.matcher(description);
		if(match.matches()) {
			// The whole description becomes the plugin key of the new instance, so each distinct
			// spelling yields its own type sharing this content type and flags.
			return new ArrayVariableLiteralType(
					literal, contentType, isArray, description, isPrimitive);
		} else {
			return null;
		}
	}

}
