package com.selsaren.store.log.impl;

import com.selsaren.store.replication.IReplicaReplicationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@link InputStream} used to read data from a master node through an input socket in for the replica. It is meant to be used through the {@link InputLog}, to replace the way it would normally
 * read the data.
 * 
 *
 */
public class SocketInputStream extends InputStream {

	/** Preallocated size of the buffer. */
	protected static final int BUFFER_SIZE = 1024;
	
	/** Constant buffer used to read from the handler. */
	protected final ByteBuffer buf;

	/** The node handler used to communicate with the master. */
	protected final IReplicaReplicationHandler replicaHandler;

	/**
	 * The constructor for the class.
	 *@param replicaHandler the node handler
	 */
	public SocketInputStream(IReplicaReplicationHandler replicaHandler) {
		this.buf = ByteBuffer.allocate(BUFFER_SIZE);
		this.replicaHandler = replicaHandler;
	}

	@Override
	public int read() throws IOException {
		int lastPos = buf.position();
		
		buf.limit(lastPos + 1);
		
		while (buf.hasRemaining()) {
			int nRead = replicaHandler.read(buf);
			if (nRead == -1) {
				return -1;
			}
		}

		buf.position(lastPos);
		
		int result = buf.get() & 0xFF;
		
		buf.clear();
		
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int lastPos = buf.position();

		buf.limit(lastPos + len);
		
		while (buf.hasRemaining()) {
			int n = replicaHandler.read(buf);
			if (n == -1) {
				return -1;
			}			
		}
		
		buf.position(lastPos);
		buf.get(b, off, len);
		
		buf.clear();
		
		return len;
	}
}
