package com.selsaren.desc.impl;

import com.selsaren.desc.IOptimizationDescription;

import java.util.Collections;
import java.util.List;

/**
 * Description of field optimization
 *
 */
public class OptimizationDescription implements IOptimizationDescription {
	/** list of fields to optimized */
	protected List<String> fieldsNames;
	/** Type of optimization */
	protected Optimization optimizationType;
	/** Optimization parameter : compression flag */
	protected boolean shouldCompress;
	
	/**
	 * Convenience for a single field, wrapped in an immutable one-element list.
	 */
	public OptimizationDescription(String fieldName, Optimization optimizationType) {
		this(Collections.<String>singletonList(fieldName), optimizationType);
	}

	/**
	 * Constructor
	 * @param fieldsNames List of optimized fields
	 * @param optimizationType Type of optimization
	 */
	public OptimizationDescription(List<String> fieldsNames, Optimization optimizationType) {
		// The list is kept by reference, not copied. The compression flag is not set by either
		// constructor and stays false.
		this.fieldsNames = fieldsNames;
		this.optimizationType = optimizationType;
	}
	
	/**
	 * 
	 * @return List of optimized fields
	 */
	@Override
	public List<String> getFieldsNames() {
		return this.fieldsNames;
	}

	@Override
	public Optimization getType() {
		return this.optimizationType;
	}

}
