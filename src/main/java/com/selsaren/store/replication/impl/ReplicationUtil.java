package com.selsaren.store.replication.impl;

import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.ReplayException;
import com.selsaren.store.log.impl.CountingLogFileSelector;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.List;

/**
 * Consolidates various utility and helpers functions. 
 *
 */
public final class ReplicationUtil {

	/**  Minimum port number */
	public static final int MIN_PORT_NUMBER = 1;
	
	/** Maximum port number */
	public static final int MAX_PORT_NUMBER = 65535;

	/** Failure mask for the acknowledgment */
	public static final int FAILURE_MASK = 655360;

	/**
	 * Constructor
	 * 
	 * @throws UnsupportedOperationException 
	 */
	private ReplicationUtil() {
		throw new UnsupportedOperationException("This class is not meant to be instantiated.");
	}

	/**
	 * Return true whenever the given message type is a critical message
	 * False otherwise.
	 * 
	 * @param msgType
	 * @return - true whenever it is critical otherwise false
	 */
	public static boolean isCriticalMessage(int msgType) {
		switch (msgType) {
		// Types commented Fall through also return true; the comment marks only the missing name.
		case 16:		// DEFINE_SCHEMA
		case 256:		// TRANSACTION_STARTED
		case 257:		// Fall through
		case 258:		// TRANSACTION_ROLLEDBACK
		case 4100:		// REVERT_TO_VERSION
		case 8192:		// PREPARE_COMMIT
		case 8193:		// DO_COMMIT
		case 65536:		// DICTIONARY_UPDATE
		case 65538:		// EPOCH_DELETED
		case 65539:		// BRANCH_DELETED
		case 65540:		// EPOCH_MARKED
		case 65541:		// EPOCH_UNMARKED
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Return true whenever the given message type is a blocking message
	 * False otherwise.
	 * 
	 * @param msgType
	 * @return - true whenever it is blocking otherwise false
	 */
	public static boolean isBlockingMessage(int msgType) {
		// Every blocking type is also listed as critical.
		switch (msgType) {
		case 258:		// TRANSACTION_ROLLEDBACK
		case 8192:		// PREPARE_COMMIT
		case 8193:		// DO_COMMIT
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Create an acknowledgment message with a given type and status
	 * 
	 * @param msgType
	 * @param success
	 * @return - an int that represent the acknowledgment message  
	 */
	public static int makeAck(final int msgType, final boolean success) {
		// A failed ack is the type with the FAILURE_MASK bits ORed in, for example 8193 becomes
		// 8193 | 655360 = 663553; getMessageType removes them again.
		return success ? msgType : msgType | FAILURE_MASK;
	}
	
	/**
	 * Return the message type contains in a given acknowledgment of integer. 
	 * 
	 * @param ack
	 * @return - the message type
	 */
	public static int getMessageType(final int ack) {
		// This only recovers the type when the type shares no bits with FAILURE_MASK.
		return ack & ~FAILURE_MASK;
	}
	
	/**
	 * Return true whenever a given acknowledgment carries the failure mask
	 * 
	 * @param ack
	 * @return - true whenever the failure mask is set in the given acknowledgment, otherwise false
	 */
	public static boolean interpretAck(final int ack) {
		// All mask bits must be set, so a type sharing only some bits with the mask is not read as
		// a failure.
		return (ack & FAILURE_MASK) == FAILURE_MASK;
	}

	/**
	 * Helper function used to display the name of a given message type.
	 * 
	 * @param msgType
	 * @return - the name of a given message type 
	 */
	public static String getMessageTypeName(final int msgType) {
		switch (msgType) {
		case 4101: 		return "UWP";
		case 4098: 		return "RWP";
		case 17: 		return "LOG_CLOSED";
		case 4096: 		return "RECORD_ADDED";
		case 4097: 		return "RECORD_REMOVE";
		case 4102: 		return "UWP_REGISTERED";
		case 4103: 		return "UWP_UNREGISTERED";
		case 16: 		return "DEFINE_SCHEMA";
		case 258: 		return "TRANSACTION_ROLLEDBACK";
		case 8192: 		return "PREPARE_COMMIT";
		case 8193: 		return "DO_COMMIT";
		case 65540: 	return "EPOCH_MARKED";
		case 65541: 	return "EPOCH_UNMARKED";
		case 65538: 	return "EPOCH_DELETED";
		case 65539: 	return "BRANCH_DELETED";
		case 65536: 	return "DICTIONARY_UPDATE";
		case 4100: 		return "REVERT_TO_VERSION";
		case 256: 		return "TRANSACTION_STARTED";
		// Types without a name here, including those not listed as critical, make this method
		// throw instead of returning a fallback name.
		default : throw new IllegalArgumentException("Unsupported message type: " + msgType);
		}	
	}

	/**
	 * Returns a {@link ServerSocketChannel} on a given port
	 * 
	 * @param port
	 * @return - a server socket channel
	 * @throws IOException
	 */
	public static ServerSocketChannel makeMasterHandlerSocket(final int port ) throws IOException {
		final ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.socket().setReuseAddress(true);
		serverSocketChannel.socket().bind(new InetSocketAddress(port));
		// Non-blocking mode is set after binding, so bind errors show up as exceptions here.
		serverSocketChannel.configureBlocking(false);
		return serverSocketChannel;
	}
	
	/**
	 * Get the first available port following a given starting port
	 * 
	 * @param starting
	 * @return - the first available port
	 */
	public static int getAvailablePort(final int starting) {
		int port = starting;
		// Goes through ports one by one; once past MAX_PORT_NUMBER portAvailable throws
		// IllegalArgumentException instead of looping forever.
		while (!portAvailable(port)) {
			port++;
		}
		return port;
	}
	
	/**
	 * Returns a {@link SocketChannel}
	 * 
	 * @return a socket channel
	 * @throws IOException
	 */
	public static SocketChannel makeReplicaHandlerSocket() throws IOException {
		return SocketChannel.open();
	}

	/**
	 * Helper method used to close a channel
	 * 
	 * @param socket
	 * @throws IOException
	 */
	public static void closeChannel(ServerSocketChannel socket) throws IOException {
		// Spins until the socket reports closed, so callers can rely on it being closed when this
		// returns.
		socket.socket().close();
		while (!socket.socket().isClosed()) {
		}
	}
	
	/**
	 * Helper method used to close a channel
	 * 
	 * @param socket
	 * @throws IOException
	 */
	public static void closeChannel(SocketChannel socket) throws IOException {
		socket.socket().close();
		while (!socket.socket().isClosed()) {
		}
	}
	
	/**
	 * Helper method used to know if a port is available 
	 * 
	 * @param port
	 * @return - true if the port is available other false 
	 */
	public static boolean portAvailable(final int port) {
		if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid port: " + port);
		}
		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			// A port counts as free only when both a TCP and a UDP socket can bind to it.
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			// The finally block closes both probe sockets before this value is returned, freeing
			// the port again.
			return true;
		} catch (IOException e) {
			// The port is already in use
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Helper method used to get the number of bytes contain in a transaction log.
	 * 
	 * @param logConfiguration
	 * @return - the number of bytes contain in a transaction log.
	 * @throws IOException
	 */
	public static long getBytesOnTransactionLog(final ILogConfiguration logConfiguration) throws IOException {
		final ILogFileSelector logFileSelector = new CountingLogFileSelector(logConfiguration);
		final List<Path> logFiles;
		try {
			logFiles = logFileSelector.getReplayPaths();
		} catch (ReplayException e) {
			throw new IOException("Could not access log files", e);
		}
		long bytes = 0;
		for (Path file : logFiles) {
			// A file that cannot be read adds 0, since File.length returns 0 in that case.
			bytes+= file.toFile().length();
		}
		return bytes;
	}
}
