package com.selsaren.msg;

/**
 * Computes the value of one column of a tuple from an input of a source.
 *
 * @param <C> the type of the inputs
 */
public interface IColumnCalculator<C> {

	/**
	 * @return the name of the column it computes
	 */
	String getColumnName();

	/**
	 * @param input an input of the source
	 * @return the value of the column for that input
	 */
	Object compute(C input);

}
