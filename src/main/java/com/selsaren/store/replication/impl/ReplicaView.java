package com.selsaren.store.replication.impl;

import com.selsaren.store.replication.IAcknowledgmentListener;
import com.selsaren.store.replication.ILogFastForwarder;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.replication.IMessagesWaiter;
import com.selsaren.store.replication.IReplicaView;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of {@link IReplicaView}
 *
 */
public class ReplicaView implements IReplicaView {

	/** The socket that is use to communicate with the replica */
	protected final SocketChannel socket;
	
	/** Flag that indicate whether this replica view is on fast forward mode  */
	protected final AtomicBoolean onFastForward = new AtomicBoolean(false);
	
	/** The number of messages that is awaited */
	protected final AtomicInteger nbAwaitingMessages = new AtomicInteger(0); 
	
	/** Byte Buffer that are long size */
	protected final ByteBuffer longBuf = ByteBuffer.allocate(Long.BYTES);
	
	/** Byte Buffer that are int size */
	protected final ByteBuffer intBuf = ByteBuffer.allocate(Integer.BYTES);
	
	/** The acknowledgment listener */
	protected final IAcknowledgmentListener acknowledgmentListener;
	
	/** The master replication handler */
	protected final IMasterReplicationHandler masterHandler; 
	
	/** The dead timeout */
	protected final long replicaDeadTimeout;
	
	/** The log fast forwarder */
	protected final ILogFastForwarder logFastforwarder;
	
