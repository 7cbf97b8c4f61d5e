/*
 * Accepts the whole ILogHandler call sequence of a transaction log and discards it, so a store can
 * run with logging turned off. Every method body here is empty except setSchemaFormat, which only
 * remembers its argument. Nothing is written, flushed or synced, and none of the declared
 * LogWriteExceptions is ever raised.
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

public class DummyLogHandler implements ILogHandler
{

    /**
     * Last schema format handed in. No method in this class reads it, and a later call replaces it
     * without any check against the earlier value.
     */
    protected IDatastoreSchemaFormat schemaFormat;

    @Override
    public void setSchemaFormat(IDatastoreSchemaFormat schemaFormat)
    {
        this.schemaFormat = schemaFormat;
    }

    /**
     * The transaction lifecycle calls (start, commit, rollback, prepare, doCommit) keep no count
     * of open transactions, so they may arrive in any order, or unbalanced, without effect.
     */
    @Override
    public void startTransaction(long id, int[] storeIds)
    {}

    @Override
    public void transactionCommitted(long id, Epoch epoch)
    {}

    @Override
    public void transactionRolledBack(long id)
    {}

    /**
     * Record blocks and conditions are neither inspected nor retained, so null or empty payloads
     * pass through silently.
     */
    @Override
    public void addRecords(long id, int storeIndex, IByteRecordBlock records)
    {}

    @Override
    public void removeRecords(long id, int storeIndex, IByteRecordBlock records)
    {}

    @Override
    public void removeWhere(long id, int storeIndex, ICondition condition)
    {}

    @Override
    public void updateWhere(long id, int storeIndex, List<String> members, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException
    {}

    @Override
    public void registerUpdateWhereTrigger(String triggerName, int order, boolean isOnUpdate, int baseStoreIndex, List<String> columnPaths,
            ICondition condition, ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException
    {}

    @Override
    public void unregisterUpdateWhereTrigger(int baseStoreIndex, String triggerName, boolean isOnUpdate) throws LogWriteException
    {}

    @Override
    public void revertToVersion(long version)
    {}

    @Override
    public void updateDictionary(int dictionaryId, int fromIndex, IKeysUpdate keysUpdate)
    {}

    /**
     * Closing and flushing do nothing, so calls made after closeLog are still accepted.
     */
    @Override
    public void closeLog()
    {}

    @Override
    public void flush()
    {}

    @Override
    public void deleteEpochs(String branchName, long minEpochId, long maxEpochId) throws LogWriteException
    {}

    @Override
    public void deleteBranch(String branchName) throws LogWriteException
    {}

    @Override
    public void prepareCommit(long id, ITransactionInformation transactionInfo) throws LogWriteException
    {}

    @Override
    public void doCommit(long id, IEpoch epoch) throws LogWriteException
    {}

    @Override
    public void syncTransactionLog() throws LogWriteException
    {}

    @Override
    public void markEpoch(long epoch) throws LogWriteException {
        
    }

    @Override
    public void unmarkEpoch(long epoch) throws LogWriteException {
        
    }
}
