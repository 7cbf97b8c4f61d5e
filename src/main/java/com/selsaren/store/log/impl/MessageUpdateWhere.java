/*
 * Log message for an update-where run inside a transaction, keeping the base store, the selected
 * fields, the condition and the update procedure, and replaying them through the handler's
 * updateWhere under type code 4101.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

public class MessageUpdateWhere extends AMessageTransaction {
  protected final int baseStoreId;
  protected final List<String> selectedFields;
  protected final ICondition condition;
  /**
   * The procedure object is handed on as is; OutputLog writes it with Java serialization, so it
   * must be serializable there.
   */
  protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

  public MessageUpdateWhere(long transactionId, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
    super(transactionId);
    this.baseStoreId = baseStoreId;
    this.selectedFields = selectedFields;
    this.condition = condition;
    this.updateWhereProcedure = updateWhereProcedure;
  }

  @Override
  public int getType() {
    return 4101;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    // The argument order matches the order in which OutputLog.updateWhere writes these fields
    // after the transaction id.
    handler.updateWhere(transactionId, baseStoreId, selectedFields, condition, updateWhereProcedure);
  }
}
