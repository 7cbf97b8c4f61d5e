/*
 * Carries a replication failure message and optional cause, along with the socket channel involved
 * when one is supplied, which callers read back through getSocket.
 */
package com.selsaren.store.replication.impl;

import com.syvirel.fwk.QuartetException;

import java.nio.channels.SocketChannel;

/**
 * An exception that can occur while replicating.
 *
 */
public class ReplicationException extends QuartetException {

	private static final long serialVersionUID = -7482963543542755403L;
	/**
	 * Null when built by the message-only or message-and-cause constructors.
	 */
	protected final SocketChannel socket;


    public ReplicationException(String message, Throwable cause) {
    	this(message, null, cause);
    }

	public ReplicationException(String message) {
		super(message);
		socket = null;
	}

	public ReplicationException(String message, SocketChannel socket, Throwable cause) {
		super(message, cause);
		this.socket = socket;
	}

	/**
	 * May return null, so check before using the channel.
	 */
	public SocketChannel getSocket() {
		return socket;
	}
}
