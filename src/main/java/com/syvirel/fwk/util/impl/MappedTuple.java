package com.syvirel.fwk.util.impl;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A tuple seen as a map from the names of its fields to its values, in the order of the fields.
 * Created by {@link MappedTupleFactory}.
 */
public class MappedTuple extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param fieldNames the names of the fields, in order, each given a null value
	 */
	public MappedTuple(List<String> fieldNames) {
		// Twice the field count keeps the map under the default 0.75 load factor, so the puts
		// below never rehash: 6 fields give capacity 12, and the threshold of at least 9 stays
		// above 6.
		super(fieldNames.size() * 2);
		for (String fieldName : fieldNames) {
			// A repeated name keeps one entry at its first position, because putting an existing
			// key does not change LinkedHashMap insertion order.
			put(fieldName, null);
		}
	}

}
