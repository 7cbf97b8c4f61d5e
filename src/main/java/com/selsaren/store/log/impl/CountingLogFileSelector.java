package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.ReplayException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements a log file selection mechanism to enable rotating log files for a log.
 * This implementation bases its choice of enabling a new log on the number of bytes written in
 * the current log so far and on the time elapsed since the current log was started. Each new log
 * file is separated from the others by a monotonous index (a 5-digit number 00000, 00001, 00002...). 
 * Each log file is created the concatenation of a prefix, a log formatting index and a ".log"
 * extension. This prefix depends on the chosen prefix format, which is applied to the current date.
 * E.g. if the prefix format is: "%tY-%&lt;tm-%&lt;td", the log name will be of the form: "2013-07-15.00001.log".
 * 
 * For replay, the selector gives a list of replay files, each correctly ordered.
 */
public class CountingLogFileSelector implements ILogFileSelector {
	
	/**
	 * A split size or duration equal to this value turns that rotation trigger off; negative
	 * values are rejected by the constructor.
	 */
	public static final int SPLIT_FILE_SIZE_DISABLED = 0;
	public static final int SPLIT_FILE_DURATION_DISABLED = 0;
	
	protected static final Logger logger = MessagesDatastore.getLogger(CountingLogFileSelector.class);	
	/**
	 * Captures the run of at least three digits before ".log" as the file's sequence number,
	 * whatever prefix comes before it.
	 */
	protected static final Pattern LOG_FILE_PATTERN = Pattern.compile(".*\\.(\\d{3,})\\.log$");
	/**
	 * The index is padded to five digits, e.g. prefix "2013-07-15" and index 1 give
	 * "2013-07-15.00001.log".
	 */
	protected static final String SUFFIX_FORMAT = "%s.%05d.log";

	protected final ILogConfiguration configuration;
	/**
	 * -1 means no file has been started by this selector yet.
	 */
	protected int runningTransactions , lastFileWritten = -1;
	protected final long splitFileSizeBytes;
	protected long bytesWritten , startEpoch;
	/**
	 * -1 means no file has been replayed yet, so the first file written will be numbered 0.
	 */
	protected int lastFileReplayed = -1;
	protected final Path logFolder;

	/**
	 * Validates the whole configuration up front so that later rotations do not fail on a bad
	 * folder or prefix format.
	 */
	public CountingLogFileSelector(ILogConfiguration configuration) throws NullPointerException, ConfigurationException {
		if(configuration == null) {
			throw new NullPointerException("Null log configuration.");
		}
		
		if(configuration.getLogFolder() == null) {
			throw new NullPointerException("Null log folder in log configuration.");
		}
		
		if(configuration.getPrefixFormat() == null) {
			throw new NullPointerException("Null prefix format in log configuration.");
		}
		
		if(configuration.getFormatLocale() == null) {
			throw new NullPointerException("Null format locale in log configuration.");
		}
		
		if(configuration.getSplitFileSize() < 0) {
			throw new ConfigurationException(
					"Log file split size is incorrect.", 
					"Use a positive file split size (0 to disable this mechanism).");
		}
		
		if(configuration.getSplitFileDuration() < 0) {
			throw new ConfigurationException(
					"Log file split duration is incorrect.", 
					"Use a positive file split duration (0 to disable this mechanism).");		
		}
		
		this.configuration = configuration;
		this.runningTransactions = 0;
		this.bytesWritten = 0;
		// The configured size is in kilobytes, e.g. 512 gives 524288 bytes. When it is 0, the size
		// trigger is disabled by using Integer.MAX_VALUE as the limit.
		this.splitFileSizeBytes = configuration.getSplitFileSize() == 0 ? Integer.MAX_VALUE : configuration.getSplitFileSize() * 1024;
		
		this.logFolder = FileSystems.getDefault().getPath(configuration.getLogFolder());
		
		// Checks run in this order so the reported problem is the most basic one: relative path,
		// then missing path, then not a directory.
		if(!this.logFolder.isAbsolute()) {
			throw new ConfigurationException(
					"Configured log folder '" + configuration.getLogFolder() + "' is not absolute.",
					"Use an absolute log folder path.");
		}
		if(!Files.exists(this.logFolder)) {
			throw new ConfigurationException(
					"Configured log folder '" + configuration.getLogFolder() + "' does not exist.", 
					"Create this folder.");					
		}
		if(!Files.isDirectory(this.logFolder)) {
			throw new ConfigurationException(
					"Configured log folder '" + configuration.getLogFolder() + "' is not a directory.", 
					"Choose another log folder.");		
		}
		
		// Check validity of the prefix format.
		if (configuration.getPrefixFormat() != null) {
			// Formats the prefix once against the current date so an invalid pattern fails here
			// rather than at the first rotation.
			try {
				String.format(configuration.getFormatLocale(), configuration.getPrefixFormat(), new Date());
			}
			catch(IllegalFormatException e) {
				throw new ConfigurationException(
						"Illegal prefix format in log configuration: '" + configuration.getPrefixFormat() + "'.",
						"Correct your log prefix format",e);				
			}
		}
	}

