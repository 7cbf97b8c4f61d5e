package com.selsaren.multiversion;

/**
 * Interface specifying the collaboration between a transactional versioned data structure and the transactional
 * data.
 */
public interface ITransactionalBase {

	/**
	 * @return the oldest version available.
	 */
	IVersion getOldestVersion();
	
	/**
	 * Sets the new oldest version to keep
	 * @param version
	 */
	void setOldestVersion(IVersion version);
}
