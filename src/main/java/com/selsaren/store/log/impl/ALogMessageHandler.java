/*
 * Turns each log handler call into a matching message object and passes it to the subclass's
 * handle method, which decides what becomes of it. Most calls return as soon as handle returns.
 * transactionCommitted, flush and doCommit also block in waitHandled until the message reports
 * that it has been handled, so handle, or whatever receives the message from it, must eventually
 * call notifyHandled on it. While waiting, onSlowWrite is called and a warning is logged once per
 * second. syncTransactionLog does nothing here.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract log message handler.
 */
public abstract class ALogMessageHandler implements ILogHandler {

	private static final Logger logger = MessagesDatastore.getLogger(ALogMessageHandler.class);

	/**
	 * Receives every message built by the methods below; for the three blocking calls, if
	 * notifyHandled is never called on the message, the caller keeps waiting.
	 */
	protected abstract void handle(ILogMessage m) throws LogWriteException;

	@Override
	public void setSchemaFormat(IDatastoreSchemaFormat format) throws LogWriteException {
		handle(new MessageDefineSchema(format));
	}

	@Override
	public void startTransaction(long transactionId, int[] storeIds) throws LogWriteException {
		handle(new MessageTransactionStarted(transactionId, storeIds));
	}

	@Override
	public void transactionCommitted(long transactionId, Epoch epoch) throws LogWriteException {
		MessageTransactionCommitted msg = new MessageTransactionCommitted(transactionId, epoch);
		handle(msg);
		// Returning therefore means the commit message has been handled, not merely passed to
		// handle.
		waitHandled(msg);
	}

	/**
	 * Hook run once per second of waiting, before the warning is logged; an override may throw
	 * LogWriteException to end the wait early.
	 */
	protected void onSlowWrite() throws LogWriteException {}

	@Override
	public void transactionRolledBack(long transactionId) throws LogWriteException {
		handle(new MessageTransactionRolledback(transactionId));
	}

	@Override
	public void addRecords(long transactionId, int storeId, IByteRecordBlock cb) throws LogWriteException {
		handle(new MessageRecordAdded(transactionId, storeId, cb));
	}

	@Override
	public void removeRecords(long transactionId, int storeId, IByteRecordBlock cb) throws LogWriteException {
		handle(new MessageRecordRemoved(transactionId, storeId, cb));
	}

	@Override
	public void removeWhere(long transactionId, int storeId, ICondition condition) throws LogWriteException {
		handle(new MessageRemoveWhere(transactionId, storeId, condition));
	}

	@Override
	public void updateWhere(long transactionId, int baseStoreId, List<String> selectedFields, ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure)
					throws LogWriteException {
		handle(new MessageUpdateWhere(transactionId, baseStoreId, selectedFields, condition, updateProcedure));
	}

	@Override
	public void registerUpdateWhereTrigger(String triggerName, int priority, boolean insertionTimeTrigger,
			int baseStoreId, List<String> selectedFields, ICondition condition,
			ITransactionManager.IUpdateWhereProcedure trigger)
					throws LogWriteException {
		handle(new MessageRegisterUpdateWhereTrigger(triggerName, priority, insertionTimeTrigger, baseStoreId,
				selectedFields, condition, trigger));
	}

	@Override
	public void unregisterUpdateWhereTrigger(int baseStoreId, String triggerName, boolean insertionTimeTrigger)
			throws LogWriteException {
		handle(new MessageUnregisterUpdateWhereTrigger(baseStoreId, triggerName, insertionTimeTrigger));
	}

	@Override
	public void revertToVersion(long epochId) throws LogWriteException {
		handle(new MessageRevertToVersion(epochId));
	}

	@Override
	public void updateDictionary(int dictionaryId, int id, IKeysUpdate keysToPersist) throws LogWriteException {
		handle(new MessageUpdateDictionary(dictionaryId, id, keysToPersist));
	}

	@Override
	public void closeLog() throws LogWriteException {
		handle(new MessageCloseLog());
	}

	@Override
	public void flush() throws LogWriteException {
		MessageFlushLog mfl = new MessageFlushLog();
		handle(mfl);
		// Blocks like a commit, so callers of flush know every message passed to handle before it
		// was reached, as long as handle processes messages in order.
		waitHandled(mfl);
	}

	@Override
	public void deleteEpochs(String branch, long epochFrom, long epochTo) throws LogWriteException {
		handle(new MessageEpochsDeleted(branch, epochFrom, epochTo));
	}

	@Override
	public void deleteBranch(String branch) throws LogWriteException {
		handle(new MessageBranchDeleted(branch));
	}

	protected void waitHandled(ILogMessage msg) throws LogWriteException {
		long start = System.nanoTime();
		try {
			// Each awaitHandled call waits at most one second. A false result, from a timeout or a
			// spurious wakeup, just loops again, so there is no overall deadline.
			while (!msg.awaitHandled(1, TimeUnit.SECONDS)) {
				// Measured from the start of waitHandled: for example, 2,500,000,000 ns divided by
				// 1,000,000 logs 2500ms.
				long elapsed = (System.nanoTime() - start) / 1000_000L; // ms
				onSlowWrite();
				logger.log(Level.WARNING, "The acknowledgment of " + msg
						+ " has been awaited for " + elapsed + "ms.");
			}
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked because this method declares only
			// LogWriteException.
			throw new QuartetRuntimeException("Interrupted while waiting for acknowledgement of " + msg, e);
		}
	}

	@Override
	public void prepareCommit(long commitId, ITransactionInformation datastoreTransaction) throws LogWriteException {
		handle(new MessagePrepareCommit(commitId, datastoreTransaction));
	}

	@Override
	public void doCommit(long commitId, IEpoch epoch) throws LogWriteException {
		MessageDoCommit msg = new MessageDoCommit(commitId, epoch);
		handle(msg);
		// Only the second phase waits for acknowledgment; prepareCommit returns once handle
		// returns.
		waitHandled(msg);
	}

	@Override
	public void syncTransactionLog() throws LogWriteException {
		// Nothing to do
	}

	@Override
	public void markEpoch(long epochId) throws LogWriteException {
		handle(new MessageEpochMarked(epochId));
	}

	@Override
	public void unmarkEpoch(long epochId) throws LogWriteException {
		handle(new MessageEpochUnmarked(epochId));
	}

}
