/*
 * Builds a vector binding for a source and target class pair from the class that
 * VectorBindingCompiler provides. If that lookup throws ClassNotFoundException or
 * IllegalArgumentException, the shared GenericVectorBinding instance is returned instead.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.binding.IVectorBindingCreator;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.QuartetType;

/**
 *
 * {@link IVectorBindingCreator} implementation.
 * 
 * 
 */
@QuartetType(intf = IVectorBindingCreator.class, description = "Core implementation")
public class VectorBindingCreator implements IVectorBindingCreator {

	@Override
	public IVectorBinding createBinding(Class<?> sourceClass, Class<?> targetClass) {
		// Generate binding class
		Class<?> bindingClass = null;
		try {
			bindingClass = VectorBindingCompiler.getBindingClass(sourceClass, targetClass);
		} catch (ClassNotFoundException | IllegalArgumentException ex) {
			// Binding not available use generic binding and leave
			return GenericVectorBinding.getInstance();
		}

		// Instantiate
		try {
			// Class.newInstance needs an accessible no-argument constructor and creates a new
			// binding on each call. Instantiation failures are rethrown wrapped in
			// QuartetRuntimeException.
			return (IVectorBinding) bindingClass.newInstance();
		} catch (InstantiationException | IllegalAccessException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

}
