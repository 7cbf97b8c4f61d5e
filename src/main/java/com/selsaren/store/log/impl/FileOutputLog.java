/*
 * Creates the file behind an OutputLog and wraps it in a buffered ObjectOutputStream. A path that
 * already holds data is rejected unless overwriting is allowed, in which case the file is deleted
 * first.
 */
package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileOutputLog extends OutputLog {

	/**
	 * Mutable global default. The public constructors pass its negation as allowOverwrite, so
	 * while it is true they refuse any existing non-empty file.
	 */
	public static boolean DENY_OVERWRITE = true;
	private static final Logger logger = MessagesDatastore.getLogger(FileOutputLog.class);

	public FileOutputLog(String pathName) throws IOException {
		this(Paths.get(pathName));
	}

	public FileOutputLog(Path path) throws IOException {
		this(path, !DENY_OVERWRITE);
	}

	protected FileOutputLog(Path path, boolean allowOverwrite) throws IOException {
		super(createObjectStream(path, allowOverwrite));
	}

	public static OutputStream createStream(Path path, boolean allowOverwrite) throws IOException {
		if (Files.exists(path)) {
			final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			if (!attributes.isRegularFile()) {
				throw new IllegalArgumentException("Cannot create log, file is not a regular file: " + path);
			} else if (attributes.size() != 0) {
				if (!allowOverwrite){
					throw new IllegalArgumentException("Cannot create log, file already exists and is not empty: " + path);
				} else {
					Files.delete(path);
				}
			}
			logger.log(Level.INFO, "Setting up log file: " + path);
		} else {
			logger.log(Level.INFO, "Creating file output log in " + path);
			path = Files.createFile(path);
		}
		// Files.newOutputStream with default options creates the file if it is absent and
		// truncates it otherwise, so writing starts at offset zero.
		final OutputStream fos = Files.newOutputStream(path);
		return fos;
	}

	public static ObjectOutputStream createObjectStream(Path path, boolean allowOverwrite) throws IOException {
		return new ObjectOutputStream(new BufferedOutputStream(createStream(path, allowOverwrite)));
	}
}
