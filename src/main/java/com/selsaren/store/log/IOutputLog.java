package com.selsaren.store.log;

import com.selsaren.store.log.impl.LogWriteException;

import java.io.Closeable;

/**
 * This class is used by the Datastore to keep track of the important events and log them for
 * recovery purpose.
 *
 */
public interface IOutputLog extends ILogHandler, Closeable {

	/**
	 * Forces the flushing of any buffered message to the underlying physical stream.
	 *
	 * @throws LogWriteException if the messages cannot be written.
	 */
	public void forceWrite() throws LogWriteException;

}
