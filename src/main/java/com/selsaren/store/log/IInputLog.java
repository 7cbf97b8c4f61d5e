package com.selsaren.store.log;

import com.selsaren.store.log.impl.LogWriteException;

import java.io.Closeable;
import java.io.IOException;

/**
 * This class is used by the replayer to read messages from the log and replicate them.
 * 
 *
 */
public interface IInputLog extends Closeable {

	/**
	 * Reads and returns the next message from the input log.
	 * 
	 * @return the next message from the input log
	 * @throws IOException Thrown if something nasty happens while reading the stream.
	 * @throws LogWriteException
	 */
	public ILogMessage read() throws IOException, LogWriteException;
	
	/**
	 * Reads every remaining message and forwards each one to the given handler.
	 */
	public void readAll(ILogHandler handler) throws IOException, LogWriteException;
	
	/**
	 * Rewinds the inputLog.
	 * 
	 * @throws IOException Thrown if something nasty happens while accessing the stream.
	 */
	public void rewind() throws IOException;
}
