/*
 * Log message for a dictionary update that holds a dictionary index, a start position and a block
 * of new keys, and replays them through the handler's updateDictionary under type code 65536.
 * equals and hashCode compare the same three fields, so two messages with equal contents hash
 * alike.
 */
package com.selsaren.store.log.impl;

import com.selsaren.dic.IKeysUpdate;
import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

public class MessageUpdateDictionary extends ALogMessage {
  protected final int dictionaryIndex;
  protected final int from;
  protected final IKeysUpdate newKeys;

  public MessageUpdateDictionary(int dictionaryIndex, int from, IKeysUpdate newKeys) {
    // newKeys must not be null; toString calls size() and toString() on it without a check, and
    // OutputLog.updateDictionary calls write on it.
    assert newKeys != null;
    this.dictionaryIndex = dictionaryIndex;
    this.from = from;
    this.newKeys = newKeys;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.updateDictionary(this.dictionaryIndex, this.from, this.newKeys);
  }

  @Override
  public int getType() {
    return 65536;
  }

  @Override
  public int hashCode() {
    // Classic 31-based combine: with dictionaryIndex 2, from 5 and null keys the result is
    // (31*(31*1+2)+5)*31 + 0 = 31,868.
    final int prime = 31;
    int result = 1;
    result = prime * result + dictionaryIndex;
    result = prime * result + from;
    result = prime * result + ((newKeys == null) ? 0 : newKeys.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, not instanceof, so a subclass instance never equals a plain
    // MessageUpdateDictionary, which keeps equals symmetric.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MessageUpdateDictionary other = (MessageUpdateDictionary)obj;
    if (dictionaryIndex != other.dictionaryIndex) {
      return false;
    }
    if (from != other.from) {
      return false;
    }
    if (newKeys == null) {
      if (other.newKeys != null) {
        return false;
      }
    } else if (!newKeys.equals(other.newKeys)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "MessageUpdateDictionary [dictionaryIndex=" + dictionaryIndex
        + ", from=" + from
        + ", newKeysCount=" + this.newKeys.size()
        + ", newKeys=" + this.newKeys.toString()
        + "]";
  }
}
