package com.selsaren.util.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Helpers on files.
 */
public class QfsFiles {

	/**
	 * Deletes everything inside a directory, keeping the directory itself. A directory that does not
	 * exist is left absent.
	 *
	 * @param directoryPath the path of the directory
	 * @throws UncheckedIOException if a file can't be deleted, or the path is not a directory
	 */
	public static void cleanDirectory(String directoryPath) {
		final Path directory = Paths.get(directoryPath);
		// A missing path is not an error: nothing is created or deleted.
		if (!Files.exists(directory)) {
			return;
		}
		try (Stream<Path> files = Files.walk(directory)) {
			// Walking a regular file yields only that file, which the filter below drops. Without
			// this check a file path would silently pass as an empty directory.
			if (!Files.isDirectory(directory)) {
				throw new IOException(directoryPath + " is not a directory.");
			}
			// Deepest first, so each directory is empty when it is deleted.
			final Path[] sorted = files.filter(p -> !p.equals(directory)).sorted(Comparator.reverseOrder()).toArray(Path[]::new);
			for (Path file : sorted) {
				// The first failure stops the loop; files already deleted stay deleted.
				Files.delete(file);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not clean the directory " + directoryPath, e);
		}
	}

}
