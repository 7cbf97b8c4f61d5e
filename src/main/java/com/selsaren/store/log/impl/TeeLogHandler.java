/*
 * Fans each log operation out to a fixed array of handlers, calling them one after another in
 * array order with identical arguments. No state is shared beyond that array, and record blocks,
 * conditions, procedures and epochs reach every handler as the same instances. A LogWriteException
 * from any handler propagates at once, so the handlers after it in the array do not receive that
 * call, and the logs can then diverge.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * Implementation of {@link ILogHandler} that forwards every log writing method
 * call to every underlying handler. This can be used to have several independent
 * logs always synchronized.
 */
public class TeeLogHandler implements ILogHandler {

    /** The underlying log handlers */
    protected final ILogHandler[] handlers;

    /**
     * Builds a Tee log handler from an array of log handlers.
     * 
     * @param handlers the underlying handlers
     */
    public TeeLogHandler(ILogHandler... handlers) {
        super();
        // The varargs array is kept as given, not copied; an empty array makes every method a
        // no-op.
        this.handlers = handlers;
    }

    @Override
    public void setSchemaFormat(IDatastoreSchemaFormat format) throws LogWriteException {
        // Every method loops the same way: handlers run sequentially on the calling thread, and
        // the loop ends at the first exception.
        for (ILogHandler handler : handlers) {
            handler.setSchemaFormat(format);
        }
    }

    @Override
    public void startTransaction(long transactionId, int[] storeIds)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // Each handler registers the same transaction id and store ids, so later calls for
            // that id are valid in every log.
            handler.startTransaction(transactionId, storeIds);
        }
    }

    @Override
    public void transactionCommitted(long transactionId, Epoch epoch)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // If one handler fails here, the handlers after it have not recorded the commit, while
            // the ones before it already have.
            handler.transactionCommitted(transactionId, epoch);
        }
    }

    @Override
    public void transactionRolledBack(long transactionId) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.transactionRolledBack(transactionId);
        }
    }

    @Override
    public void addRecords(long transactionId, int storeId, IByteRecordBlock records)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // The same block instance is passed to each handler in turn.
            handler.addRecords(transactionId, storeId, records);
        }
    }

    @Override
    public void removeRecords(long transactionId, int storeId, IByteRecordBlock records)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.removeRecords(transactionId, storeId, records);
        }
    }

    @Override
    public void removeWhere(long transactionId, int storeId, ICondition where)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.removeWhere(transactionId, storeId, where);
        }
    }

    @Override
    public void updateWhere(
            long transactionId,
            int baseStoreId,
            List<String> selectedFields,
            ICondition condition,
            ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // The procedure object is passed unchanged, so every handler receives the identical
            // procedure.
            handler.updateWhere(transactionId, baseStoreId, selectedFields, condition, updateWhereProcedure);
        }
    }

    @Override
    public void registerUpdateWhereTrigger(
            String name,
            int priority,
            boolean insertionTimeTrigger,
            int baseStoreId,
            List<String> selectedFields,
            ICondition condition,
            ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.registerUpdateWhereTrigger(name, priority, insertionTimeTrigger, baseStoreId, selectedFields, condition, updateWhereProcedure);
        }
    }

    @Override
    public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
        }
    }

    @Override
    public void revertToVersion(long epochId) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // Every handler receives the same epoch id, which keeps the logs at the same version
            // when all of them succeed.
            handler.revertToVersion(epochId);
        }
    }

    @Override
    public void updateDictionary(int dictionaryIndex, int from, IKeysUpdate newKeys)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.updateDictionary(dictionaryIndex, from, newKeys);
        }
    }

    @Override
    public void deleteEpochs(String branch, long from, long to)
            throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.deleteEpochs(branch, from, to);
        }
    }

    @Override
    public void deleteBranch(String branch) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.deleteBranch(branch);
        }
    }

    @Override
    public void flush() throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // Flushing fans out like a write, so a failure leaves the handlers after the failing
            // one unflushed.
            handler.flush();
        }
    }

    @Override
    public void closeLog() throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // A failure while closing leaves the handlers after the failing one open.
            handler.closeLog();
        }
    }

    @Override
    public void prepareCommit(long transactionId, ITransactionInformation transactionInfo) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // No state is kept between prepareCommit and doCommit; the order of the two phases is
            // left to the caller, which invokes each phase once on the tee.
            handler.prepareCommit(transactionId, transactionInfo);
        }
    }

    @Override
    public void doCommit(long transactionId, IEpoch epoch) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.doCommit(transactionId, epoch);
        }
    }

    @Override
    public void syncTransactionLog() throws LogWriteException {
        for (ILogHandler handler : handlers) {
            // Handlers are synced one after another, never at the same time.
            handler.syncTransactionLog();
        }
    }

    @Override
    public void markEpoch(long epochId) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.markEpoch(epochId);
        }
    }

    @Override
    public void unmarkEpoch(long epochId) throws LogWriteException {
        for (ILogHandler handler : handlers) {
            handler.unmarkEpoch(epochId);
        }
    }

}
