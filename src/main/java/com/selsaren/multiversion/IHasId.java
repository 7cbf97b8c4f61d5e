package com.selsaren.multiversion;

/**
 * Interface used to identify a {@link IMultiVersion} or anything requiring an
 * unique String identifier.
 */
public interface IHasId {

	/**
	 * @return the unique identifier.
	 */
	String getId();
}
