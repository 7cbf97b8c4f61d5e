/*
 * Registers the default literal types, one per scalar type plus a date entry and one array entry
 * per scalar, each keyed by its fourth constructor argument, which LiteralType passes to
 * PluginValue as its name and returns from key(). The date and array entries also implement
 * parseKey, which turns a matching description such as "date[yyyy]" or "int[5]" into a new
 * instance keyed by that description.
 */
package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.syvirel.fwk.types.impl.VariablePlugin;

/**	The QFS plugin containing default descriptions of Java types
 */
public class LiteralTypePlugin extends VariablePlugin<ILiteralType> {

	private static final long serialVersionUID = 1L;

	/**	Instantiates the plugin and adds objects for all primitive Java types,
	 *  arrays of objects (e.g. OBJECT_ARRAY = "Object[]") and date types
	 */
	public LiteralTypePlugin() {
		// Basic configuration registered automatically
		this.add(new LiteralType(ILiteralType.OBJECT,
				128,false, ILiteralType.OBJECT, false));
		// The literal "String" differs from the key "string"; array descriptions still match
		// because ArrayVariableLiteralType compiles its pattern case-insensitively.
		this.add(new LiteralType("String",
				144,false, ILiteralType.STRING, false));
		this.add(new LiteralType(ILiteralType.BOOLEAN,
				0,false, ILiteralType.BOOLEAN, true));
		this.add(new LiteralType(ILiteralType.INT,
				48,false, ILiteralType.INT, true));
		this.add(new LiteralType(ILiteralType.LONG,
				64,false, ILiteralType.LONG, true));
		this.add(new LiteralType(ILiteralType.FLOAT,
				80,false, ILiteralType.FLOAT, true));
		this.add(new LiteralType(ILiteralType.DOUBLE,
				96,false, ILiteralType.DOUBLE, true));

		this.add(new DateVariableLiteralType("Date",
				128, false, ILiteralType.DATE, false));
		
		// Each array entry reuses its scalar's literal and content type but passes isPrimitive
		// false whatever the element type; with literal "int", parseKey accepts "int[]", "int[5]"
		// or "int[5][x]" but rejects "int[a]".
		this.add(new ArrayVariableLiteralType(ILiteralType.OBJECT,	128,
				true, ILiteralType.OBJECT_ARRAY, false));
		this.add(new ArrayVariableLiteralType("String",	144,
				true, ILiteralType.STRING_ARRAY, false));
		this.add(new ArrayVariableLiteralType(ILiteralType.BOOLEAN,	0,
				true, ILiteralType.BOOLEAN_ARRAY, false));
		this.add(new ArrayVariableLiteralType(ILiteralType.INT,	48,
				true, ILiteralType.INT_ARRAY, false));
		this.add(new ArrayVariableLiteralType(ILiteralType.LONG, 64,
				true, ILiteralType.LONG_ARRAY, false));
		this.add(new ArrayVariableLiteralType(ILiteralType.FLOAT, 80,
				true, ILiteralType.FLOAT_ARRAY, false));
		this.add(new ArrayVariableLiteralType(ILiteralType.DOUBLE,
				96,	true, ILiteralType.DOUBLE_ARRAY, false));
	}

}
