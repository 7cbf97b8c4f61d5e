/*
 * Transactional log message carrying a block of records added to one store; forward passes the
 * store id and block to the handler's addRecords, which LogReplayer writes into the target store
 * as one block rather than record by record. MessageRecordRemoved reuses its fields, hashCode and
 * equals.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.impl.Records;

public class MessageRecordAdded extends AMessageTransaction {

  protected final int storeId;
  protected final IByteRecordBlock records;

  public MessageRecordAdded(long transactionId, int storeId, IByteRecordBlock records) {
    super(transactionId);
    this.storeId = storeId;
    this.records = records;
  }

  @Override
  public int getType() {
    return 0x1000;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.addRecords(transactionId, storeId, records);
  }

  @Override
  public String toString() {
    return "MessageRecordAdded [storeId=" + storeId + ", records=" + records + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (records == null ? 0 : records.hashCode());
    result = prime * result + storeId;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MessageRecordAdded other = (MessageRecordAdded) obj;
    if (records == null) {
      if (other.records != null) {
        return false;
      }
    } else if (!Records.sameLists(records, other.records)) {
      return false;
    }
    if (storeId != other.storeId) {
      return false;
    }
    return true;
  }
}
