package com.selsaren.multiversion;

import com.syvirel.fwk.IClone;

/**
 * Epoch interface. An epoch represents a branched sequence of events in QFS. This interface allows
 * to define an epoch based on a unique identifier.
 */
public interface IEpoch extends IClone<IEpoch> {

	/**
	 * The initial epoch ID for any {@link IEpochManager}
	 */
	public static final long INITIAL_EPOCH_ID = 0l;

	/**
	 * Reserved Epoch Id, IEpoch  with this Id are not used in QFS
	 */
	public static final long NULL_EPOCH_ID = -1l;

	/**
	 * User defined/overridden property for the name of the "master branch"
	 */
	public static final String MASTER_BRANCH_NAME_PROPERTY = "qfs.branch.master";

	/**
	 * The name system wide for the "master branch"
	 */
	public static final String MASTER_BRANCH_NAME = System.getProperty(MASTER_BRANCH_NAME_PROPERTY, "master");

	/**
	 * @return the name of the epoch.
	 */
	String getName();

	/**
	 * Assign a Name for this epoch.
	 */
	void setName(String name);

	/**
	 * @return  the epochId
	 * @see IEpochManager#getCurrentEpochId()
	 */
	long getId();

	/**
	 * @return the timestamp of this epoch
	 */
	long  getTimestamp();


	/**
	 * @return the branch of this epoch
	 */
	String getBranch();

    /**
     * @return true if this epoch is a shadow epoch
     */
	boolean isShadow();
}
