package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogHandler;

import java.util.Arrays;

/**
 * Log message starting a transaction on the given stores.
 */
public class MessageTransactionStarted extends AMessageTransaction {

	/** Ids of the stores involved in the transaction */
	protected final int[] storeIds;

	/**
	 * Constructor
	 * @param transactionId id of the new transaction
	 * @param storeIds ids of the stores involved in the transaction
	 */
	public MessageTransactionStarted(long transactionId, int[] storeIds) {
		super(transactionId);
		this.storeIds = storeIds;
	}

	@Override
	public int getType() {
		return LOG_TRANSACTION_STARTED;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		handler.startTransaction(transactionId, storeIds);
	}

	@Override
	public String toString() {
		return "MessageTransactionStarted [transaction id=" + transactionId + ", storeIds=" + Arrays.toString(storeIds) + "]";
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Arrays.hashCode(storeIds);
	}

	@Override
	public boolean equals(Object obj) {
		// Arrays.equals compares content and order, so {1, 2} and {2, 1} differ. The array is kept
		// as given, so later changes by the caller change the message's equality and hash.
		return super.equals(obj) && Arrays.equals(storeIds, ((MessageTransactionStarted) obj).storeIds);
	}

}
