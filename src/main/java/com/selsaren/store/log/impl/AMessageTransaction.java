package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;

/**
 * Base of the log messages that belong to a transaction: it holds the id of that transaction,
 * and two messages of the same class and transaction are equal unless a subclass compares more.
 */
public abstract class AMessageTransaction extends ALogMessage {

	/** Id of the transaction this message belongs to */
	protected final long transactionId;

	/**
	 * Constructor
	 * @param transactionId id of the transaction this message belongs to
	 */
	public AMessageTransaction(long transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public int hashCode() {
		// Folds the long into an int the same way Long.hashCode does; subclasses mix their own
		// fields into this value.
		return 31 + (int) (transactionId ^ (transactionId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so messages of different subclasses never compare
		// equal, even with the same transaction id.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return transactionId == ((AMessageTransaction) obj).transactionId;
	}

}
