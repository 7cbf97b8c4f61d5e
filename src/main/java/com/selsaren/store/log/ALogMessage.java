package com.selsaren.store.log;

import java.util.concurrent.TimeUnit;

/**
 * Abstract message
 */
public abstract class ALogMessage implements ILogMessage {

	private transient volatile boolean written = false;

	@Override
	public boolean awaitHandled(long timeout, TimeUnit unit) throws InterruptedException {

		// Fast path: a message already handled returns without taking the monitor.
		if (isHandled()) return true;

		synchronized(this) {
			// A single timed wait, skipped when already handled; a spurious wakeup
			// returns early, so callers loop on the result.
			if (!written) unit.timedWait(this, timeout);
		}

		return isHandled();
	}

	@Override
	public void notifyHandled() {
		synchronized(this) {
			// The flag is set under the monitor before notifyAll, so a woken waiter reads true.
			written = true;
			this.notifyAll();
		}
	}

	@Override
	public boolean isHandled() {
		return written;
	}

}
