/*
 * Same payload as an added-records message, but forwarded to removeRecords, which LogReplayer
 * applies one record at a time. Because the inherited equals checks getClass, a removal never
 * equals an addition with identical data.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.record.IByteRecordBlock;

public class MessageRecordRemoved extends MessageRecordAdded {

  public MessageRecordRemoved(long transactionId, int storeId, IByteRecordBlock records) {
    super(transactionId, storeId, records);
  }

  @Override
  public int getType() {
    return 0x1001;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.removeRecords(transactionId, storeId, records);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [storeId=" + storeId + ", records=" + records + "]";
  }
}
