package com.selsaren.msg;

import java.util.Map;

/**
 * Translates the raw inputs of a source into the values stored (e.g. a CSV line into a tuple).
 *
 * @param <I> the type of the inputs
 * @param <O> the type of the outputs
 * @param <C> the type of the inputs that the column calculators of the translator read
 */
public interface ITranslator<I, O, C> {

	/**
	 * @param input an input
	 * @return its translation
	 */
	O translate(I input);

	/**
	 * @return the position of each column, by name, in the outputs
	 */
	Map<String, Integer> getColumnIndexes();

}
