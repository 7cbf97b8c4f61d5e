package com.selsaren.index;

/**
 * Procedure telling whether a long id matches
 */
public interface IMatchProcedure {
	/**
	 * @param correctId
	 * @return
	 */
	public boolean match(long correctId);
}
