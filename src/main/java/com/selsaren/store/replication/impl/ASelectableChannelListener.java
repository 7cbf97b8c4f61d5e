package com.selsaren.store.replication.impl;

import com.selsaren.store.replication.ISelectableChannelListener;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for all classes that listen for a channel availability
 */
public abstract class ASelectableChannelListener implements ISelectableChannelListener {

	/** Selector used for checking for network channel readiness */
	protected final Selector selector;

	/** Volatile flag to stop the listening. */
	protected volatile boolean stop = false;

	/**
	 * Register the selectable channel
	 *
	 * @param channel       channel to register
	 * @param selectOp      type of supervision
	 * @throws IOException  If the channel failed to register
	 */
	public ASelectableChannelListener(SelectableChannel channel, int selectOp) throws IOException {
		// The selector is owned by this listener and closed only by stop(); the caller keeps
		// ownership of the channel.
		selector = Selector.open();
		channel.register(selector, selectOp);
	}

	/**
	 * Retrieve the selection keys associated to channels that are ready
	 * for the operations of interest.
	 *
	 * The number of keys is possibly zero and the number may be nonzero in
	 * a subsequent selection operation.
	 *
	 * @return the set of selected keys or {@code null} if none are ready.
	 *
	 * @throws IOException If an I/O error occurs during select operation
	 */
	protected Iterator<SelectionKey> getAvailableChannels() throws IOException {
		// Scan all channels:
		// either throw (if port closed), select nonzero keys
		// Check selector for a timeout of 10ms
		if (selector.select(10) != 0) {
			// Fetch all keys that are ready
			Set<SelectionKey> selectedKeys = selector.selectedKeys();
			// The returned iterator is over the selector's live selected-key set, so the caller
			// must remove each key it handles or it is reported again on the next select.
			return selectedKeys.iterator();
		}

		// A zero count returns null rather than an empty iterator, so callers must check for null.
		return null;
	}

	@Override
	public void run() {
		// The stop flag is read once per 10ms select, so a stop request takes effect within about
		// one timeout plus the time spent handling the ready keys.
		while (!stop) {
			try {
				// Scan all channels:
				// either throw (if port closed), select nonzero keys
				// Check selector for a timeout of 10ms
				if (selector.select(10) != 0) {
					// Fetch all keys that are ready
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					// Keys are removed as they are handled because the selector never clears its
					// selected set itself.
					Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

					// Iterate over the selected keys
					while (keyIterator.hasNext()) {
						SelectionKey key = keyIterator.next();

						// Remove the current key to indicate it has been handled
						keyIterator.remove();
						// proceed the available channel
						handleAvalaibleChannel(key);
					}
				} else {
					// Called at most once every 10ms while idle, so implementations should return
					// quickly.
					onNoChannelAvailable();
				}
			} catch (IOException e) {
				// Any selector failure ends the loop by throwing out of run(), including a select
				// that fails because stop() closed the selector.
				throw new QuartetRuntimeException("Could not select channel with NIO Selector", e);
			}
		}
	}

	/**
	 * Processing performed when no channel is available
	 */
	protected abstract void onNoChannelAvailable();

	@Override
	public void stop() throws QuartetRuntimeException {
		// A second call returns early so the selector is closed only once.
		if (stop) {
			return;
		}

		// The flag is set before closing, so run() exits its loop instead of selecting again.
		stop = true;
		try {
			selector.close();
		} catch (IOException e) {
			throw new QuartetRuntimeException("Could not close selector", e);
		}
	}

	/**
	 * Listener specific cancel task
	 *
	 * @param key the canceled key
	 */
	protected abstract void onCancelKey(SelectionKey key);

	/**
	 * Process a specific selection key
	 * Used in the method run to dispatch each available channel to a dedicated behavior.
	 *
	 * @param key key to process
	 */
	protected abstract void handleAvalaibleChannel(SelectionKey key);
}
