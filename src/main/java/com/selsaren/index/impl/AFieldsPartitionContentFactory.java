package com.selsaren.index.impl;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Factory base class for partition indexes that uses only some fields of records.
 * 
 */
public abstract class AFieldsPartitionContentFactory<T> extends APartitionContentFactory<T> {
	/** Fields handled by the index */
	protected final int[] fields;
	/**
	 * Names of the indexed fields, kept beside their positions.
	 */
	protected final List<String> fieldNames;

	/**
	 * Copies the trove list into a plain array so the index can read it without boxing.
	 */
	protected AFieldsPartitionContentFactory(TIntList fields, List<String> fieldNames) {
		this(fields.toArray(), fieldNames);
	}

	/**
	 * @param fields
	 * @param fieldNames
	 */
	public AFieldsPartitionContentFactory(int[] fields, List<String> fieldNames) {
		// The arrays are kept as given; a later change by the caller also changes this factory.
		super();
		this.fields = fields;
		this.fieldNames = fieldNames;
	}
}
