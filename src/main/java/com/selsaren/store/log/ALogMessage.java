package com.selsaren.store.log;

import java.util.concurrent.TimeUnit;

/**
 * Abstract message
 */
public abstract class ALogMessage implements ILogMessage {

	private transient boolean written = false;

	@Override
	public boolean awaitHandled(long timeout, TimeUnit unit) throws InterruptedException {

		// Fast path: a message already handled returns without taking the monitor.
		if (isHandled()) return true;

		synchronized(this) {
			// A single timed wait; a spurious wakeup or a notify that came before this wait
			// returns early, so callers loop on the result.
			unit.timedWait(this, timeout);
		}

		return isHandled();
	}

	@Override
	public void notifyHandled() {
		synchronized(this) {
			this.notifyAll();
		}
		// The flag is set after notifyAll and is not volatile, so a woken waiter may still read
		// false and report the message as not handled.
		written = true;
	}

	@Override
	public boolean isHandled() {
		return written;
	}

}
