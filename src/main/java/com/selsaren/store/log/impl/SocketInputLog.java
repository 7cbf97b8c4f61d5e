package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.impl.ReplicationUtil;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance of {@link InputLog} that replays the operations performed on the master server on the replica server. It uses an {@link ObjectInputStream} that transfers data through a
 * socket connection.
 *
 *
 */
public class SocketInputLog extends InputLog {

	/** Class logger */
	private static final Logger LOGGER = MessagesDatastore.getLogger(SocketInputLog.class);

	/** The node handler used to communicate with the master. **/
	protected final IReplicaReplicationHandler replicaHandler;

	/** The stream used to read data from the master. **/
	protected final SocketInputStream inputStream;

	/**
	 * The last datastore exception that occured. A datastore exception occurs when forwarding a message to the log handler fails. When such
	 * an exception occurs, we put this value to the last exception that occured and we fail the replica the next time some message is received.
	 */
	protected Exception lastDatastoreException;

	/**
	 * The object input stream created from at the beginning of the replication process. It is volatile to allow the double locking used for lazy creation of the stream.
	 */
	protected volatile ObjectInputStream volatileOis;

	/**
	 * The constructor for a SocketInputLog.
	 *
	 * @param replicaHandler The object used to communicate with the master, and get access to the stream.
	 * @throws IOException If an I/O error occurs.
	 */
	public SocketInputLog(IReplicaReplicationHandler replicaHandler) throws IOException {
		// We don't have a wrapped stream, this is a socket log!
		super(null);

		this.replicaHandler = replicaHandler;
		this.inputStream = new SocketInputStream(replicaHandler);
	}

	int count = 0;

	@Override
	protected void read(final ObjectInputStream ois, ILogHandler handler) throws IOException, LogWriteException {
		if (replicaHandler.hasReplicaFailed()) {
			throw new EOFException("Stop reading input log because replica failed");
		}

		ILogMessage msg;
		try {
			msg = read(ois);
		} catch (IOException e) {
			throw e;
		}

		final int msgType = msg.getType();
		Throwable datastoreError = null;
		try {
			// If we failed previously, the exception is non null.
			if (hasReplicaPotentiallyFailed(msgType))
				throw lastDatastoreException;

			try {
				// Forward the message to the log handler.
				handleMessage(handler, msg);
			} catch (RuntimeException | Error e) {
				onMessageForwardError(msgType, e);
				// Mark the replica as failed.
				replicaHandler.markReplicaFailed();
				throw e;
			}

		} catch (Throwable t) {
			datastoreError = t;
		}
		replicaHandler.submit(msg, datastoreError);
	}

	/**
	 * Handle the message on the log handler.
	 *
	 * @param handler The log handler to handle the message on.
	 * @param msg The message to log.
	 * @throws LogWriteException If the log exception threw.
	 * @throws IOException If an I/O exception threw.
	 */
	protected void handleMessage(ILogHandler handler, ILogMessage msg) throws LogWriteException, IOException {
		msg.forward(handler);
	}

	/**
	 * Do something when forwarding a message fails on this replica. This method is meant to be overriden.
	 *
	 * @param msgType The type of the message that produced the error.
	 * @param cause The exception that occured.
	 * @throws IOException If an I/O exception occurred.
	 */
	protected void onMessageForwardError(final int msgType, Throwable cause) throws IOException {
		lastDatastoreException = new QuartetException(
				(ReplicationUtil.isCriticalMessage(msgType) ? "Critical message:" : "Non critical message:")
				+ ReplicationUtil.getMessageTypeName(msgType)
				+ " failed on this replica",
				cause);
	}

	/**
	 * Checks if a datastore exception occured, and potentially fails the replica if that is the case.
	 *
	 * @param msgType The type of the message.
	 * @return {@code true} if the replica has failed (or if we judge we should fail it), {@code false} otherwise.
	 */
	protected boolean hasReplicaPotentiallyFailed(final int msgType) {
		if (lastDatastoreException != null) {
			// A previous message failed, fail the replica.
			replicaHandler.markReplicaFailed();
		}

		return replicaHandler.hasReplicaFailed();
	}

	// Override the getter and the setter to make them work lazily, when we need the value.
	@Override
	protected ObjectInputStream getOis() throws IOException {
		if (volatileOis == null) {
			synchronized (this) {
				if (volatileOis == null) {
					NewOISOpener iosOpener = new NewOISOpener();

					long timeout = replicaHandler.getReplicationConfiguration().getMasterTimeout();
					Future<ObjectInputStream> result = QFSPools.commonPool().submit(iosOpener);

					// Get the result of the opener asynchronously, to apply a timeout.
					try {
						volatileOis = result.get(timeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException | ExecutionException e) {
						if (LOGGER.isLoggable(Level.WARNING)) {
							LOGGER.log(Level.WARNING, "Waiting for new ObjectInputStream interrupted", e);
						}
						throw new QuartetRuntimeException("Unexpected interruption.", e);
					} catch (TimeoutException e) {
						if (LOGGER.isLoggable(Level.WARNING)) {
							LOGGER.log(Level.WARNING, "ObjectInputStream creation timed out", e);
						}
						result.cancel(true);
						EOFException eofEx = new EOFException("The master took too long to send data: we consider the log as closed.");
						eofEx.addSuppressed(e);
						throw eofEx;
					}

				}
			}
		}
		return volatileOis;

	}

	protected void setOis(ObjectInputStream ois) {
		synchronized (this) {
			volatileOis = ois;
		}
	}

	@Override
	public void close() throws IOException {
		if (volatileOis != null) {
			// Used lazily
			synchronized (this) {
				if (volatileOis != null) {
					volatileOis.close();
					// If we try to read again, since this is closed, re-create it.
					setOis(null);
				}
			}
		}
	}

	/**
	 * Class used to open a new {@link ObjectInputStream} within a defined amount of time.
	 *
	 *
	 */
	protected class NewOISOpener implements Callable<ObjectInputStream> {

		@Override
		public ObjectInputStream call() throws IOException {
			ObjectInputStream newOIS = null;
			try {
				newOIS = new ObjectInputStream(inputStream);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Could not open new ObjectInputStream", e);
				throw e;
			}
			return newOIS;
		}

	}

}
