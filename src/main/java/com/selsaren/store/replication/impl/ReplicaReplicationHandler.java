package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.log.impl.FileOutputLog;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.log.impl.OutputLog;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.IReplicationConfiguration.IReplicaReplicationConfiguration;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of {@link IReplicaReplicationHandler} interface.
 * <p>
 * Manages both transaction events from a master and the local transaction log.
 */
public class ReplicaReplicationHandler implements IReplicaReplicationHandler {

	private static final Logger LOGGER = MessagesDatastore.getLogger(ReplicaReplicationHandler.class);

	protected final Selector selector;
	protected final IReplicaReplicationConfiguration replicationConfiguration;

	/**
	 * Byte offset, within the stream received from the master, at which the last transaction
	 * message of type 258 or 8193 began.
	 */
	protected long lastTransactionByte;
	/**
	 * Total bytes received and handled so far. It is sent to the master on connect and with each
	 * acknowledgment so the master can resume from that point.
	 */
	protected long nbReceivedBytes;

	protected volatile boolean stopped = false;
	protected SocketChannel socket;
	/**
	 * Bytes read since the last submit; they are only added to nbReceivedBytes after the message
	 * is written to the log.
	 */
	protected int nbNewlyReadBytes = 0;

	/** The local log of the replica. */
	protected ILogHandler outputLog;
	protected boolean canPersistToTransactionLog;

	protected boolean replicaFailed = false;
	protected boolean masterFailed = false;

	protected Future<Void> connectMasterResult;

	/**
	 * Create the replica handler
	 *
	 * @param replicationConfiguration the replication configuration
	 *
	 * @throws IOException if an error occurs in connecting to the master
	 * @throws IOException if the socket cannot open a selector for receiving notifications
	 */
	protected ReplicaReplicationHandler(IReplicaReplicationConfiguration replicationConfiguration) throws IOException {
		// The selector is opened before connecting because connectMaster registers the socket with
		// it.
		this.selector = Selector.open();
		this.replicationConfiguration = replicationConfiguration;

		canPersistToTransactionLog = replicationConfiguration.getLogFileSelector() != null;
		if (!canPersistToTransactionLog)
			throw new QuartetRuntimeException("A log configuration is required for a replica datastore");

		try {
			// The constructor blocks until the master is reached or the configured timeout
			// expires.
			connectMaster();
		} catch (Exception e) {
			throw new IOException("Socket cannot finish connection procedure", e);
		} 
	}

	/**
	 * Creates a new {@link ReplicaReplicationHandler}
	 */
	public static ReplicaReplicationHandler newInstance(IReplicaReplicationConfiguration replicationConfiguration) throws IOException {
		return new ReplicaReplicationHandler(replicationConfiguration);
	}

	protected void onMasterConnected() throws Exception {
		this.replicationConfiguration.getListener().onMasterConnected();

		try {
			// Write the number of bytes received so far
			writeLongToSocket(nbReceivedBytes);

		} catch (IOException e) {
			fireNetworkErrorAndTryReconnect(e);
		}
	}

	/**
	 * Writes the given int value on the socket.
	 * @param i the integer to write
	 * @throws IOException if the value cannot be written
	 */	
	protected void writeIntToSocket(int i) throws IOException {

		// Four bytes in the ByteBuffer default big-endian order; the loop handles partial writes
		// on the non-blocking socket.
		ByteBuffer buf =  ByteBuffer.wrap(new byte[4]);
		buf.putInt(i);
		buf.flip();
		while (buf.hasRemaining()) {
			if (socket.write(buf) == -1) {
				throw new EOFException();
			}
		}
	}

	/**
	 * Writes the given long value on the socket.
	 * @param l the long value to write
	 * @throws IOException if the value cannot be written
	 */	
	protected void writeLongToSocket(long l) throws IOException {

		ByteBuffer buf =  ByteBuffer.wrap(new byte[8]);
		buf.putLong(l);
		buf.flip();
		while (buf.hasRemaining()) {
			if (socket.write(buf) == -1) {
				throw new EOFException();
			}
		}
	}

	/**
	 * Callback fired whenever the replica cannot communicate with the master, or the connection is cut.
	 * <p>
	 * This method calls {@link #shouldReconnect()} to see if the replica logic should
	 * try to connect to the master again: the strategy is left to users, that may for example decide to only
	 * reconnect a limited number of times.<br>
	 * In such a case, this method will try to connect in a blocking way.
	 * 
	 * @param e the exception
	 */
	protected void fireNetworkErrorAndTryReconnect(IOException e) throws IOException {

		// The old channel is closed before reconnecting because connectMaster creates a new
		// socket.
		getReplicationConfiguration().getListener().onMasterConnectionFailed(e);

		try {
			closeChannel();
		} catch (IOException e1) {
			e1.addSuppressed(e);
			throw new QuartetRuntimeException("Could not close the socket channel", e1);
		}

		if (shouldReconnect()) {

			LOGGER.log(Level.INFO, "Trying to reconnect to master.");

			try {
				// This can recurse: a failure during reconnection runs onMasterConnected again,
				// which calls this method again.
				connectMaster();
				return;
			} catch (Exception excep) {
				excep.addSuppressed(e);
				IOException eofEx = new IOException("The master has stopped functionning", excep);
				fireMasterFailed(eofEx);
				throw eofEx;
			}		
		}

		// eventually, we stop functionning
		fireMasterFailed(e);
		// Reached only when shouldReconnect returns false; the master is then marked failed.
		throw e;
	}

