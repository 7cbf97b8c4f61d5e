/*
 * Log message recording the registration of an update-where trigger on a base store, not tied to
 * any transaction. forward passes every field to registerUpdateWhereTrigger, where LogReplayer
 * uses insertionTimeTrigger to choose between a commit-time trigger built from a compiled query
 * and an insertion-time trigger built from a RecordQuery on the store's name.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

public class MessageRegisterUpdateWhereTrigger extends ALogMessage {

  protected final String triggerName;
  protected final int priority;
  protected final int baseStoreId;
  protected final List<String> selectedFields;
  protected final ICondition condition;
  protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;
  protected final boolean insertionTimeTrigger;

  /**
   * Condition, selected fields and procedure are kept as given and replayed unchanged, so on
   * replay they are resolved against the target schema's base store and its field names.
   */
  public MessageRegisterUpdateWhereTrigger(String triggerName, int priority, boolean insertionTimeTrigger, int baseStoreId, List<String> selectedFields, ICondition condition,
      ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
    this.triggerName = triggerName;
    this.priority = priority;
    this.baseStoreId = baseStoreId;
    this.selectedFields = selectedFields;
    this.condition = condition;
    this.updateWhereProcedure = updateWhereProcedure;

    this.insertionTimeTrigger = insertionTimeTrigger;

  }

  @Override
  public int getType() {
    return 0x1006;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.registerUpdateWhereTrigger(triggerName, priority, insertionTimeTrigger, baseStoreId, selectedFields, condition, updateWhereProcedure);
  }

  @Override
  public String toString() {
    return "MessageRegisterUpdateWhereTrigger [triggerName=" + triggerName + ", priority=" + priority + ", baseStoreId=" + baseStoreId + ", selectedFields=" + selectedFields;
  }
}