	@Override
	public Path startFileIfNeeded(boolean forTransaction) {
		Path result = null;

		final long currentTime = System.currentTimeMillis();

		// Starts a new log file, provided no transaction is running, if :
		// - There is no file yet (either a new log is being created or the log folder does not contain files
		// waiting to be replayed) 
		// - There have been more bytes written than the split size limit
		// - The duration limit has been passed
		if ( (	bytesWritten > splitFileSizeBytes 
				|| (	configuration.getSplitFileDuration() != SPLIT_FILE_DURATION_DISABLED &&
				currentTime > (startEpoch + configuration.getSplitFileDuration() * 1000l)
				) 
				|| lastFileWritten == -1
		) && runningTransactions == 0) {

			result = startFile();
		} 

		if(forTransaction) {			
			// Increments the number of pending transactions. While a transaction is running,
			// this will prevent any rotation for this log.
			runningTransactions++;
		}

		return result;
	}

	@Override
	public Path startFile() {
		bytesWritten = 0;
		startEpoch = System.currentTimeMillis(); // UTC
		
		Path nextFilePath = getNextFilePath();
		
		return nextFilePath;
	}

	/**
	 * Each call moves to the next sequence number, so it must only be called when a file is
	 * actually going to be started.
	 */
	protected Path getNextFilePath() {
		// Sets the formatting index. If no log has been created yet, use the last log file number
		// found last in replay.
		lastFileWritten = (lastFileWritten == -1) ? (lastFileReplayed + 1) : (lastFileWritten + 1);

		// Uses the desired locale as we don't want the log name to depend on the computer's locale.
		String prefix = String.format(configuration.getFormatLocale(), configuration.getPrefixFormat(), new Date());
		// The sequence number, not the date prefix, gives the order; files from different days
		// still sort by index.
		String filename = String.format(SUFFIX_FORMAT, prefix, lastFileWritten);
		
		Path result = logFolder.resolve(filename);

		return result;
	}

	@Override
	public List<Path> getReplayPaths() throws ReplayException {
		// Retrieves all the files orders them by their number. 
		Map<Integer, Path> paths = new LinkedHashMap<Integer, Path>();
		try(DirectoryStream<Path> ds = Files.newDirectoryStream(logFolder);) {
			for(Path file : ds) {
				// Directories and symbolic links are skipped; files whose names do not match the
				// pattern are ignored.
				if(!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
					continue;
				}
				
				String filename = file.getFileName().toString();

				int logFileNumber = extractLogNumber(filename);
				if(logFileNumber != -1) {
					Path previous = paths.put(logFileNumber, file);
					if(previous != null) {
						throw new ReplayException(
								"Log folder " + logFolder + " contains two files with the same sequence " + 
										"number: " + previous + " and " + file + ".");
					}
				}
			}
		}catch(IOException e) {
			throw new ReplayException("Could not read log folder " + logFolder + ".",e);
		}

		// Checks for holes in the numbers and returns only the log files before these holes.
		List<Path> replayPaths = new LinkedList<Path>();		
		int lastNumberFound = -1;
		// Because the loop stops at the count of numbered files, any gap ends it early. For
		// example, with files 0, 1 and 3 the count is 3, number 2 is missing, and only 0 and 1 are
		// returned. If there is no file 0, the list is empty.
		for(int currentNumber = 0; currentNumber < paths.size(); ++currentNumber) {			
			Path currentPath = paths.get(currentNumber);
			if(currentPath == null) {
				String message = 
						"Partial replay detected: could not find replay file #" + currentNumber +
						" although there are replay files with higher index. Replay will only include " + 
						"files up to " + lastNumberFound + ".";
				
				logger.log(Level.WARNING, message);
				return replayPaths;
			}
			
			lastNumberFound = currentNumber;
			replayPaths.add(currentPath);
		}

		return replayPaths;
	}	

	@Override
	public void finishedReplay(Path path) throws ReplayException {
		int replayedNumber = extractLogNumber(path.getFileName().toString());
		if(replayedNumber != lastFileReplayed + 1) {			
			throw new ReplayException(
					"Some log files were not read, read file #" + replayedNumber +
					" (" + path + ") but has not read file #" + (lastFileReplayed + 1) + 
					" yet.");
		}
		
		logger.log(Level.INFO, "Finished replaying file #" + replayedNumber + " (" + path +").");

		lastFileReplayed ++;		
	}

	@Override
	public void endTransaction(long bytes) {
		bytesWritten = bytes;
		runningTransactions--;
	}
	
	/**
	 * Returns -1 for names that do not match the pattern, or whose digits do not fit in an int.
	 */
	protected int extractLogNumber(String filename) {
		Matcher matcher = LOG_FILE_PATTERN.matcher(filename);
		if(matcher.matches()) {
			String suffix = matcher.group(1);
			try {
				return Integer.parseInt(suffix);
			} catch (NumberFormatException e) {
				return -1;
			}			
		} else {
			return -1;
		}
	}
}