	/**
	 * Callback fired whenever the replica cannot communicate with the master and when the master cannot be connected anymore
	 * according to the {@link #shouldReconnect()} reconnection strategy.
	 *
	 * @param e the exception
	 */
	protected void fireMasterFailed(IOException e) {
		getReplicationConfiguration().getListener().onMasterFailed(e);
		masterFailed = true;
	}

	@Override
	public int read(final ByteBuffer buf) throws IOException {
		verifyNotStopped();

		try {
			// Waits at most 10 ms; 0 means nothing is readable yet and the caller should poll
			// again.
			if (0 == selector.select(10))
				return 0;
			
		} catch (IOException e) {
			throw new QuartetRuntimeException("Could not select channel with Selector", e);
		}
		final Set<SelectionKey> selectedKeys = selector.selectedKeys();
		Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

		while(keyIterator.hasNext()) {
			SelectionKey key = keyIterator.next();
			// Selected keys must be removed by hand or the selector reports them again on the next
			// select.
			keyIterator.remove();

			if (key.isReadable()) {
				try {
					final int nRead = doRead(buf);

					if (nRead == -1) {
						throw new EOFException("The master stopped sending data.");
					}

					nbNewlyReadBytes += nRead;
					return nRead;
				} catch (IOException e) {
					fireNetworkErrorAndTryReconnect(e);
					// Returns 0 after a reconnect so the caller reads again from the new socket.
					return 0;
				}
			}
		}

		return 0;
	}

	@Override
	public void submit(ILogMessage msg, Throwable t) throws IOException {
		verifyNotStopped();
		writeLogMessage(msg);

		switch (msg.getType()) {
		// For these message types the offset recorded is the one from before this message's bytes
		// are counted.
		case 258:
		case 8193:
			lastTransactionByte = nbReceivedBytes;
			break;
		}

		// The bytes are counted only after the message is logged, so the acknowledged total covers
		// logged data.
		nbReceivedBytes += nbNewlyReadBytes;
		nbNewlyReadBytes = 0;

		// Acknowledge the message and send the number of bytes received so far
		try {
			// The acknowledgment carries the type and whether processing succeeded, that is
			// whether t is null.
			writeIntToSocket(ReplicationUtil.makeAck(msg.getType(), t == null));
			writeLongToSocket(nbReceivedBytes);
		} catch (IOException e) {
			if(t != null) {
				e.addSuppressed(t);
			}
			fireNetworkErrorAndTryReconnect(e);
		}
	}

	protected void verifyNotStopped() {
		if (stopped)
			throw new IllegalStateException("This handler is already stopped.");
	}

