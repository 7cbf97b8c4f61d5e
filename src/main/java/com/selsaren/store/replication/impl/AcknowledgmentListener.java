package com.selsaren.store.replication.impl;

import com.selsaren.store.replication.IAcknowledgmentListener;
import com.selsaren.store.replication.IMessagesWaiter;
import com.selsaren.store.replication.IReplicaView;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Listen for acknowledgment from a replicaChannelView.
 */
public class AcknowledgmentListener extends ASelectableChannelListener implements IAcknowledgmentListener {

	/** Replication handler associated to this listener */
	protected final IReplicaView replicaView;

	/** Remaining message to acknowledge. */
	protected final AtomicReference<IMessagesWaiter> messagesWaiterRef = new AtomicReference<>(null);

	/** Snapshot lock, for intermediate fastforward. */
	protected final ReentrantLock snapshotLock = new ReentrantLock();

	/**
	 *
	 * Create a new acknowledgment listener associated to its replicaView replication handler.
	 *
	 * @param replicaView  The replica view whose socket is listened.
	 *
	 * @throws IOException    if the selector cannot be opened or the socket cannot be registered
	 *
	 */
	public AcknowledgmentListener(IReplicaView replicaView) throws IOException {
		// Listen for ready-to-read, reading of acknowledgment are non blocking
		super(replicaView.getSocket(), SelectionKey.OP_READ);
		// The constructor has already registered the replica socket for OP_READ.
		this.replicaView = replicaView;

	}

	/**
	 * Read and interpret ack
	 *
	 * @param socket the socket that is ready to be read
	 */
	protected void onReceivingReplicaAcknowledgment(SocketChannel socket) {
		// While the replica is marked failed, pending bytes are left unread until the view is
		// reset.
		if (replicaView.isReplicaFailed()) {
			// nothing to do, the handler is waiting for a reset.
			return;
		}

		try {
			int ack = replicaView.readAcknowlegment();
			onAckReceived(ack);
		} catch (IOException e) {
			// Handle network error
			notifyMessagesWaiter(true);
			replicaView.onNetworkError(e);
		}
	}

	/**
	 * Notify the message waiter about the network error or reception of new acknowledgement.
	 * <p>
	 * The counter
	 * is modified to inform that a message has been acknowledged, or an error occured meaning
	 * that all next awaited messages are considered as acknowledged.
	 *
	 * @param terminateAllWaiter Whether the waiter should considered as acknowledged, for use in
	 * case
	 * of network error, replica failed.
	 */
	protected void notifyMessagesWaiter(boolean terminateAllWaiter) {
		// Taking the snapshot lock makes acknowledgments wait while a snapshot, held between
		// beginSnapshot and endSnapshot, is in progress.
		snapshotLock.lock();
		try {
			replicaView.onNewAcknowledgment();
			if (this.messagesWaiterRef.get() != null) {
				// Has messages
				synchronized (this.messagesWaiterRef) {
					// The reference is checked again inside the monitor because setMessagesWaiter
					// may replace it between the unlocked check and the lock.
					if (this.messagesWaiterRef.get() != null) {
						IMessagesWaiter messagesWaiter = this.messagesWaiterRef.get();
						// update wait flag and counter
						if (!terminateAllWaiter) {
							messagesWaiter.onNewAcknowledgment();
						} else {
							// Mark as acknowledged any next waited messages
							messagesWaiter.terminateWait();
						}

						// If the last watched message has been acknowledged, drop the waiter
						if (messagesWaiter.getNbAwaitingMessages() == 0) {
							// The waiter is dropped once its count reaches zero, so later
							// acknowledgments do not decrement a finished waiter.
							this.messagesWaiterRef.set(null);
						}
					}
				}
			}
		} finally {
			snapshotLock.unlock();
		}
	}

	/**
	 * Interpret a received acknowledgment: report a replica failure if the acknowledgment is
	 * negative, then notify the message waiter.
	 *
	 * @param ack acknowledgment value read from socket
	 */
	protected void onAckReceived(int ack) {
		// Extract metadata
		int msgType = ReplicationUtil.getMessageType(ack);
		// A failure is reported to the view before the waiter is notified, so a woken waiter
		// already sees the replica as failed.
		boolean failed = ReplicationUtil.interpretAck(ack);

		if (failed) {
			// Construct replica fail message
			StringBuilder sb = new StringBuilder("Replica failed a ");
			if (ReplicationUtil.isBlockingMessage(msgType)) {
				sb.append("blocking message ");
			} else if (ReplicationUtil.isCriticalMessage(msgType)) {
				sb.append("critical message ");
			} else {
				sb.append("non-critical message ");
			}
			sb.append(ReplicationUtil.getMessageTypeName(msgType));

			this.replicaView.onReplicaFailed(sb.toString());
		}
		// notify message waiter
		notifyMessagesWaiter(failed);
	}

	@Override
	public void setMessagesWaiter(IMessagesWaiter waiter) {
		// This uses the same monitor as notifyMessagesWaiter, so installing a waiter never
		// interleaves with an update to the previous one.
		synchronized (this.messagesWaiterRef) {
			this.messagesWaiterRef.set(waiter);
		}
	}

	@Override
	public void beginSnapshot() {
		// This must be paired with endSnapshot on the same thread, because ReentrantLock can only
		// be unlocked by its owner.
		snapshotLock.lock();
	}

	@Override
	public void endSnapshot() {
		snapshotLock.unlock();
	}

	@Override
	protected void onNoChannelAvailable() {
		// no channel available, just verify if the replica is dead
		this.replicaView.checkReplicaDead();
	}

	@Override
	protected void handleAvalaibleChannel(SelectionKey key) {
		if (key.isReadable()) {
			onReceivingReplicaAcknowledgment((SocketChannel) key.channel());
		}
	}

	@Override
	protected void onCancelKey(SelectionKey key) {
		// A cancelled socket key means no more acknowledgments can come, so every pending message
		// counts as done.
		if (key.channel() instanceof SocketChannel) {

			// The canceled channel is the one we are listening, we also
			// notify the messageWaiter if any:
			notifyMessagesWaiter(true);
		}
	}
}
