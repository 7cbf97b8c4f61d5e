package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

/**
 * Message closing the log when the datastore shuts down; nothing is read after it.
 */
public class MessageCloseLog extends ALogMessage {

	@Override
	public int getType() {
		return LOG_CLOSE;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		// Forwarding only tells the handler to close the log; this message carries no data.
		handler.closeLog();
	}

	@Override
	public String toString() {
		return "MessageCloseLog";
	}

}
