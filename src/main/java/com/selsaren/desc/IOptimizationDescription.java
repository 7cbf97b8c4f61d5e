package com.selsaren.desc;

import java.util.List;

/**
 * Description of the optimized fields of a store
 */
public interface IOptimizationDescription {
	
	/**Possible supported optimization */
	static enum Optimization{
		/**
		 * NONE needs no dictionary; DICTIONARY and INDEX both report that one is required to
		 * manage them.
		 */
		NONE(false),
		DICTIONARY(true),
		INDEX(true);
		
		final private boolean requireDictionary;
		private Optimization(boolean requireDictionary) { 
			this.requireDictionary = requireDictionary;
		}
		/**@return true if a dictionary is required to manage this optimization */
		public boolean requireDictionary() {return requireDictionary;}
	}
	
	/**
	 * @return The list of store fields to optimize
	 */
	List<String> getFieldsNames();
	/**
	 * @return The type of optimization
	 */
	Optimization getType();
}
