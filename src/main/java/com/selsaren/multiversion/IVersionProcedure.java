package com.selsaren.multiversion;

/**
 * Procedure function interface for versions. Returns true, if the hierarchical
 * predicate application must continue.
 *
 * @param <V> the version type
 */
public interface IVersionProcedure<V extends IVersion> {

	/**
	 * Executes the procedure on the given version.
	 * @param version the version to apply the procedure on
	 *
	 * @return true to continue or false otherwise
	 */
	public boolean execute(V version);

}
