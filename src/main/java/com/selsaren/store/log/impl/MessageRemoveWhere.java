/*
 * Transactional log message that deletes, from one store, every record matching a condition;
 * LogReplayer compiles the condition into a query over all of that store's fields and runs
 * deleteWhere.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.log.ILogHandler;

public class MessageRemoveWhere extends AMessageTransaction {

  protected final int storeId;
  protected final ICondition where;

  public MessageRemoveWhere(long transactionId, int storeId, ICondition where) {
    super(transactionId);
    this.storeId = storeId;
    this.where = where;
  }

  @Override
  public int getType() {
    return 0x1002;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.removeWhere(transactionId, storeId, where);
  }
}
