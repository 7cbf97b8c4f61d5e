package com.selsaren.vector.binding.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.binding.IVectorBindingCreator;
import com.syvirel.fwk.Registry;

import java.util.Arrays;

/**
 * 
 * Utility class for manipulating vector bindings.
 * This class actually holds the Vector bindings, and allows to get a specific binding from it, or to add a new binding in it.
 * 
 *
 */
public class VectorBindings {

	/**
	 * The dictionary containing (and mapping) all the {@link IVector} classes that can be handled by this {@link IVectorBinding}.
	 */
	protected static final IWritableDictionary<Class<?>> vectorClassesDic = new Dictionary<Class<?>>();
	
	/**
	 * The {@link VectorBindingsProvider} instance, providing access to the {@link IVectorBinding}s.
	 */
	protected static VectorBindingsProvider bindingsProvider = new VectorBindingsProvider();
	
	/**
	 * Adds a class to the dictionary of registered {@link IVector} classes.
	 * If the class is already present, nothing changes.
	 * 
	 * @param clazz The added vector class
	 * 
	 * @return The associated ID of the registered class
	 */
	public static final synchronized int addVectorClass(Class<?> clazz) {
		// Mapping returns the existing id for a known class; a new class gets the next id, size()
		// - 1, which is how the following check detects it.
		int clazzId = vectorClassesDic.map(clazz);
		
		if (clazzId == vectorClassesDic.size() - 1)
		{
			// New vector class has been added, update cached instance
			bindingsProvider = new VectorBindingsProvider(vectorClassesDic, bindingsProvider);
		}
		
		return clazzId;
	}
	
	/**
	 * Adds a binding
	 * @param fromClazz The class from which the above binding will be applied
	 * @param toClazz The class to which the above binding will be applied
	 * @param binding The {@link IVectorBinding} to be applied
	 */
	public static final synchronized void addVectorBinding(Class<?> fromClazz, Class<?> toClazz, IVectorBinding binding)
	{
		// Both classes are registered first so their ids index into a table large enough to hold
		// the binding.
		int fromClazzId = addVectorClass(fromClazz);
		int toClazzId = addVectorClass(toClazz);
		
		// A fresh provider is swapped in so concurrent readers never observe a half-updated row.
		bindingsProvider = new VectorBindingsProvider(bindingsProvider, fromClazzId, toClazzId, binding);
	}
	
	/**
	 * Returns the optimized vector binding for ongoing vector copy.
	 * 
	 * @param fromId The ID of the class from which the above binding will be applied
	 * @param toId The ID of the class to which the above binding will be applied
	 * 
	 * @return The {@link IVectorBinding} to be applied
	 */
	public static final IVectorBinding getBinding(int fromId, int toId)
	{
		return bindingsProvider.getBinding(fromId, toId);
	}
	
	/**
	 * <p>
	 * 		Class providing direct access to the different {@link IVectorBinding}s, through a 2D non-symmetric array containing them,
	 * 		allowing an access to them in O(1)
	 * </p>
	 */
	protected static class VectorBindingsProvider {
		protected final IVectorBinding[][] bindings;
		protected final IVectorBindingCreator bindingCreator;

		/**
		 * Starts with an empty table; every lookup falls back to the generic binding until a class
		 * is added.
		 */
		public VectorBindingsProvider() {
			bindings = new IVectorBinding[0][];
			bindingCreator = (IVectorBindingCreator) Registry.getRegistry().create(IVectorBindingCreator.class, new Object[0]);
		}
		
		public VectorBindingsProvider(IWritableDictionary<Class<?>> clazzes, VectorBindingsProvider previous)
		{
			this.bindingCreator = previous.bindingCreator;
			
			int numClasses = clazzes.size();
			
			// Row references are copied here, but each row is then replaced with a new array, so
			// the previous provider's rows stay unchanged.
			this.bindings = Arrays.copyOf(previous.bindings, numClasses);
			
			// Resize internal 2D arrays in the added dimension (Symmetric case)
			for (int i = 0; i < numClasses; i++)
			{
				if (bindings[i] == null)
				{
					bindings[i] = new IVectorBinding[numClasses];
				}
				else
				{
					bindings[i] = Arrays.copyOf(bindings[i], numClasses);
				}
			}
			
			// Create missing bindings
			for (int i = 0; i < numClasses; i++)
			{
				for (int j = 0; j < numClasses; j++)
				{
					// Existing entries, including explicitly registered bindings, are kept; only
					// cells for the newly added class are created.
					if (bindings[i][j] == null)
						bindings[i][j] = bindingCreator.createBinding(clazzes.read(i), clazzes.read(j));
				}
			}
		}
		
		public VectorBindingsProvider(VectorBindingsProvider previous, int fromClazzId, int toClazzId, IVectorBinding binding)
		{
			this.bindingCreator = previous.bindingCreator;
			
			int numClasses = previous.bindings.length;
			
			// Rows are copied so this provider can set one cell without altering the previous
			// provider that readers may still hold.
			this.bindings = Arrays.copyOf(previous.bindings, numClasses);
			
			// Copy internal arrays so the previous provider is left untouched
			for (int i = 0; i < numClasses; i++)
			{
				bindings[i] = Arrays.copyOf(bindings[i], numClasses);
			}
			
			// Register the provided binding
			bindings[fromClazzId][toClazzId] = binding;
		}
		
		/**
		 * Ids outside the table, such as a negative id or one added later, get the generic binding
		 * instead of an exception.
		 */
		public IVectorBinding getBinding(int fromId, int toId) {
			if (!hasBinding(fromId, toId))
			{
				return GenericVectorBinding.getInstance();
			}
			else
			{
				return bindings[fromId][toId];
			}
		}

		protected boolean hasBinding(int fromId, int toId) {
			
			if (fromId < 0 || fromId >= bindings.length)
			{
				return false;
			}
			if (toId < 0 || toId >= bindings[fromId].length)
			{
				return false;
			}
			return true;
		}
	}

}
