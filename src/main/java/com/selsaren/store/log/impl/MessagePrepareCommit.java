package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.transaction.ITransactionInformation;

/**
 * Log message of the first phase of a two-phase commit; {@link MessageDoCommit} completes it.
 */
public class MessagePrepareCommit extends AMessageTransaction {

	/** Information on the transaction being committed */
	protected final ITransactionInformation transactionInfo;

	/**
	 * Constructor
	 * @param transactionId id of the transaction being committed
	 * @param transactionInfo information on that transaction
	 */
	public MessagePrepareCommit(long transactionId, ITransactionInformation transactionInfo) {
		super(transactionId);
		this.transactionInfo = transactionInfo;
	}

	@Override
	public int getType() {
		return TWOPC_PREPARE_COMMIT;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		// There is no equals override, so two prepare messages are equal whenever their
		// transaction ids match, whatever their information.
		handler.prepareCommit(transactionId, transactionInfo);
	}

	@Override
	public String toString() {
		// Only the branch and the shadow flag are shown, and transactionInfo must be non null
		// here.
		return "MessagePrepareCommit [transaction id=" + transactionId + ", branch=" + transactionInfo.getBranch()
				+ ", shadow=" + transactionInfo.isShadow() + "]";
	}

}
