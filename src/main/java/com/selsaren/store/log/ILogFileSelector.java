package com.selsaren.store.log;

import java.nio.file.Path;
import java.util.List;

/**
 * Decides which log file receives the messages of a transaction and which files are replayed at
 * startup.
 */
public interface ILogFileSelector {

	/**
	 * Called at the beginning of a transaction
	 * @param create If true, new log files must be created (if needed)
	 * @return the log file in which to write the message (if any)
	 */
	public Path startFileIfNeeded(boolean create);

	/**
	 * Called at the end of a (rolled)back transaction
	 * @param transactionId the id of the transaction
	 */
	public void endTransaction(long transactionId);

	/**
	 * Called when a transaction starts
	 */
	public Path startFile();
	
	/**
	 * @return the paths of the log files to replay.
	 * @throws ReplayException 
	 */
	public List<Path> getReplayPaths() throws ReplayException;

	/**
	 * Called after a replay file has been read and replayed.
	 * @throws ReplayException 
	 */
	public void finishedReplay(Path path) throws ReplayException;
}
