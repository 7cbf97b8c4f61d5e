package com.selsaren.store.log.impl;

import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Records log messages in a {@link LinkedList} so that they can be read back.
 */
public class LogMessageRecorder extends ALogMessageHandler implements IInputLog {

	/** Message list */
	protected final List<ILogMessage> messages = new LinkedList<ILogMessage>();

	/** Iterator used to read through the log events */
	protected Iterator<ILogMessage> iterator;

	/** Constructor */
	public LogMessageRecorder() {
		// Creates the iterator so that read() can be called before any message is recorded.
		this.rewind();
	}

	/** Adds the message at the end of the queue */
	@Override
	protected synchronized void handle(ILogMessage msg) {
		// Adding to the LinkedList invalidates its iterator, so the iterator is reset after each
		// add. The next read() therefore starts again at the first message.
		this.messages.add(msg);
		// We are good
		msg.notifyHandled();
		// Reset iterator
		this.rewind();
	}

	/**
	 * Returns the list of messages recorded
	 * @return Message list
	 */
	public List<ILogMessage> getMessages() {
		// Returns the live list, not a copy.
		return this.messages;
	}

	@Override
	public ILogMessage read() throws IOException {
		if(this.iterator.hasNext()) {
			return this.iterator.next();
		} else {
			// Null marks the end of the recorded messages, and readAll() stops on it.
			return null;
		}
	}

	@Override
	public void readAll(ILogHandler handler) throws IOException, LogWriteException {

		ILogMessage msg = read();
		while(msg != null) {
			msg.forward(handler);
			msg = read();
		}

	}

	@Override
	public void rewind() {
		this.iterator = this.messages.iterator();
	}

	@Override
	public void close() throws IOException {
		try {
			closeLog();
		} catch (LogWriteException e) {
			throw new RuntimeException("Could not close " + LogMessageRecorder.class.getSimpleName());
		}
	}

	@Override
	public void flush() throws LogWriteException {
		// Nothing to flush
	}

	@Override
	public void syncTransactionLog() throws LogWriteException {
		// Nothing to do
	}

}
