/*
 * Opens a log file written with Java serialization for reading, wraps it in a buffered
 * ObjectInputStream and hands that stream to InputLog. The path is kept so that rewind can reopen
 * the file.
 */
package com.selsaren.store.log.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

public class FileInputLog extends InputLog {
	final Path path;

	
	public FileInputLog(Path path) throws IOException {
		super(createStream(path));
		this.path = path;
	}

	public FileInputLog(String pathName) throws IOException {
		super(createStream(Paths.get(pathName)));
		this.path = Paths.get(pathName);
	}
	
	public static ObjectInputStream createStream(Path path) throws IOException {
		// Validation runs before opening. A missing path, a non-regular entry or a zero-byte file
		// raises IllegalArgumentException; an empty file has no serialization header for the
		// ObjectInputStream constructor to read.
		if (Files.exists(path)) {
			final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			if (!attributes.isRegularFile()){
				throw new IllegalArgumentException("Cannot open log, file is not a regular file: "+path);
			}
			else if (attributes.size() == 0){
				throw new IllegalArgumentException("Cannot open log, file is empty: "+path);
			}
		} else {
			throw new IllegalArgumentException("Cannot open log, file does not exist: "+path);
		}
		final InputStream fis = Files.newInputStream(path);
		final BufferedInputStream bis = new BufferedInputStream(fis);
		final ObjectInputStream ois = new ObjectInputStream(bis);
		return ois;
	}

	/**
	 * Seek the beginning of the file.
	 * Further reads will be played back from the beginning.
	 */
	@Override
	public void rewind() throws IOException {
		// Closes the current stream, then builds a fresh one from byte zero that replaces the
		// inherited ois.
		close();
		ois = createStream(path);
	}
}
