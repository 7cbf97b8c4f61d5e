package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ReplayException;
import com.selsaren.store.log.impl.FastForwardLogFileSelector;
import com.selsaren.store.replication.ILogFastForwarder;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.replication.IReplicaView;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Perform a log fastforward to catch up the replica on the master.
 */
public class LogFastForwarder implements ILogFastForwarder {
	private static final Logger LOGGER = MessagesDatastore.getLogger(LogFastForwarder.class);

	/** Master handler associated to the fastforwarder */
	protected final IMasterReplicationHandler masterHandler;

	/** Log configuration */
	protected final ILogConfiguration logConfiguration;

	/** Replica listener */
	protected final IReplicaView replicaView;

	/** Listener stop flag */
	protected volatile boolean stop = false;

	/** currently written log file offset. */
	protected long byteOffset = 0L;

	/**
	 * Create a new log fastforward agent.
	 *
	 * @param handler The replica handler associated to the fastforward agent.
	 *
	 * @param replicaView The replica to fastforward.
	 */
	public LogFastForwarder(IMasterReplicationHandler handler, IReplicaView replicaView) {
		masterHandler = handler;
		logConfiguration = handler.getReplicationConfiguration().getLogConfiguration();
		this.replicaView = replicaView;
	}

	/**
	 * Transfer a log file to replicaChannelView
	 *
	 * @param pathToReplay         path to log to transfer
	 * @param nbReplayedBytes      nb of bytes already replayed in all log
	 * @param nbBytesToReplay      file size
	 * @return the number of bytes that had to be transferred from this file
	 */
	protected long doTransferLog(Path pathToReplay, long nbReplayedBytes, long nbBytesToReplay) {
		// The position to start the transfer is :
		// {current file first byte} + {number of bytes already transferred in the current file}
		// {current file first byte} = {total number of bytes replayed} - {offset in the current file}
		long startingPosition = nbReplayedBytes - byteOffset;
		// The size of the transfer is simply the remaining number of bytes of the file to
		// transfer
		long count = nbBytesToReplay - startingPosition;

		// When count is zero or negative nothing is sent and that value is returned unchanged.
		if (count > 0) {
			long pos = startingPosition;
			long len = count;
			if (replicaView != null) {
				// Open file channel
				try (FileChannel fc = FileChannel.open(pathToReplay, StandardOpenOption.READ)) {
					// The file transfer might be split
					// Write file into socket channel
					while (len > 0) {
						// see FileChannel.transferTo java doc to know why pos and len needs to
						// be updated
						long transferred = fc.transferTo(pos, len, replicaView.getSocket());
						// update position and size
						pos += transferred;
						// transferTo may move fewer bytes than asked, so the loop repeats until
						// len reaches zero.
						len -= transferred;
					}
				} catch (IOException e) {
					masterHandler.fireNetworkError(e);
					// After a network error the loop stops, but the full count is still returned.
					stop = true;
				}
			}
		}

		return count;
	}

	/**
	 * Finish file transfer
	 *
	 * @param logFileSelector      log file selector
	 * @param pathToReplay         path to log to transfer
	 * @param nbBytesToReplay      nb of bytes to replay
	 */
	protected void finishTransferLogFile(FastForwardLogFileSelector logFileSelector, Path pathToReplay,
										 long nbBytesToReplay) {

		// On the file still being written, there is nothing to finish, so the loop waits for more
		// bytes instead of moving on.
		if (logFileSelector.isOnLastLogFile()) {
			onFinishCurrentlyWritingLogFile();
		} else {
			try {
				logFileSelector.finishedReplay(pathToReplay);
			} catch (ReplayException e) {
				// byteOffset advances only after the selector accepts the file, so a failed mark
				// leaves the offset pointing at the same file.
				throw new QuartetRuntimeException("Could not mark " + pathToReplay + " as finished", e);
			}

			// Update the offset
			this.byteOffset = this.byteOffset + nbBytesToReplay;
		}
	}

	/**
	 * Busy wait on the currently written log file until new data is available.
	 */
	protected void onFinishCurrentlyWritingLogFile() {
		// Sleep before attempting to read file again
		try {
			// The loop polls every 10ms.
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			throw new QuartetRuntimeException("Interrupted while waiting for new data to fastforward", e);
		}
	}