	/**
	 * Cancels the {@link Selector} registration of the socket and closes it.
	 * Does nothing if the socket is not registered.
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	protected void closeChannel() throws IOException {

		// A null key means the socket was never registered, for instance after a failed
		// connection; the socket is then left unclosed.
		SelectionKey key = socket.keyFor(selector);
		if (key == null)
			return;

		key.cancel();

		ReplicationUtil.closeChannel(socket);
	}

	protected void closeSelector() throws IOException {
		// The wakeup releases any thread blocked in select before the selector is closed.
		this.selector.wakeup();
		this.selector.close();
	}

	@Override
	public void stop() throws QuartetRuntimeException {

		if (stopped)
			return;

		IOException excep = null;

		// The flag is set first so that concurrent read and submit calls fail fast while resources
		// are closed.
		stopped = true;

		if (connectMasterResult != null) {
			connectMasterResult.cancel(true);
		}

		try {
			closeChannel();
		} catch (IOException e) {
			excep = e;
		}

		try {
			closeSelector();
		} catch (IOException e) {
			if (excep == null) {
				excep = e;
			} else {
				// The selector error becomes the primary exception and the channel error is
				// attached as suppressed.
				e.addSuppressed(excep);
				excep = e;
			}
		}

		// Passing false makes the log properly closed locally because the master did not close it.
		closeLogFile(false);

		if (excep != null) {
			throw new QuartetRuntimeException("Error while stopping the replica handler", excep);
		}
	}

	@Override
	public SocketChannel getSocket() {
		return socket;
	}

	@Override
	public IReplicaReplicationConfiguration getReplicationConfiguration() {
		return replicationConfiguration;
	}

	protected void connectMaster() throws Exception {
		
		LOGGER.log(Level.INFO, "Connecting to master..");

		this.socket = ReplicationUtil.makeReplicaHandlerSocket();
		MasterConnectionTask masterReconnectionTask = new MasterConnectionTask(socket, replicationConfiguration);

		final long timeout = getReplicationConfiguration().getMasterTimeout();
		this.connectMasterResult = QFSPools.commonPool().submit(masterReconnectionTask);

		try {
			// Connection runs on the common pool so that a hung connect is bounded by the master
			// timeout.
			connectMasterResult.get(timeout, TimeUnit.MILLISECONDS);
			// Registration needs a non-blocking socket; the connection task has already switched
			// it.
			socket.register(selector, SelectionKey.OP_READ);

			onMasterConnected();

			this.connectMasterResult = null;
		} catch (InterruptedException | ExecutionException e) {

			LOGGER.log(Level.WARNING,"Waiting for new ObjectInputStream interrupted", e);

			this.connectMasterResult = null;
			throw new QuartetRuntimeException("Unexpected interruption.", e);
		} catch (TimeoutException e) {

			LOGGER.log(Level.WARNING,"ObjectInputStream creation timed out", e);

			// The task is cancelled so a late connection does not leave a socket unused.
			connectMasterResult.cancel(true);
			this.connectMasterResult = null;

			EOFException eofEx = new EOFException("The master took too long to send data: we consider the log as closed.");
			eofEx.addSuppressed(e);
			throw eofEx;
		}
	}

	@Override
	public void markReplicaFailed() {
		replicaFailed = true;
	}
	@Override
	public boolean hasReplicaFailed() {
		return replicaFailed;
	}
	@Override
	public boolean canBecomeMaster() {
		// Promotion needs a failed master, a healthy replica and a working local log.
		return masterFailed && !replicaFailed && canPersistToTransactionLog;
	}
	protected void fireLogFailure(Exception e) {
		getReplicationConfiguration().getListener().onLogFailure(e);
		// After any log failure nothing more is persisted, and this replica can no longer become
		// master.
		this.canPersistToTransactionLog = false;
		this.outputLog = null;
	}
	@Override
	public void writeLogMessage(ILogMessage msg) {

		if (!canPersistToTransactionLog) {
			return;
		}

		ensureHasFile();
		if (outputLog == null) {
			return;
		}

		try {
			msg.forward(outputLog);

			// The master closed the log file
			if (msg.getType() == 17) {
				closeLogFile(true);
			}
		} catch (LogWriteException e) {
			fireLogFailure(e);
		}
	}

	/** Ensures this log has an open file to write to */
	protected void ensureHasFile() {

		if (this.canPersistToTransactionLog) {
			if (outputLog == null) {
				Path path = replicationConfiguration.getLogFileSelector().startFile();
				try {
					// Each new file comes from the selector, so files roll over after every close.
					outputLog = new OutputLog(FileOutputLog.createObjectStream(path, false));
				} catch (IOException e) {
					fireLogFailure(e);
				}
			}
		}
	}

	protected void closeLogFile(boolean closedByMaster) {
		if (null == outputLog) 
			return;
		try {
			if (!closedByMaster) {
				outputLog.closeLog();
			}
			outputLog = null;
		} catch (LogWriteException e) {
			fireLogFailure(e);
		}
	}

	@Override
	public void fireBecomeMasterFailure(Exception e) {
		getReplicationConfiguration().getListener().onBecomeMasterFailure(e);
	}
	@Override
	public void fireBecomeMasterSuccess() {
		getReplicationConfiguration().getListener().onBecomeMasterSuccess();
	}

	/**
	 * Indicates whether this replica should reconnect to the master when connection is failed.
	 * <p>
	 * Called by {@link #fireNetworkErrorAndTryReconnect(IOException)}; subclasses can override it
	 * to trigger the reconnection following their own strategy.
	 * 
	 * @return <code>true</code> if the replica should try to reconnect; always <code>true</code> here
	 */
	protected boolean shouldReconnect() {
		return true;
	}

	protected int doRead(final ByteBuffer buf) throws IOException {
		return socket.read(buf);
	}

	/**
	 * The master connection logic as a {@link Callable}.
	 */
	protected static class MasterConnectionTask implements Callable<Void> {

		protected final SocketChannel socket;
		protected final String host;
		protected final int port;

		/**
		 * Creates the master connection logic.
		 *
		 * @param socket the socket to connect to the master
		 * @param replicationConfig the configuration giving the master host and port
		 */
		public MasterConnectionTask(SocketChannel socket, IReplicaReplicationConfiguration replicationConfig) {
			this.socket = socket;
			host = replicationConfig.getMasterHostName();
			port = replicationConfig.getPort();
		}

		@Override
		public Void call() throws Exception {
			try {
				socket.connect(new InetSocketAddress(host, port));
				// The socket is non-blocking only after connect, so connect itself blocks inside
				// the pooled task.
				socket.configureBlocking(false);
				return null;
			} catch (IOException e) {
				LOGGER.log(Level.WARNING,"Could not connect to master", e);
				throw e;
			}
		}
	}
}