	/** The executor for this replica view */
	protected final ExecutorService executor = 
			Executors.newFixedThreadPool(2, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "qfs-replication-replica-view");
					t.setDaemon(true); // This thread will not prevent the program from exiting.
					return t;
				}
			});
	
	/** Flag that indicates whether this replica view is stopped */
	protected final AtomicBoolean stop = new AtomicBoolean(false); 
	
	/** The number of bytes the replica reports as received */
	protected volatile long nbReceivedBytes = 0;
	
	/** Flag that indicates whether the replica is failed */
	protected volatile boolean replicaFailed = false;
	
	/** The last acknowledgment time stamp */
	protected volatile long lastAckTimeStamp;
	
	/** The message waiter */
	protected volatile IMessagesWaiter messagesWaiter;
	
	/** Flag that indicates whether the replica is out of sync */
	protected boolean outOfSyncFlag = false;

	/** Flag that indicates whether the replica is newly connected */
	protected boolean newConnected = true;

	/**
	 * Constructor of <i>ReplicaView</i>
	 *
	 * @param masterHandler
	 * @param socket
	 * @throws IOException
	 */
	public ReplicaView(final IMasterReplicationHandler masterHandler, final SocketChannel socket) throws IOException {
		this.masterHandler = masterHandler;
		this.socket = socket;
		this.replicaDeadTimeout = masterHandler.getReplicationConfiguration().getReplicaDeadTimeout();
		this.logFastforwarder = createLogFastForwarder(masterHandler);
		// The replica first sends, as one big-endian long, how many log bytes it already holds;
		// this blocks until those 8 bytes arrive and throws EOFException if the stream ends first.
		this.readNbReceivedBytes();
		acknowledgmentListener = new AcknowledgmentListener(this); 
		executor.execute(acknowledgmentListener);
		// Every new view starts in fast forward mode, so live writes are discarded until the log
		// fast forwarder has caught the replica up.
		beginFastforward();
	}
	
	@Override
	public boolean hasReplicaReceivedAllTransactionLog() {
		final long nbBytesOnTransactionLog = this.masterHandler.getNbBytesOnTransactionLog();
		return this.nbReceivedBytes == nbBytesOnTransactionLog;
	}
	
	@Override
	public boolean isOnFastForwardMode() {
		return onFastForward.get();
	}
	
	@Override
	public boolean isStopped() {
		return stop.get();
	}
	
	@Override
	public void stop() throws QuartetRuntimeException {
		if (!stop.compareAndSet(false, true)) {
			return; // Return if this replica view is already stopped
		}
		try {
			try {
				// A linger time of zero makes close drop unsent data and reset the connection
				// instead of waiting for a graceful shutdown.
				socket.setOption(StandardSocketOptions.SO_LINGER, 0);
				ReplicationUtil.closeChannel(socket);
			} catch (IOException e) {
				throw new QuartetRuntimeException("Could not close the socket", e);
			}
		} finally {
			// The nested finally blocks make sure the listener is stopped and the executor shut
			// down even when closing the socket throws.
			try {
				acknowledgmentListener.stop();
			} finally {
				executor.shutdown();
				try {
					// Waits at most 10 seconds for the listener and fast forwarder tasks before
					// interrupting them.
					if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
						executor.shutdownNow();
					}
				} catch (InterruptedException e) {
					throw new QuartetRuntimeException("Executor shutdown was interrupted", e);
				}					
			}
		}
		
	}

	@Override
	public void setOutOfSyncFlag(final boolean value) {
		outOfSyncFlag = value;
	}

	@Override
	public boolean isOutOfSync() {
		return outOfSyncFlag;
	}
	
	@Override
	public int write(final ByteBuffer buf) throws IOException {
		final int nWrite = buf.remaining();
		// While stopped or fast forwarding, the buffer is consumed and its full length reported,
		// so callers see a complete write although nothing reaches the socket.
		if (isStopped() || isOnFastForwardMode()) {
			buf.position(buf.limit());
			return nWrite;
		} 
		return socket.write(buf);
	}

	@Override
	public SocketChannel getSocket() {
		return this.socket;
	}

	/**
	 * Helper function allowing to read the number of received bytes
	 * 
	 * @throws IOException
	 */
	protected void readNbReceivedBytes() throws IOException {
		longBuf.clear();
		while (longBuf.hasRemaining()) {
			if (this.socket.read(longBuf) == -1) {
				throw new EOFException();
			}
		}
		longBuf.flip();
		this.nbReceivedBytes = longBuf.getLong();
		this.lastAckTimeStamp = System.nanoTime();
	}

	@Override
	public int readAcknowlegment() throws IOException {
		// An acknowledgment is a 4-byte int followed by an 8-byte received-bytes count; both are
		// read in full before the int is returned.
		intBuf.clear();
	    while (intBuf.hasRemaining()) {
	    	if (this.socket.read(intBuf) == -1) {
	    		throw new EOFException();
	    	}
	    }
	    // The long is read before the int buffer is flipped, and it also refreshes the last
	    // acknowledgment time used by checkReplicaDead.
	    readNbReceivedBytes();
	    intBuf.flip(); 
	    return intBuf.getInt();
	}
	
	@Override
	public long getNbReceivedBytes() {
		return nbReceivedBytes;
	}

	@Override
	public void unmarkNewConnected() {
		newConnected = false;
	}

	@Override
	public boolean isNewConnected() {
		return newConnected;
	}

	@Override
	public void setMessagesWaiter(final IMessagesWaiter messagesWaiter) {
		// A waiter is not installed once the view is stopped or failed, because markReplicaFailed
		// has already released the previous one.
		if (isStopped() || isReplicaFailed()) {
			return;
		}
		this.messagesWaiter = messagesWaiter;  // Atomic set, no need to synchronize
		this.acknowledgmentListener.setMessagesWaiter(messagesWaiter);
	}

	@Override
	public boolean hasReplicaProcessedLastTransaction() {
		return getNbAwaitingMessages() == 0;
	}

	@Override
	public boolean isReplicaFailed() {
		return replicaFailed;
	}
	
	@Override
	public void onNewMessageToWait() {
		nbAwaitingMessages.incrementAndGet();
	}

	@Override
	public void onNewAcknowledgment() {
		nbAwaitingMessages.decrementAndGet();
	}

	@Override
	public void resetMessageCounter() {
		nbAwaitingMessages.set(0);
	}

	@Override
	public int getNbAwaitingMessages() {
		return nbAwaitingMessages.get();
	}
	
	@Override
	public boolean awaitReplica(final long timeout) throws InterruptedException {
		if (isStopped() || isReplicaFailed()) {
			return false; // Don't wait for the dead.
		} 
		// Throws NullPointerException if no messages waiter has been set yet.
		return messagesWaiter.awaitMessages(timeout);
	}

	@Override
	public void onNetworkError(final IOException cause) {
		// Constraints of this method are that is must be robust and that is must stop the replica view
		markReplicaFailed();
		this.masterHandler.fireNetworkError(cause);
		stop();
	}

	@Override
	public void onReplicaFailed(final String cause) {
		// Constraints of this method are that is must be robust and that is must stop the replica view
		markReplicaFailed();
		this.masterHandler.fireReplicaFailed(cause);
		stop();
	}

	@Override
	public void checkReplicaDead() {
		if (isStopped() || isReplicaFailed() || hasReplicaReceivedAllTransactionLog()) {
			return; // Can't fail. 
		}
		// Uses nanoTime so that changes to the wall clock do not affect the measured time since
		// the last acknowledgment.
		final long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastAckTimeStamp);
		// The replica is declared dead only in fast forward mode; outside it, a silent replica is
		// detected through awaitReplica timeouts instead.
		if (elapsed > replicaDeadTimeout && isOnFastForwardMode()) {
			onReplicaFailed("Replica is not sending acknowledgment for more than " + replicaDeadTimeout +  "ms");
		}
	}

	/**
	 * Helper method allowing to mark the replica as failed
	 */
	protected void markReplicaFailed() {
		// Terminating the current wait releases any thread blocked in awaitReplica before the
		// failed flag is set.
		if (this.messagesWaiter != null) {
			this.messagesWaiter.terminateWait();
		}
		replicaFailed = true;
	}

	@Override
	public boolean snapshotAwaitingMessageQueue() {
		// Holding the listener's snapshot section keeps acknowledgments from changing the counter
		// between reading it and installing the new waiter.
		acknowledgmentListener.beginSnapshot();
		try {
			if (isStopped() || isReplicaFailed() || isOnFastForwardMode()) {
				return false;
			}
			int nbAwaitingMessages = getNbAwaitingMessages();
			nbAwaitingMessages = nbAwaitingMessages < 0 ? 0 : nbAwaitingMessages; // A negative counter is waited on as zero
			setMessagesWaiter(new MessagesWaiter(nbAwaitingMessages));
			return true;
		} finally {
			acknowledgmentListener.endSnapshot();
		}
	}

	@Override
	public boolean beginFastforward() {
		if (isStopped() || isReplicaFailed()) {
			return false;
		}
		// The compare-and-set ensures only one fast forwarder task is started even when several
		// threads call this at once.
		if (this.onFastForward.compareAndSet(false, true)) {
			this.logFastforwarder.reset();
			executor.execute(this.logFastforwarder);
			return true;
		}
		return false;
	}

	@Override
	public boolean endFastforward() {
		if (this.onFastForward.compareAndSet(true, false)) {
			this.logFastforwarder.stop();
			return true;
		}
		return false;
	}
	
	/**
	 * Helper function that is allowing to override the log fast forwarder
	 * 
	 * @param masterHandler
	 * @return - a new instance of log fast forwarder
	 */
	protected ILogFastForwarder createLogFastForwarder(final IMasterReplicationHandler masterHandler) {
		return new LogFastForwarder(masterHandler, this);
	}
}
