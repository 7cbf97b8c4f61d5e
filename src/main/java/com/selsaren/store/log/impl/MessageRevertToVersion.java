/*
 * Log message that carries an epoch id and, when forwarded, asks the handler to revert to that
 * version; its type code 4100 matches what OutputLog.revertToVersion writes.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

public class MessageRevertToVersion extends ALogMessage {
  protected final long epochId;

  public MessageRevertToVersion(long epochId) {
    this.epochId = epochId;
  }

  @Override
  public int getType() {
    return 4100;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.revertToVersion(epochId);
  }
}
