package com.selsaren.multiversion;

/**
 * Information needed to track a head
 *
 * @param <V> the version type
 */
public interface IHeadInfo<V extends IVersion> {
	
	/**
	 * @return the head version
	 */
	V getVersion();
	
	/**
	 * @return the head branch
	 */
	String getBranch();
	
	/**
	 * @return the parent of the head branch
	 */
	String getParentBranch();
	
	
}
