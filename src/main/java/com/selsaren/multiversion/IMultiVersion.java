package com.selsaren.multiversion;

/**
 * The basic multi-version store interface.
 * <p>
 * Specifies a multi version store behavior. In particular allows to access (read-only) the current data base.
 * </p>
 */
public interface IMultiVersion
{    
	/**
	 * @return the current data base, i.e., the latest version
	 */
    IVersion getMostRecentVersion();
    
}
