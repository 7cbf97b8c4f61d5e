/*
 * Log message that names a trigger to drop from a store and replays the drop through the handler's
 * unregisterUpdateWhereTrigger, with type code 4103 as in OutputLog.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

public class MessageUnregisterUpdateWhereTrigger extends ALogMessage {
  protected final int storeId;
  protected final String triggerName;
  /**
   * Passed on unchanged to the handler, which tells apart the insertion-time and the ordinary
   * trigger of the same name.
   */
  protected final boolean insertionTimeTrigger;

  public MessageUnregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) {
    this.storeId = storeId;
    this.triggerName = triggerName;
    this.insertionTimeTrigger = insertionTimeTrigger;
  }

  @Override
  public int getType() {
    return 4103;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
  }
}
