package com.selsaren.multiversion;

import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.store.log.IDeleteEpochLogHandler;

/**
 * Provides methods to create version histories and epochs.
 */
public interface IEpochCreator {
	
	/**
	 * Version history release callback interface
	 * 
	 * @param <V> the IVersion type
	 */
	public interface IReleaseCallback<V extends IVersion> {
		
		/**
		 * Called after releasing a version
		 * 
		 * @param oldVersion the old version being released, should not be null
		 */
		void afterRelease(V oldVersion);
	}
	
	/**
	 * Create a new version history
	 * 
	 * @param mv the multi-version the history relates to (non null)
	 * @param del the epoch log (non null)
	 * @param callback the callback to call when releasing versions in the history (non null)
	 * 
	 * @return the history (non null)
	 */
	<V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(IMultiVersion mv, IDeleteEpochLogHandler del, IReleaseCallback<V> callback);
	
	/**
	 * Create a new epoch, using an auto-increment ID.
	 * Does not set the epoch name.
	 * 
	 * @return a new epoch (not null)
	 */
	IEpoch createNewEpoch(String branch, boolean isShadow, long timestamp);
	
	/**
	 * Create a new epoch with a custom ID.
	 * Does not set the epoch name.
	 * 
	 * @return a new epoch (not null)
	 */
	IEpoch createNewEpoch(long id, String branch, boolean isShadow, long timestamp);

}
