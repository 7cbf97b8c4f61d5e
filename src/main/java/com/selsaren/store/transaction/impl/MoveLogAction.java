package com.selsaren.store.transaction.impl;

import com.selsaren.store.transaction.ILogAction;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Default action applied to log files applied on a {@link TransactionManager}.
 */
public class MoveLogAction implements ILogAction {
	@Override
	public void runOnLogFiles(final List<Path> replayPaths) {
		// One timestamp is taken for the whole call, so every file moved in this call gets the
		// same prefix and the archived files can be matched up.
		final Date now = new Date();
		final String prefix = getFilePrefix(now);
		for (final Path path : replayPaths) {
			final Path folder = path.getParent();
			final Path saveDir = folder.resolve("archived_logs");
			final Path archiveFile = saveDir.resolve(prefix + "_" + path.getFileName().toString());
			// The check and the create are not atomic. If another process creates the folder in
			// between, createDirectory throws and the loop stops with the remaining files not
			// moved.
			if (!Files.exists(saveDir)) {
				try {
					Files.createDirectory(saveDir);
				} catch (final IOException e) {
					throw new QuartetRuntimeException("Unable to create the log archive directory " + saveDir + ".", e);
				}
			}
			try {
				// Files.move without options fails if the target exists. Two calls within the same
				// second that archive a file of the same name collide here.
				Files.move(path, archiveFile);
			} catch (final IOException e) {
				throw new QuartetRuntimeException("Unable to move the log file " + path + " at location " + archiveFile, e);
			}
		}
	}

	/**
	 * Returns the file prefix (minus the extension), used to create the file copies.
	 *
	 * @param now The date of copy.
	 * @return The prefix.
	 */
	protected String getFilePrefix(final Date now) {
		// This yields, for example, "2024_03_05_14_07_09", at second resolution and in the JVM's
		// default time zone. A new formatter is built on each call because SimpleDateFormat is not
		// thread-safe.
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(now);
	}
}
