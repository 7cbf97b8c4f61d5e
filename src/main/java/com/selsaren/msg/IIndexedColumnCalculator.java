package com.selsaren.msg;

/**
 * An {@link IColumnCalculator} that reads its value at a position of the input. A negative
 * position is resolved from the column name by the channel factory.
 *
 * @param <C> the type of the inputs
 */
public interface IIndexedColumnCalculator<C> extends IColumnCalculator<C> {

	/**
	 * @return the position read in the inputs, negative if not known yet
	 */
	int getSourcePosition();

	/**
	 * @param sourcePosition the position to read in the inputs
	 */
	void setSourcePosition(int sourcePosition);

}
