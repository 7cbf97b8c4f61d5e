package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * <p>
 * Util class related to epochs and branches.
 * </p>
 */
public class EpochUtil {

	private EpochUtil() { }

	/**
	 * @param epoch
	 * @param branch
	 * @return true if this epoch is part of this branch, or if the branch is <code>null</code>.
	 */
	public static boolean belongsTo(IEpoch epoch, String branch) {
		// A null branch acts as a wildcard that matches every epoch.
		return null == branch || branch.equals(epoch.getBranch());
	}

	/**
	 * @param v
	 * @param branch
	 * @return true if this version is part of this branch.
	 * @see #belongsTo(IEpoch, String)
	 */
	public static boolean belongsTo(IVersion v, String branch) {
		return belongsTo(v.getEpoch(), branch);
	}

	/**
	 * @param epoch
	 * @return true if the input epoch is part of a what-if scenario
	 */
	public static boolean isWhatIf(IEpoch epoch) {
		return isWhatIf(epoch.getBranch(), epoch.isShadow());
	}

	/**
	 * @param branch
	 * @param shadow
	 * @return true if the branch and shadow describe a what-if scenario
	 */
	public static boolean isWhatIf(String branch, boolean shadow) {
		// An epoch counts as what-if when it is a shadow epoch or belongs to any branch other than
		// master, including a null branch.
		return shadow || !Epoch.MASTER_BRANCH_NAME.equals(branch);
	}

}
