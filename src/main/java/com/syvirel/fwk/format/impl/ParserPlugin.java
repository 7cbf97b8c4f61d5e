package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.VariablePlugin;

/**
 * The plugin of the {@link IParser}s, found by the parser names of the literal types: it holds a
 * {@link Parser} for each scalar, "date[dd/MM/yyyy]" and each array of scalars, and parses the
 * other date and array keys into new ones.
 */
@SuppressWarnings("rawtypes")
public class ParserPlugin extends VariablePlugin<IParser> {

	private static final long serialVersionUID = 1L;

	/** Constructor: adds the parsers */
	public ParserPlugin() {
		// "Object" stays the key as written; a lookup of "object" goes through parseKey and builds
		// a new parser.
		for (String scalar : new String[] { "Object", "string", "boolean", "int", "long", "float", "double" }) {
			add(new Parser(scalar));
			add(new Parser(scalar + "[]"));
		}
		// Other date patterns are built on lookup.
		add(new Parser("date[dd/MM/yyyy]"));
	}

}
