/*
 * Log message recording the commit step of a transaction: it holds the transaction id and the
 * epoch that commit produced, and forward hands both to the handler's doCommit, where LogReplayer
 * creates a new epoch with the same id, branch, shadow flag, timestamp and name before committing.
 */
package com.selsaren.store.log.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.log.ILogHandler;

public class MessageDoCommit extends AMessageTransaction {

  protected final IEpoch epoch;

  public MessageDoCommit(long transactionId, IEpoch epoch) {
    super(transactionId);
    this.epoch = epoch;
  }

  @Override
  public int getType() {
    return 0x2001;
  }

  @Override
  public void forward(ILogHandler handler) throws LogWriteException {
    handler.doCommit(transactionId, epoch);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("MessageDoCommit [epoch=");
    b.append(epoch);
    // Commits on the master branch leave the branch out, so only other branches show it; for a
    // branch named dev the text gains ", branch=dev" after the epoch.
    if (!IEpoch.MASTER_BRANCH_NAME.equals(epoch.getBranch())) {
      b.append(", branch=").append(epoch.getBranch());
    }
    b.append(']');
    return b.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((epoch == null) ? 0 : epoch.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    MessageDoCommit other = (MessageDoCommit) obj;
    if (epoch == null) {
      if (other.epoch != null)
        return false;
    } else if (!epoch.equals(other.epoch))
      return false;
    return true;
  }

}
