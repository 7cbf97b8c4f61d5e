package com.selsaren.agg;

import java.io.Serializable;

/**
 * The contributions kept by a history based aggregation (MIN, MAX, AVG), from which it computes its
 * value.
 */
public interface IHistory extends Serializable {

	/**
	 * Adds or removes a contribution.
	 *
	 * @param toRemove false to add the contribution, true to remove it
	 * @param parameters the contributed value first
	 */
	void contribute(boolean toRemove, Object... parameters);

	/**
	 * @return the value of the aggregation over the contributions, null when there is none
	 */
	Object getContent();

	/**
	 * Adds or removes all the contributions of another history of the same kind.
	 *
	 * @param toRemove false to add the contributions, true to remove them
	 * @param history the other history
	 */
	void merge(boolean toRemove, IHistory history);

	/**
	 * @return an independent copy of this history
	 * @throws CloneNotSupportedException when the history cannot be copied
	 */
	IHistory clone() throws CloneNotSupportedException;

}
