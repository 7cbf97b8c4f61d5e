package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.replication.IReplicaConnectionListener;
import com.selsaren.store.replication.IReplicaView;
import com.selsaren.store.replication.IReplicationConfiguration;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the replica connection and the log receiving.
 */
public class MasterReplicationHandler implements IMasterReplicationHandler {
	/** Logger */
	private static final Logger LOGGER = MessagesDatastore.getLogger(MasterReplicationHandler.class);

	/** Internal socket for replication */
	protected final ServerSocketChannel serverSocket;

	/** Replication configuration */
	protected final IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration;

	/** Total number of bytes written onto the log */
	protected final LongAdder nbBytesOnTransactionLog = new LongAdder();

	/** The listener that handles server socket connections */
	protected final IReplicaConnectionListener replicaConnectionListener;

	/** The Executor which runs the thread listening for new replica connections. */
	protected final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			// A daemon thread keeps the listener from blocking JVM shutdown if stop() is never
			// called.
			Thread t = new Thread(r, "qfs-replication-connection-listener");
			t.setDaemon(true);
			return t;
		}
	});

	/** Flag to know whether the MasterReplicationHandler is stopped */
	protected volatile boolean stop = false;

	/** Flag to know whether the MasterReplicationHandler is started */
	protected volatile boolean started = false;

	/** Used by the replica connection listener to notify an accepted replica */
	protected volatile IReplicaView replicaView;

	/** Last blocking message type received. */
	protected int currentBlockingMessage;

	/**
	 * Create a new replication handler associated to the replication configuration.
	 *
	 * @param serverSocket                  The socket to use for the replication.
	 * @param replicationConfiguration      The replication configuration.
	 * @param nbBytesOnTransactionLog       Total number of bytes in the log.
	 * @throws IOException                  If the socket cannot be configured
	 */
	protected MasterReplicationHandler(
			ServerSocketChannel serverSocket,
			IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration,
			long nbBytesOnTransactionLog) throws IOException {

		this.replicationConfiguration = replicationConfiguration;

		this.serverSocket = serverSocket;
		// replica connection are listen in non blocking network
		this.serverSocket.configureBlocking(false);
		// The listener is only created here; it starts running when start() hands it to the
		// executor.
		this.replicaConnectionListener = createReplicaConnetionListener(serverSocket);

		// Set the number of bytes of the log
		if (nbBytesOnTransactionLog > 0) {
			this.nbBytesOnTransactionLog.add(nbBytesOnTransactionLog);
		}
	}

	/**
	 * Create a new instance of a {@link MasterReplicationHandler} to handle the replication.
	 *
	 * @param replicationConfiguration      The configuration for the replica.
	 * @param nbBytesOnTransactionLog       The size of the log.
	 * @return This new instance.
	 * @throws IOException if there is a network problem.
	 */
	public static MasterReplicationHandler newInstance(
			IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration,
			long nbBytesOnTransactionLog) throws IOException {

		// Open Channel
		ServerSocketChannel server = ReplicationUtil.makeMasterHandlerSocket(replicationConfiguration.getPort());
		return new MasterReplicationHandler(server, replicationConfiguration, nbBytesOnTransactionLog);
	}

	/**
	 * Create a new instance of a {@link MasterReplicationHandler} to handle the replication.
	 *
	 * @param replicationConfiguration      The configuration for the replica.
	 * @return This new instance.
	 * @throws IOException if there is a network problem.
	 */
	public static MasterReplicationHandler newInstance(
			IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration) throws IOException {

		return newInstance(replicationConfiguration, 0L);
	}

	/** The replication can only be started once. */
	public void start() {
		// started is volatile but not guarded by a lock, so start() is meant to be called from one
		// thread.
		if (!this.started) {
			this.started = true;
			executor.execute(this.replicaConnectionListener);
		}
	}

	/** Configure all listeners for the beginning of the fast forwarding. */
	protected void beginFastForwarding() {
		if (this.stop) {
			// Once stopped, fast forward must not be performed.
			return;
		}
		// The volatile field is read into a local once, because a network error can set it to null
		// concurrently.
		IReplicaView replica = this.replicaView;
		if (replica != null && replica.beginFastforward()) {
			this.replicationConfiguration.getListener().onFastForwardStarted();
		}
	}

	/** Configure all listeners for the stop of the fast forwarding. */
	protected void endFastForwarding() {
		IReplicaView replica = this.replicaView;
		if (replica != null && replica.endFastforward()) {
			this.replicationConfiguration.getListener().onFastForwardEnded();
		}
	}

	@Override
	public synchronized void fireNetworkError(Exception e) {
		// Only the first error for a connection is reported; clearing replicaView makes later
		// calls do nothing and lets a new replica connect.
		if (this.replicaView != null) {
			this.replicaView = null;
			this.replicationConfiguration.getListener().onReplicaConnectionFailed(e);
		}
	}

	@Override
	public synchronized void fireReplicaFailed(String cause) {
		if (this.replicaView != null) {
			this.replicaView = null;
			this.replicationConfiguration.getListener().onReplicaFailed(cause);
		}
	}

	/** Fires the event to flag the replica has fallen out of sync. */
	protected void fireReplicaOutOfSync() {

		IReplicaView replica = this.replicaView;
		if (replica != null) {
			replica.setOutOfSyncFlag(true);
			this.replicationConfiguration.getListener().onReplicaOutOfSync();
		}
	}

	@Override
	public synchronized void onNewReplicaConnectionRequest(ServerSocketChannel server) throws IOException {
		// Only one replica is accepted at a time; while one is attached, a pending connection is
		// not accepted here.
		if (this.replicaView == null) {
			// Accept the new connection
			SocketChannel socket = server.accept();
			socket.configureBlocking(false);
			IReplicaView replica = createReplicaView(socket);

			this.replicationConfiguration.getListener().onReplicaConnected();

			// Check if we were able to go into fastforward mode
			if (replica.isOnFastForwardMode()) {
				this.replicationConfiguration.getListener().onFastForwardStarted();
			}

			// Assign it to the replica
			this.replicaView = replica;
		}
	}

	/** Set {@link #currentBlockingMessage} to the correct value. */
	protected void onNewBlockingMessage(int msgType) {
		this.currentBlockingMessage = msgType;
	}

	@Override
	public void awaitMessagesAcknowledgment() {
		IReplicaView replica = this.replicaView;
		if (replica == null) {
			return;
		}

		// This takes a snapshot of the pending count that awaitReplica then waits on.
		if (!replica.snapshotAwaitingMessageQueue()) {
			// We have no messages to wait for
			return;
		}
		if (replica.isOutOfSync()) {
			// Nothing to do, we will wait for him when fast forwarding
			return;
		}

		try {
			long masterWaitTime = this.replicationConfiguration.getReplicaDelayedTimeout();
			// The timeout is the configured delayed timeout in milliseconds, 10000 by default.
			if (!replica.awaitReplica(masterWaitTime)) {
				// Case #1 timeout exceeded => out of sync, unless the replica failed
				if (!replica.isReplicaFailed()) {
					fireReplicaOutOfSync();
				}
			} else if (!replica.isReplicaFailed() && this.currentBlockingMessage != 8192) {
				// Case #2 well done replica
				replica.resetMessageCounter();
			}
			// Case #3 if replica failed, nothing is done here
		} catch (InterruptedException e) {
			throw new QuartetRuntimeException("Could not wait for blocking message acknowledgment", e);
		}
	}

	/** Process a new transaction-started message. */
	protected void onNewTransactionStartedMessage() {
		IReplicaView replica = this.replicaView;
		if (replica == null) {
			return;
		}

		// During fastforward, a new transaction is the point where the end of fastforward is
		// checked.
		if (replica.isOnFastForwardMode()) {
			if (replica.hasReplicaReceivedAllTransactionLog()) {

				// End fast forward
				endFastForwarding();
				// The counter is reset so messages sent during fastforward are not waited on
				// afterwards.
				replica.resetMessageCounter(); // To not have it wait for the replica again
			}
		} else if (replica.isOutOfSync()) {
			// Either the replica has caught up on its own, or the fast forward starts
			if (replica.hasReplicaProcessedLastTransaction()) {
				LOGGER.log(Level.FINE, "Replica was delayed but managed to catch up");
			} else {
				LOGGER.log(Level.FINE, "Replica was delayed, Fastforward starts now");
				beginFastForwarding();
			}

			// replica is no longer out of sync
			replica.setOutOfSyncFlag(false);
		}
	}

	@Override
	public void expect(int msgType) throws LogWriteException {
		verifyNotStopped();
		IReplicaView replica = this.replicaView;
		if (replica == null) {
			return;
		}

		// Transaction-started message
		if (msgType == 256) {
			onNewTransactionStartedMessage();

		}
		// In fastforward mode no message is counted as awaiting an acknowledgment.
		if (!replica.isOnFastForwardMode()) {
			if (ReplicationUtil.isBlockingMessage(msgType)) {
				onNewBlockingMessage(msgType);
			}
			replica.onNewMessageToWait();
		} // else we are in fast forward mode, replica acknowledgment is not needed.
	}

	@Override
	public int write(ByteBuffer buf) {
		verifyNotStopped();
		int written = buf.remaining();

		IReplicaView replica = this.replicaView;
		if (replica != null) {
			while (buf.hasRemaining()) {
				try {
					// Writing goes through the replica view, which may write only part of the
					// buffer, so it loops until the buffer is empty.
					replica.write(buf);
				} catch (IOException e) {
					fireNetworkError(e);
					// A write error has occurred, end immediately
					buf.position(buf.limit());
				}
			}
		} else {
			// no replica connected, end immediately
			buf.position(buf.limit());
		}
		// The log size grows by the full buffer even when no replica is attached or sending fails,
		// because fastforward offsets are measured against this total.
		this.nbBytesOnTransactionLog.add(written);

		return written;
	}

	/** Throw an exception if the handler has already been stopped. */
	protected void verifyNotStopped() throws IllegalStateException {
		if (this.stop) {
			throw new IllegalStateException("This handler is already stopped");
		}
	}

	/*
	 * Implementation note: each cleanup step is attempted regardless of whether the previous
	 * one failed, so that all the resources are released.
	 */
	@Override
	public void stop() throws QuartetRuntimeException {
		if (this.stop) {
			return;
		}
		// The flag is set first so write() and expect() reject calls during shutdown.
		this.stop = true;

		// Shutdown the replicaChannelView listener 1st otherwise a connection might be established
		// while we stop the handler
		try {
			this.replicaConnectionListener.stop();
		} finally {
			try {
				// Then replicaChannelView connection
				IReplicaView replica = this.replicaView;
				if (replica != null) {
					endFastForwarding();
					replica.stop();
				}
			} finally {
				// finally try to shutdown the executor properly
				this.executor.shutdown();
				try {
					// The executor gets up to 10 seconds to finish before its thread is
					// interrupted.
					if (!this.executor.awaitTermination(10L, TimeUnit.SECONDS)) {
						// Terminate everything with force
						this.executor.shutdownNow();
					}
				} catch (InterruptedException e) {
					throw new QuartetRuntimeException("Executor shutdown was interrupted", e);
				}
			}

		}
	}

	@Override
	public IReplicationConfiguration.IMasterReplicationConfiguration getReplicationConfiguration() {
		return replicationConfiguration;
	}

	@Override
	public long getNbBytesOnTransactionLog() {
		return this.nbBytesOnTransactionLog.longValue();
	}

	protected IReplicaView createReplicaView(SocketChannel socket) throws IOException {
		// This is an overridable factory used when a connection is accepted while holding the
		// handler's monitor.
		return new ReplicaView(this, socket);
	}

	protected ReplicaConnectionListener createReplicaConnetionListener(ServerSocketChannel serverSocket) throws IOException {
		return new ReplicaConnectionListener(this, serverSocket);
	}

}
