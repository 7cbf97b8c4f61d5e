/*
 * Log message for a rolled-back transaction that passes the transaction id kept by
 * AMessageTransaction to the handler's transactionRolledBack, under type code 258, the same code
 * OutputLog writes for a rollback.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogHandler;

public class MessageTransactionRolledback extends AMessageTransaction {
  public MessageTransactionRolledback(long transactionId) {
    super(transactionId);
  }

  @Override
  public int getType() {
    return 258;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.transactionRolledBack(transactionId);
  }

  @Override
  public String toString() {
    return "MessageTransactionRolledback [transaction id=" + transactionId + "]";
  }
}
