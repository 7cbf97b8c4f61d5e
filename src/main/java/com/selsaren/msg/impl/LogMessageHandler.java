/*
 * Logs the life of each message through a logger from MessagesDatastore: starts and publications
 * at FINE, failures at SEVERE.
 */
package com.selsaren.msg.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link IMessageHandler} that logs the events of the messages: errors as severe, the others as
 * fine.
 */
public class LogMessageHandler implements IMessageHandler<Object> {

	/** The logger */
	protected static final Logger LOG = MessagesDatastore.getLogger(LogMessageHandler.class);

	@Override
	public void onMessageStarted(Object identifier) {
		// The level check skips building the joined text when FINE is off.
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Message " + identifier + " started");
		}
	}

	@Override
	public void onMessagePublished(Object identifier, IPublicationInfo info) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Message " + identifier + " published: " + info);
		}
	}

	@Override
	public void onError(Object identifier, Throwable e) {
		// There is no level guard here; the throwable is passed with the record so its stack trace
		// is logged too.
		LOG.log(Level.SEVERE, "Message " + identifier + " failed", e);
	}

}
