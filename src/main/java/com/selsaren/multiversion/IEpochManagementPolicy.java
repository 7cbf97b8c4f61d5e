package com.selsaren.multiversion;

/**
 * Epoch Management policy interface, a management policy specifies the data structures
 * garbage collection parameters - e.g. time interval and whether or not to discard the
 * snapshots of the data structures - and also allows to add specific procedures
 * on invocations and on commits.
 */
public interface IEpochManagementPolicy {
	/**
	 * Method invoked on every data structure commit (if the manager supports it).
	 * The implementation should be thread safe, or it may be called sequentially.
	 * 
	 * @param epoch - the committed epoch
	 * @param mv - the version history being committed.
	 */
	void onCommit(IEpoch epoch, IEpochHistory mv);

	/**
	 * Performs a periodic action define in an invocation policy, the interval depends
	 * on the policy. This method is invoked (if the management policy is run on the specific
	 * data structure) if {@link #getInvokeInterval()} is different than -1 (no invocation).
	 * The invocation may include: Garbage Collection, Decompression, etc.
	 * @see #getInvokeInterval()
	 * 
	 * @param epochManager the epoch management object referencing all the resources
	 */
	void invoke(IEpochManager epochManager);
	
	/**
	 * @return current interval (in milliseconds) between each invocation
	 */
	long getInvokeInterval();


	/**
	 * Indicates if EpochData should be discarded at commit or deferred (e.g.: until next garbage collection)
	 *
	 * @return true to discard at commit or false otherwise
	 */
	boolean discardAtCommit();

    /**
     * Indicates if EpochData should be discarded at a garbage collection event or defer it until release.
     *
     * @return true to discard at gc or false otherwise
     */
    boolean discardTriggeredByGc();
}
