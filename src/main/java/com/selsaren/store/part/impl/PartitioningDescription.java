package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a partitioning description. A partitioning description consists
 * of an ordered set of fields with functions
 */
public class PartitioningDescription implements IPartitioningDescription {
	/** The list of functions */
	protected final List<IntIntFunction> functions = new ArrayList<>();
	/** The list of fields */
	protected final List<String> fields = new ArrayList<>();

	/**
	 * Add a new partitioning on a field
	 * @param field
	 * @param f
	 */
	public void addPartitioning(String field, IntIntFunction f) {
		// Fields and functions are appended in pairs, so index i of one list always matches index
		// i of the other.
		fields.add(field);
		functions.add(f);
	}

	@Override
	public List<IntIntFunction> getPartitioningFunctions() {
		// The live list is returned, so callers' changes are seen by this description.
		return functions;
	}

	@Override
	public List<String> getPartitioningFields() {
		return fields;
	}
}
