package com.selsaren.vector.binding;

import com.selsaren.vector.IVectorBinding;

/**
 * Creates bindings that run operations between two vector classes.
 */
public interface IVectorBindingCreator {

	/**
	 * Get or create the adapted Binding
	 * @param sourceClass source Vector class
	 * @param destinationClass destination Vector class
	 * @return the binding between the two vector classes
	 */
	public IVectorBinding createBinding(Class<?> sourceClass, Class<?> destinationClass);
}
