package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ReplayException;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a log file selector that can be used when we do not want to replay
 * everything we read, the replay files are read one by one.
 * 
 */
public class FastForwardLogFileSelector extends CountingLogFileSelector {
	
	/**
	 * Holds the files still waiting to be replayed, starting empty so the first call scans the
	 * folder.
	 */
	protected List<Path> replayPaths = Collections.emptyList();
	protected Path fileToReplay;
	/**
	 * Volatile so other threads that poll isOnLastLogFile see the latest value.
	 */
	protected volatile boolean isLastLogFile = false;

	public FastForwardLogFileSelector(
			ILogConfiguration configuration) {
		super(configuration);		
	}

	/**
	 * Returns the next file to read to reach synchronization with the currently open transaction
	 * log. 
	 * @return The log file with number (lastReplayedFile + 1), or the previously returned file if
	 * no such file was found.
	 * @throws ReplayException 
	 */
	public Path getFileToReplay() throws ReplayException {	
		
		// A list holding a single file is rescanned too, because newer files may have appeared
		// behind it since the last scan.
		if(replayPaths.size() <= 1) {
			// We might want to check the size of the list of replay paths and not only if it is empty
			// because the list may only have one element, then this last element should be read 
			// to check that we didn't miss one since last time we checked...
			replayPaths = getReplayPaths();
		}
		
		// Removes from the list of files to replay every file that we've already replayed. 
		Iterator<Path> iterator = replayPaths.iterator();
		while(iterator.hasNext()) {			
			Path path = iterator.next();
			
			Path fileName = path.getFileName();
			// Entries with no usable file name are left in the list rather than removed.
			if(fileName == null || fileName.getNameCount() <= 0) {
				continue;
			}
			
			int logFileNumber = extractLogNumber(fileName.toString());						
			if(logFileNumber <= lastFileReplayed) {
				iterator.remove();
			}
		}
		
		isLastLogFile = replayPaths.size() == 1;
		// When nothing remains, the previously returned file is returned again, which is null
		// before any file has been found.
		fileToReplay = replayPaths.isEmpty() ? fileToReplay : replayPaths.get(0); 
			
		return fileToReplay;
	}

	@Override
	public void finishedReplay(Path path) throws ReplayException {
		super.finishedReplay(path);
		// Keeps the list aligned with lastFileReplayed; this assumes the finished path was at the
		// head of the list.
		replayPaths.remove(0);
	}
	
	public boolean isOnLastLogFile() {
		return isLastLogFile;
	}
}
