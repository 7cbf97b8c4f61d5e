package com.selsaren.store.transaction;

import java.nio.file.Path;
import java.util.List;

/**
 * Action that can be performed to a list of logfiles.
 *
 */
public interface ILogAction {

	/**
	 * Run against a set of input log files.
	 *
	 * @param logFiles the log files on which we have to run.
	 */
	public void runOnLogFiles(List<Path> logFiles);
}
