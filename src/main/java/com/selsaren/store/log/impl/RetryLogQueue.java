package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link LogQueue} that retries to log messages if something goes wrong. If the logging continues
 * to fail for longer than the given timeout, the failure is handled as in the parent queue.
 * 
 *
 */
public class RetryLogQueue extends LogQueue {

	/** Logger */
	protected static final Logger logger = MessagesDatastore.getLogger(RetryLogQueue.class);

	/** Default value, no current failure. */
	protected static final long TIME_NO_FAILURE = -1;

	/** The time the log should continue to retry to send the messages. After it, we give up. */
	protected final long retryTimeoutMs;
	/**
	 * Time to wait between sending two failing messages. If this value is too high and the log is
	 * stopped when we are waiting, we will always wait for at least this time.
	 */
	protected final long waitIntervalBeweenFailureMs = 100l;

	protected long lastFailureTime;

	/**
	 * Constructor.
	 * 
	 * @param underlying the log to which the messages will be forwarded
	 * @param retryTimeoutMs the time we should continue to retry the logging of the message after
	 *          a failure.
	 * @throws IllegalArgumentException if {@code retryTimeoutMs} is not strictly positive.
	 */
	public RetryLogQueue(ILogHandler underlying, long retryTimeoutMs) throws IllegalArgumentException {
		super(underlying);

		if (retryTimeoutMs <= 0L)
			throw new IllegalArgumentException("retryTimeoutMs should be strictly positive.");

		this.retryTimeoutMs = retryTimeoutMs;
		this.lastFailureTime = TIME_NO_FAILURE;
	}

	@Override
	protected boolean onLogWriteException(ILogMessage message, LogWriteException ex) {
		if (lastFailureTime == TIME_NO_FAILURE) {
			// not in a error state
			lastFailureTime = System.currentTimeMillis();
		}

		// check the time we should continue to retry. if we retried for longer than the timeout, give up
		long now = System.currentTimeMillis();
		if (now > lastFailureTime + retryTimeoutMs) {
			logger.log(Level.WARNING, "Logging failed for " + retryTimeoutMs + " ms, giving up retries.");
			return super.onLogWriteException(message, ex);
		}

		// otherwise wait and retry
		try {
			Thread.sleep(waitIntervalBeweenFailureMs);
		} catch (InterruptedException ie) {
			return false;
		}

		logger.log(Level.WARNING, "Logging failed, trying again.", ex);
		return safeSendMessage(message);
	}

	@Override
	protected void onMessageSuccessfullySent() {
		super.onMessageSuccessfullySent();
		// reset this to reset logging state
		lastFailureTime = TIME_NO_FAILURE;
	}
}
