/*
 * Decorates a storage specification with a chosen optimization: getOptimization returns the value
 * given at construction, and every other getter forwards to the underlying specification.
 * Equality, hash code and text all combine both the underlying specification and the optimization,
 * so the same specification paired with two optimizations gives two distinct values.
 */
package com.selsaren.dic.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IStorageSpecification;

import java.util.List;

/**
 * 
 * {@link IOptimizationDescription} wrapper of the given {@link IStorageSpecification}
 * 
 *
 */
public class OptimizedStorageSpecification implements IStorageSpecification{

	/** The wrapped description */
	protected final IStorageSpecification underlying;
	
	/**  The optimization */
	protected final IOptimizationDescription.Optimization optimization;
	
	/**
	 * Constructor
	 */
	public OptimizedStorageSpecification(IStorageSpecification underlying, IOptimizationDescription.Optimization optimization) {
		this.underlying = underlying;
		this.optimization = optimization;
	}

	@Override
	public IOptimizationDescription.Optimization getOptimization() {
		// The underlying specification's own optimization is ignored here.
		return optimization;
	}

	@Override
	public String getFieldName() {
		return underlying.getFieldName();
	}

	@Override
	public int getFieldType() {
		return underlying.getFieldType();
	}

	@Override
	public IReferenceDescription getReference() {
		return underlying.getReference();
	}

	@Override
	public IStoreDescription getStore() {
		return underlying.getStore();
	}

	@Override
	public List<String> getStoreFields() {
		return underlying.getStoreFields();
	}

	@Override
	public boolean shouldCompress() {
		return underlying.shouldCompress();
	}

	/**
	 * @return the underlying
	 */
	public IStorageSpecification getUnderlying() {
		return underlying;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each part is mixed in with the prime 31 and a null part counts as 0, matching the null
		// handling in equals.
		result = prime * result + ((optimization == null) ? 0 : optimization.hashCode());
		result = prime * result + ((underlying == null) ? 0 : underlying.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a plain instance.
		if (getClass() != obj.getClass())
			return false;
		OptimizedStorageSpecification other = (OptimizedStorageSpecification) obj;
		// Optimizations are compared by reference, not with equals.
		if (optimization != other.optimization)
			return false;
		if (underlying == null) {
			if (other.underlying != null)
				return false;
		} else if (!underlying.equals(other.underlying))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the underlying specification followed by the optimization in single quotes.
		return underlying + " with optimization '" + optimization + "'";
	}
	
}
