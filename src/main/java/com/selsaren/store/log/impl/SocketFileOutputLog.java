package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.replication.IMasterReplicationHandler;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends {@link OutputLog} to also transfer data to another server using a socket channel.
 * @see ObjectOutputStream
 *      
 *
 */
public class SocketFileOutputLog extends OutputLog {

	/** Logger  */
	private static final Logger LOGGER = MessagesDatastore.getLogger(SocketFileOutputLog.class);
	
	/** Flag indicating whether a log file can be overwritten or not. */
	public static boolean DENY_OVERWRITE;


	/** Node handler against which the log will wait for acknowledgement. */
	protected final IMasterReplicationHandler masterHandler;

	/** Static initializer. */
	static {
		DENY_OVERWRITE = true;
	}

	/**
	 * Constructor
	 * @param fileName
	 * @throws IOException
	 */
	public SocketFileOutputLog(String fileName, IMasterReplicationHandler masterHandler) throws IOException {
		this(Paths.get(fileName), masterHandler);
	}
	
	/**
	 * Constructor
	 * @param path
	 * @throws IOException
	 */
	public SocketFileOutputLog(Path path, IMasterReplicationHandler masterHandler) throws IOException {
		this(path, !DENY_OVERWRITE, masterHandler);
	}
	
	/**
	 * Constructor
	 * @param path
	 * @param allowOverwrite
	 * @throws IOException
	 */
	protected SocketFileOutputLog(final Path path, final boolean allowOverwrite, IMasterReplicationHandler masterHandler) throws IOException {
		super(createObjectStream(path, allowOverwrite, masterHandler));
		this.masterHandler = masterHandler;
	}
	
	/**
	 * Creates a channel for the path passed in argument.
	 * @param path the path to the file
	 * @param allowOverwrite Flag indicating whether a log file can be overwritten or not.
	 * @return the created channel
	 * @throws IOException
	 */
	public static FileChannel createFileChannel(final Path path, final boolean allowOverwrite) throws IOException {
		final Path log;
		
		// Checks if the file already exists
		if(Files.exists(path)) {
			
			final BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
			if (!attr.isRegularFile()) {
				throw new IllegalArgumentException("Cannot create log, file is not a regular file: "+path);
			}
			
			final long size = attr.size();
			if (size != 0) {
				if (!allowOverwrite) {
					throw new IllegalArgumentException("Cannot create log, file already exists and is not empty: "+path);
				}
				Files.delete(path);
			} 
			
			log = path;
			
			LOGGER.log(Level.INFO, "Setting up log file: "+log);
		}
		// Creates it
		else {
			LOGGER.log(Level.INFO, "Creating file output log in " + path);
			log = Files.createFile(path);
		}
		
		
		// CREATE is needed when an overwritten file was deleted above
		final FileChannel fileChannel = FileChannel.open(log, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
		return fileChannel;
	}

	/**
	 * Creates an output stream from the path passed in argument
	 * @param path the path to the file
	 * @param allowOverwrite flag indicating whether a log file can be overwritten or not
	 * @return the created output stream
	 * @throws IOException
	 */
	protected static OutputStream createStream(final Path path, final boolean allowOverwrite, IMasterReplicationHandler masterHandler) throws IOException {
		FileChannel fileChannel = createFileChannel(path, allowOverwrite);	
		final OutputStream stream = new SocketFileOutputStream(masterHandler, fileChannel);
		return stream;
	}
	
	/**
	 * Creates an {@link ObjectOutputStream} writing to the file and sending the data through the master handler using a {@link SocketFileOutputStream}.
	 * @param path path the path to the file
	 * @param allowOverwrite flag indicating whether a log file can be overwritten or not
	 * @return the created output stream
	 * @throws IOException
	 */
	protected static ObjectOutputStream createObjectStream(final Path path, final boolean allowOverwrite, IMasterReplicationHandler masterHandler) throws IOException {
		final OutputStream stream = createStream(path, allowOverwrite, masterHandler);
		final ObjectOutputStream oos = new ObjectOutputStream(stream);
		return oos;
	}

}