	@Override
	public void run() {
		// This waits until earlier messages are acknowledged so log bytes are not interleaved with
		// messages still in flight.
		awaitLastTransaction();

		// Get ready to fastforward
		long nbReplayedBytes = replicaView.getNbReceivedBytes();
		FastForwardLogFileSelector logFileSelector = new FastForwardLogFileSelector(this.logConfiguration);

		while (!this.stop) {
			if (replicaView.isReplicaFailed()) {
				// The replica has failed => stop FF
				this.stop = true;
				// After a failure, the loop stops and reset() is needed before it can run again.
				break;
			}

			// Get next file to replay
			final Path pathToReplay;

			try {
				pathToReplay = logFileSelector.getFileToReplay();
				// Running out of files is treated as an error, because the last file should always
				// be returned while it is being written.
				if (pathToReplay == null) {
					throw new QuartetRuntimeException("File not found in TransactionLog folder: "
							+ this.logConfiguration.getLogFolder());
				}

			} catch (ReplayException e) {
				throw new QuartetRuntimeException("Could not select log file to fast forward", e);
			}

			// Compute the number of available bytes to copy (might be differ from file size)
			long nbBytesToReplay = getNbBytesToReplay(pathToReplay, logFileSelector.isOnLastLogFile());

			/*
			 * This is a simple file transfer operation:
			 * 
			 * 1- nbBytesToReplay > nbReplayedBytes in this log file
			 * => Replay file until nbBytesToReplay
			 * 
			 * 2- otherwise
			 * 2.1- If it is NOT the currently written log file => move to next
			 * 2.2 If it is the currently written log file => wait for new data
			 */
			if (nbBytesToReplay > replicaView.getNbReceivedBytes() - this.byteOffset) {
				// Case 1 : Replay remaining bytes in file
				nbReplayedBytes += doTransferLog(pathToReplay, nbReplayedBytes, nbBytesToReplay);
			} else {
				// Case 2.1 or 2.2: either wait for more data or move to new file to replay
				finishTransferLogFile(logFileSelector, pathToReplay, nbBytesToReplay);
			}
		}
	}

	/**
	 * Block the fastforward as long the replica did not receive all messages.
	 * A newly connected replica is not waited for.
	 */
	protected void awaitLastTransaction() {
		LOGGER.log(Level.INFO, "Wait for replica to finish the last transaction");
		// A newly connected replica has no messages in flight, so the wait is skipped and the
		// new-connection flag is cleared.
		if (!replicaView.isNewConnected()) {
			while (!this.stop) {
				try {
					// Check if replica has finished its last messages
					if (replicaView.getNbAwaitingMessages() <= 0) {
						break;
					}

					Thread.sleep(10); // wait until there is more incoming messages.
				} catch (InterruptedException e) {
					throw new QuartetRuntimeException(
							"Could not wait for replica to finish its last out-of-synced transaction", e);
				}
			}
		} else {
			replicaView.unmarkNewConnected();
		}
		if (!this.stop) {
			LOGGER.log(Level.INFO, "Replica finished the last transaction");
		} else {
			LOGGER.log(Level.INFO, "FastForward has been stopped");
		}

	}

	/**
	 * Returns the number of bytes to replay. In case of a log file which is currently written we
	 * ask the total size directly from the master handler instead of reading the file size.
	 *
	 * @param pathToReplay                 log file to replay
	 * @param isCurrentlyWritingLogFile    whether this log is currently being written
	 * @return the number of bytes to replay
	 */
	protected long getNbBytesToReplay(Path pathToReplay, boolean isCurrentlyWritingLogFile) {
		if (isCurrentlyWritingLogFile) {
			// The file size on disk may trail what the master has written, so the master's byte
			// count minus byteOffset is used as the file length.
			return masterHandler.getNbBytesOnTransactionLog() - this.byteOffset;
		}
		try {
			return Files.size(pathToReplay);
		} catch (IOException e) {
			throw new QuartetRuntimeException("Could not read file size " + pathToReplay, e);
		}
	}

	@Override
	public void stop() {
		// Check memory to avoid stalling if already done
		if (!this.stop) {
			// synchronize to ensure no concurrent calls
			synchronized (this) {
				// check again that no concurrent call has succeeded
				if (!this.stop) {
					// Only the first stop() call sets the flag; later calls return at the outer
					// check.
					this.stop = true;
				}
			}
		}
	}

	@Override
	public void reset() {
		if (this.stop) {
			// Only a stopped forwarder can be reset; resetting a running one has no effect, so
			// byteOffset cannot be cleared mid-transfer.
			this.stop = false;
			this.byteOffset = 0;
		}
	}
}
