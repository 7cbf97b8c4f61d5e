package com.selsaren.store.log;

import com.selsaren.store.log.impl.LogWriteException;

import java.util.concurrent.TimeUnit;

public interface ILogMessage {

	/**
	 * Format version of the log stream; these type codes are part of the file format, so changing
	 * one makes existing logs unreadable.
	 */
	public static final int LOG_VERSION = 2;

	/**
	 * Type codes are grouped by magnitude: 0x10 for log control, 0x100 for transaction lifecycle,
	 * 0x1000 for store changes, 0x10000 for dictionary and epoch housekeeping.
	 */
	public static final int LOG_DEFINE_SCHEMA = 0x10;
	public static final int LOG_CLOSE = 0x11;
	public static final int LOG_TRANSACTION_STARTED = 0x100;
	public static final int LOG_TRANSACTION_COMMITTED = 0x101;
	public static final int LOG_TRANSACTION_ROLLEDBACK = 0x102;
	public static final int LOG_RECORD_ADDED = 0x1000;
	public static final int LOG_RECORD_REMOVED = 0x1001;
	public static final int LOG_REMOVE_WHERE = 0x1002;
	public static final int LOG_REVERT_TO_VERSION = 0x1004;
	public static final int LOG_UPDATE_WHERE = 0x1005;
	public static final int LOG_REGISTER_UPDATE_WHERE_TRIGGER = 0x1006;
	public static final int LOG_UNREGISTER_UPDATE_WHERE_TRIGGER = 0x1007;
	public static final int LOG_DICTIONARY_UPDATE = 0x10000;
	public static final int LOG_FLUSH = 0x10001;
	public static final int LOG_EPOCH_DELETED = 0x10002;
	public static final int LOG_BRANCH_DELETED = 0x10003;
	public static final int LOG_EPOCH_MARKED = 0x10004;
	public static final int LOG_EPOCH_UNMARKED = 0x10005;

	/** Used in the two-phase commit */
	public static final int TWOPC_PREPARE_COMMIT = 0x2000;
	/**
	 * The two-phase commit codes sit in their own 0x2000 range, apart from the store change codes.
	 */
	public static final int TWOPC_DO_COMMIT = 0x2001;

	/**
	 * Returns an identifier for the type of message.
	 */
	public int getType();

	/**
	 * Forwards this message to the given log handler
	 * @param handler the handler to forward this message to
	 */
	public void forward(ILogHandler handler) throws LogWriteException;

	/**
	 * Blocks the calling thread until the message has been written to disk or
	 * sent to replicated nodes, providing there is publication.
	 * @param timeout how much time to wait for the message to be handled
	 * @param unit unit of the timeout
	 * @return whether the message has been handled
	 */
	boolean awaitHandled(long timeout, TimeUnit unit) throws InterruptedException;

	/**
	 * Called when the message has been written to disk or sent to replicated nodes
	 */
	void notifyHandled();

	/**
	 * @return whether this message has already been written to disk or sent
	 */
	boolean isHandled();
}
