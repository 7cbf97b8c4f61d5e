package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

/**
 * Message signalling that the epoch corresponding to the epochId field is now unmarked.
 *
 */
public class MessageEpochUnmarked extends ALogMessage {

  /**
   * Message telling handlers to unmark the epoch with this id.
   */
  protected final long epochId;

  public MessageEpochUnmarked(long epochId) {
    this.epochId = epochId;
  }

  @Override
  public int getType() {
    // Message type code; it must differ from every other message's code.
    return 0x10005;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.unmarkEpoch(epochId);
  }

  @Override
  public String toString() {
    return "MessageEpochUnmarked [epochId=" + epochId + "]";
  }
}
