/*
 * Implements the replayer interface by printing one tagged line per log event to a PrintStream, so
 * a log can be replayed into it to show its contents in readable form. Nothing is kept between
 * calls: each method builds its line from its arguments, and the printData flag only decides
 * whether record blocks and dictionary keys are included. getRunningTransactions reports no
 * running transactions at all, and no method writes, checks or requires a schema, so events can be
 * printed in any order.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogReplayer;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.TLongCollection;
import gnu.trove.list.linked.TLongLinkedList;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * A log handler that simply prints updates to stream.
 */
public class PrintStreamLogHandler implements ILogReplayer {
    /**
     * When false, record and key contents are left out and only ids and counts of arguments are
     * printed, which keeps output short for large blocks.
     */
    protected final boolean printData;
    protected final PrintStream out;

    /**
     * Creates a log handler using a PrintStream.
     * 
     * @param out The stream the messages are printed to.
     * @param printData Whether the records and dictionary keys are printed too.
     */
    public PrintStreamLogHandler(PrintStream out, boolean printData) {
        this.out = out;
        this.printData = printData;
    }

    @Override
    public void setSchemaFormat(IDatastoreSchemaFormat format) {
        // The format's toString is printed; unlike OutputLog, any format implementation is
        // accepted and nothing is stored.
        this.out.println("[Message][SchemaFormat] " + format);
    }

    @Override
    public void startTransaction(long transactionId, int[] storeIds) {
        this.out.println("[Message][StartTransaction] - tid=" + transactionId + ", stores=" + Arrays.toString(storeIds) + ".");
    }

    @Override
    public void transactionCommitted(long transactionId, Epoch epoch) {
        // Only the epoch id is printed; its timestamp, branch and shadow flag are left out.
        this.out.println("[Message][TransactionCommitted] - tid=" + transactionId + ", epoch=" + epoch.getId());
    }

    @Override
    public void transactionRolledBack(long transactionId) {
        this.out.println("[Message][TransactionRolledBack] - tid=" + transactionId);
    }

    @Override
    public void addRecords(long transactionId, int storeId, IByteRecordBlock records) {
        // With printData false, content is empty, so the line ends with a trailing space after the
        // store id.
        final String content = this.printData ? ", recordlist=" + records : "";
        this.out.println("[Message][RecordAdded] - tid=" + transactionId + " store=" + storeId + " " + content);
    }

    @Override
    public void removeRecords(long transactionId, int storeId, IByteRecordBlock records) {
        // Same layout as addRecords, with the RecordRemoved tag.
        final String content = this.printData ? ", recordlist=" + records : "";
        this.out.println("[Message][RecordRemoved] - tid=" + transactionId + " store=" + storeId + " " + content);
    }

    @Override
    public void removeWhere(long transactionId, int storeId, ICondition where) throws LogWriteException {
        this.out.println("[Message][RemoveWhere] - tid=" + transactionId + " store=" + storeId + " where=" + where);
    }

    @Override
    public void updateWhere(long transactionId, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        // The condition and procedure are printed through their toString, whatever their type.
        this.out.println("[Message][UpdateWhere] - tid=" + transactionId + " baseStoreId=" + baseStoreId + " selectedFields=" + selectedFields + " condition=" + condition + " updateWhereProcedure=" + updateWhereProcedure);
    }

    @Override
    public void registerUpdateWhereTrigger(String name, int priority, boolean insertionTimeTrigger, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        this.out.println("[Message][RegisterUpdateWhereTrigger] - name=" + name + " priority=" + priority + " insertionTimeTrigger=" + insertionTimeTrigger + " baseStoreId=" + baseStoreId + " selectedFields=" + selectedFields + " condition=" + condition + " updateWhereProcedure=" + updateWhereProcedure);
    }

    @Override
    public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimetrigger) throws LogWriteException {
        // The insertion-time flag is not printed, so two unregistrations of the same name that
        // differ only by that flag look alike.
        this.out.println("[Message][UnregisterUpdateWhereTrigger] - storeId=" + storeId + " triggerName=" + triggerName);
    }

    @Override
    public void revertToVersion(long epochId) throws LogWriteException {
        this.out.println("[Message][RevertToVersion] - epochId=" + epochId);
    }

    @Override
    public void updateDictionary(int dictionaryIndex, int from, IKeysUpdate newKeys) {
        // Unlike the record lines, the optional keys text is appended directly, with no space
        // before it.
        final String content = this.printData ? ", newKeys=" + newKeys : "";
        this.out.println("[Message][DictionaryUpdated] - dic=" + dictionaryIndex + ", from=" + from + content);
    }

    @Override
    public void flush() throws LogWriteException {
        // Nothing is flushed; the line only records that a flush was logged.
        this.out.println("[Message][Flush]");
    }

    @Override
    public void closeLog() {
        this.out.println("[Message][LogClosed]");
    }

    @Override
    public TLongCollection getRunningTransactions() {
        // A new empty list is returned on every call, so a replay through this handler sees no
        // transaction left open.
        this.out.println("Asked for running transactions, returned empty collection.");
        return new TLongLinkedList();
    }

    @Override
    public void deleteEpochs(String branch, long from, long to) {
        // A null branch is printed as the text null, since string concatenation renders null that
        // way.
        this.out.println("[Message][EpochDeleted] - branch= " + branch + ", fromEpoch= " + from + ", toEpoch= " + to); 
    }

    @Override
    public void deleteBranch(String branch) throws LogWriteException {
        this.out.println("[Message][BranchDeleted] - branch= " + branch); 
    }

    @Override
    public void prepareCommit(long transactionId, ITransactionInformation transactionInfo) throws LogWriteException {
        // Only the transaction id is printed; the branch and shadow flag of transactionInfo are
        // not used.
        this.out.println("[Message][PrepareCommit] - tid=" + transactionId); 
    }

    @Override
    public void doCommit(long transactionId, IEpoch epoch) throws LogWriteException {
        // The epoch must not be null, since its id is read for the line.
        this.out.println("[Message][Commit] - tid=" + transactionId + ", epoch=" + epoch.getId());
    }

    @Override
    public void syncTransactionLog() throws LogWriteException {
        // Prints a note only and returns at once; no waiting takes place.
        this.out.println("Await that all data in datastore appear on TransactionLog"); 
    }

    @Override
    public void markEpoch(long epochId) throws LogWriteException {
        // Mark and unmark print just the epoch id under their own tags.
        this.out.println("[Message][EpochMarked] epochId=" + epochId); 
    }

    @Override
    public void unmarkEpoch(long epochId) throws LogWriteException {
        this.out.println("[Message][EpochUnmarked] epochId=" + epochId); 
    }
}
