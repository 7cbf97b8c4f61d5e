package com.selsaren.multiversion;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Data Structure Version manager interface
 *
 * @see IEpochManager
 */
public interface IAdvancedEpochManager extends IClone<IAdvancedEpochManager>, IEpochManager, IEpochCreator {


	/**
	 * Commit the entire store, following a distributed transaction
	 * @param epoch
	 */
	void onCommit(IEpoch epoch);
	
	/**
	 * Starts the the data structure version manager, e.g. internal workers
	 */
	void start();
	
	/**
	 * Stops the data structure version manager, e.g. shutdown internal workers
	 */
	void stop();
	
	/**
	 * @return all the version histories, unmodifiable.
	 */
	@Override
	Map<String, ? extends IVersionHistory<?>> getHistories();

	/**
	 * <p>
	 * Starts replay mode. Sets all histories in replay mode.
	 * </p>
	 * 
	 * @see IVersionHistory#startReplay()
	 */
	void startReplayMode() throws IllegalStateException;

	/**
	 * <p>
	 * Stops replay mode. Sets all histories in regular mode (non-replay mode).
	 * </p>
	 * 
	 * @see IVersionHistory#stopReplay()
	 */
	void stopReplayMode() throws IllegalStateException;
}
