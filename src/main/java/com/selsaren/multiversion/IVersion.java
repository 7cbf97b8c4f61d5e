package com.selsaren.multiversion;

/**
 * Version interface. Defines a version.
 */
public interface IVersion {

    /**
     * @return the epoch id of the epoch of the version
     */
    long getEpochId();

	/**
	 * @return The epoch of the version
	 */
	IEpoch getEpoch();
}
