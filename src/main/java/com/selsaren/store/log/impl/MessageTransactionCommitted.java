package com.selsaren.store.log.impl;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.log.ILogHandler;

import java.util.Objects;

/**
 * Log message committing a transaction under the epoch it created.
 */
public class MessageTransactionCommitted extends AMessageTransaction {

	/** Epoch created by the commit */
	protected final Epoch epoch;

	/**
	 * Constructor
	 * @param transactionId id of the committed transaction
	 * @param epoch epoch created by the commit
	 */
	public MessageTransactionCommitted(long transactionId, Epoch epoch) {
		super(transactionId);
		this.epoch = epoch;
	}

	@Override
	public int getType() {
		return LOG_TRANSACTION_COMMITTED;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		handler.transactionCommitted(transactionId, epoch);
	}

	@Override
	public String toString() {
		return "MessageTransactionCommitted [transaction id=" + transactionId + ", epoch=" + epoch + "]";
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(epoch);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast cannot fail, because super.equals has already rejected null and other classes
		// and && skips the cast. The epoch may be null on both sides.
		return super.equals(obj) && Objects.equals(epoch, ((MessageTransactionCommitted) obj).epoch);
	}

}
