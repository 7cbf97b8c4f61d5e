package com.syvirel.fwk.util.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link MappedTuple}s of the same fields.
 */
public class MappedTupleFactory {

	/** The names of the fields, in order */
	protected final List<String> fieldNames;

	/**
	 * Constructor
	 * @param fieldNames the names of the fields, in order
	 */
	public MappedTupleFactory(List<String> fieldNames) {
		// The list is copied, so later changes to the caller's list do not change the fields of
		// tuples created afterwards.
		this.fieldNames = new ArrayList<>(fieldNames);
	}

	/**
	 * @return a new tuple holding every field, with a null value
	 */
	public MappedTuple create() {
		// Each call builds a new map, so tuples never share values.
		return new MappedTuple(fieldNames);
	}

}
