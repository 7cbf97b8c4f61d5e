/*
 * Message without a payload that asks a handler to flush; LogReplayer's flush does nothing, so
 * replaying it has no effect.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

public class MessageFlushLog extends ALogMessage {

  @Override
  public int getType() {
    return 0x10001;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.flush();
  }

  @Override
  public String toString() {
    return "MessageFlushLog";
  }

}
