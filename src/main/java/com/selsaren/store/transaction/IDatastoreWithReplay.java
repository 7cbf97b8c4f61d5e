package com.selsaren.store.transaction;

import com.selsaren.store.IDatastore;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.log.ReplayException;

/**
 * This interface makes it possible to skip log replay or to perform it in steps.
 */
public interface IDatastoreWithReplay extends IReadableDatastore {

	/**
	 * Starts the replay of the operations recorded in the log handler.
	 *
	 * @throws ReplayException if any exception occurred during replay.
	 */
	public IDatastore replay() throws ReplayException;

	/**
	 * Makes it possible to NOT replay the log, and to delete it.
	 */
	public IDatastore skipAndDeleteReplay();

	/**
	 * Makes it possible to NOT replay and not delete the log.
	 */
	public IDatastore skipReplay();

	/**
	 * Makes it possible to replay log files in a designated manner.
	 *
	 * @param runOnLogfileIndicies an instance of {@link ILogAction} that will be applied on the remaining log files to replay.
	 */
	public IDatastore skipAndRunOnLogFiles(ILogAction runOnLogfileIndicies);

	/**
	 * @return whether there are logs to replay.
	 */
	public boolean hasReplays() throws ReplayException;
}
