package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.replication.IReplicaConnectionListener;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link ASelectableChannelListener} waiting for replica connections.<br/>
 * Forwards connection requests to {@link IMasterReplicationHandler#onNewReplicaConnectionRequest(ServerSocketChannel)}.
 */
public class ReplicaConnectionListener extends ASelectableChannelListener implements
	IReplicaConnectionListener {

	/**
	 * Only used to log failed connection requests; they are not rethrown, so the listener keeps
	 * accepting.
	 */
	private static final Logger LOGGER = MessagesDatastore.getLogger(ReplicaConnectionListener.class);

	protected final IMasterReplicationHandler masterHandler;
	protected final ServerSocketChannel serverSocket;

	/**
	 * Construct a {@link IReplicaConnectionListener}. The given handler is notified of connection requests.
	 * 
	 * @param masterHandler the {@link IMasterReplicationHandler} handling events from the listener
	 * @param server a {@link ServerSocketChannel}
	 * @throws IOException if an I/O error occurs
	 */
	public ReplicaConnectionListener(MasterReplicationHandler masterHandler, ServerSocketChannel server) throws IOException {

		// Registers for accept events only, so handleAvalaibleChannel sees acceptable keys only.
		super(server, SelectionKey.OP_ACCEPT);
		this.masterHandler = masterHandler;
		this.serverSocket = server;
	}

	/**
	 * Notifies the master that a replica wants to connect.
	 * 
	 * @param server the server waiting for the replica connection.
	 */
	protected void onNewReplicaConnection(ServerSocketChannel server) {

		try {
			masterHandler.onNewReplicaConnectionRequest(server);
		} catch (IOException e) {
			// One failed replica connection is logged and dropped so that it does not stop the
			// accept loop.
			LOGGER.log(Level.WARNING,"Could not connect to replica datastore", e);
		}
	}

	@Override
	public void stop() throws QuartetRuntimeException {

		// The server socket is closed in finally so it is released even when the base stop throws.
		try {
			super.stop();
		} finally {
			try {
				ReplicationUtil.closeChannel(serverSocket);
			} catch (IOException e) {
				// If the base stop also threw, this exception replaces that one.
				throw new QuartetRuntimeException("Could not close the server socket", e);
			}
		}
	}

	@Override
	protected void handleAvalaibleChannel(SelectionKey key) {

		// Checked again because a key can be selected without being acceptable, for instance after
		// cancellation.
		if (key.isAcceptable()) {
			onNewReplicaConnection((ServerSocketChannel) key.channel());
		}
	}

	@Override
	protected void onNoChannelAvailable() {
		// Nothing to do
	}

	@Override
	protected void onCancelKey(SelectionKey key) {
		// Nothing to do
	}
}
