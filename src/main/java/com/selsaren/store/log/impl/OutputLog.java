/*
 * Writes each log event to one ObjectOutputStream as an int type code followed by that event's
 * fields, so a reader can dispatch on the code; the codes match the getType values of the Message
 * classes, such as 4100 for revert and 258 for rollback. setSchemaFormat must come first: it
 * stores the DatastoreSchemaFormat that every writer except deleteEpochs, deleteBranch and
 * closeLog checks through formatRequired, and that addRecords and removeRecords use to find each
 * store's record format. Only the two commit calls, rollback, flush and closeLog flush the stream;
 * closeLog writes the end code 17, lets subclasses release resources in beforeClose, then closes
 * the stream.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.impl.DatastoreSchemaFormat;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.log.IOutputLog;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An output log that writes every log message (records addition, removal, epoch commit...)
 * to an ObjectOutputStream, each message being preceded by its type.
 * <p>
 * <b>See:</b> {@link IOutputLog}
 * 
 */
public class OutputLog implements IOutputLog {
    private static final Logger logger = MessagesDatastore.getLogger(OutputLog.class);
    protected final ObjectOutputStream oos;
    /**
     * Set by setSchemaFormat and null until then; it is the schema used to look up per-store
     * record formats.
     */
    protected DatastoreSchemaFormat format;

    /**
     * Creates a log from an ObjectOutputStream, the stream should have been opened previously.
     * 
     * @param oos The stream to write the messages to.
     */
    public OutputLog(ObjectOutputStream oos) {
        this.oos = oos;
    }

    protected ObjectOutputStream getOutputStream() {
        return this.oos;
    }

    /**
     * Guards event writers so that no event reaches the stream before the schema header a reader
     * needs to decode records.
     */
    protected void formatRequired() {
        if (this.format == null) {
            throw new IllegalStateException("Received log event before the schema has been defined.");
        }
    }

    @Override
    public void setSchemaFormat(IDatastoreSchemaFormat format) throws LogWriteException {
        try {
            // This is a reference comparison: a different format object only logs a warning and
            // then still replaces the stored one and writes a new header.
            if (this.format != null && this.format != format) {
                logger.log(Level.WARNING, "The update of the schema is not supported: " + this.format + " != " + format);
            }
            // A non-DatastoreSchemaFormat throws before anything is written, leaving the stored
            // format and the stream unchanged.
            if (!(format instanceof DatastoreSchemaFormat)) {
                throw new IllegalArgumentException("The schema format implementation is not supported: " + format);
            }
            this.format = (DatastoreSchemaFormat)format;
            // The header is code 16, then the int 2, then the format's own external form.
            this.oos.writeInt(16);
            this.oos.writeInt(2);
            format.writeExternal(this.oos);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void startTransaction(long transactionId, int[] storeIds) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(256);
            this.oos.writeLong(transactionId);
            // The count goes before the ids so a reader knows how many ints follow, for example
            // 256, tid, 3, then three store ids.
            this.oos.writeInt(storeIds.length);
            for (int i = 0; i < storeIds.length; i++) {
                this.oos.writeInt(storeIds[i]);
            }
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void transactionCommitted(long transactionId, Epoch epoch) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(257);
            this.oos.writeLong(transactionId);
            this.oos.writeLong(epoch.getId());
            this.oos.writeLong(epoch.getTimestamp());
            final String branch = epoch.getBranch();
            // writeUTF needs a string, so the branch is required; only the assert checks it.
            assert null != branch;
            this.oos.writeUTF(branch);
            this.oos.writeBoolean(epoch.isShadow());
            // Flushing here makes the commit record reach the underlying stream as soon as the
            // commit is logged.
            this.oos.flush();
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void flush() throws LogWriteException {
        formatRequired();
        try {
            this.oos.flush();
        } catch (IOException e) {
            throw new LogWriteException("Could not flush log message.", e);
        }
    }

    @Override
    public void transactionRolledBack(long transactionId) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(258);
            this.oos.writeLong(transactionId);
            // Rollbacks are flushed like commits so the end of the transaction is not left in the
            // buffer.
            this.oos.flush();
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void addRecords(long transactionId, int storeId, IByteRecordBlock record) throws LogWriteException {
        formatRequired();
        // Records are written in the store's own binary layout, so the store must be part of the
        // schema; an unknown id throws IllegalStateException before the type code is written.
        final StoreFormat storeFormat = this.format.getStoreFormat(storeId);
        if (storeFormat == null) {
            throw new IllegalStateException("Log event references a store that does not exist: " + storeId);
        }

        try {
            this.oos.writeInt(4096);
            this.oos.writeLong(transactionId);
            this.oos.writeInt(storeId);
            // The record format writes the block itself after the header fields code, transaction
            // id and store id.
            storeFormat.getRecordFormat().dumpBlock(record, this.oos);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void removeRecords(long transactionId, int storeId, IByteRecordBlock record) throws LogWriteException {
        formatRequired();
        final StoreFormat storeFormat = this.format.getStoreFormat(storeId);
        if (storeFormat == null) {
            throw new IllegalStateException("Log event references a store that does not exist: " + storeId);
        }
        try {
            this.oos.writeInt(4097);
            this.oos.writeLong(transactionId);
            this.oos.writeInt(storeId);
            storeFormat.getRecordFormat().dumpBlock(record, this.oos);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void removeWhere(long transactionId, int storeId, ICondition where) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(4098);
            this.oos.writeLong(transactionId);
            this.oos.writeInt(storeId);
            // The condition is written with Java serialization; a non-serializable condition
            // raises NotSerializableException, an IOException, which becomes a LogWriteException
            // after the code, id and store id are already in the stream.
            this.oos.writeObject(where);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void updateWhere(long transactionId, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(4101);
            this.oos.writeLong(transactionId);
            this.oos.writeInt(baseStoreId);
            // The field list, condition and procedure go out as three separate serialized objects,
            // in that order.
            this.oos.writeObject(selectedFields);
            this.oos.writeObject(condition);
            this.oos.writeObject(updateWhereProcedure);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void registerUpdateWhereTrigger(String name, int priority, boolean insertionTimeTrigger, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(4102);
            // The name is written with writeObject rather than writeUTF, so a reader must read it
            // back as an object.
            this.oos.writeObject(name);
            this.oos.writeInt(priority);
            this.oos.writeBoolean(insertionTimeTrigger);
            this.oos.writeInt(baseStoreId);
            this.oos.writeObject(selectedFields);
            this.oos.writeObject(condition);
            this.oos.writeObject(updateWhereProcedure);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(4103);
            this.oos.writeInt(storeId);
            this.oos.writeObject(triggerName);
            this.oos.writeBoolean(insertionTimeTrigger);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void revertToVersion(long epochId) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(4100);
            this.oos.writeLong(epochId);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void updateDictionary(int dictionaryIndex, int from, IKeysUpdate newKeys) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(65536);

            this.oos.writeInt(dictionaryIndex);
            this.oos.writeInt(from);
            // The key block writes its own contents after the index and the start position.
            newKeys.write(this.oos);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    /**
     * No formatRequired here, so epoch deletion can be logged before any schema is set.
     */
    @Override
    public void deleteEpochs(String branch, long from, long to) throws LogWriteException {
        try {
            this.oos.writeInt(65538);
            // A presence flag is written first so a null branch can be logged: null gives false
            // and no string, otherwise true followed by the UTF branch.
            if (null == branch) {
                this.oos.writeBoolean(false);
            } else {
                this.oos.writeBoolean(true);
                this.oos.writeUTF(branch);
            }

            this.oos.writeLong(from);
            this.oos.writeLong(to);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    @Override
    public void deleteBranch(String branch) throws LogWriteException {
        try {
            // Also written without a schema check; the branch is written with writeUTF.
            this.oos.writeInt(65539);
            this.oos.writeUTF(branch);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message.", e);
        }
    }

    /**
     * Closeable form of closeLog: LogWriteException is wrapped in a RuntimeException, so callers
     * never get an IOException from here.
     */
    @Override
    public void close() throws IOException {
        try {
            closeLog();
        } catch (LogWriteException e) {
            throw new RuntimeException("Could not close output log.", e);
        }
    }

    @Override
    public void closeLog() throws LogWriteException {
        try {
            // Code 17 marks the end of the log; flushing before beforeClose makes sure it is in
            // the stream before a subclass releases its files.
            this.oos.writeInt(17);
            this.oos.flush();
            beforeClose();
            // Closing the object stream also closes the stream it wraps.
            this.oos.close();
        } catch (IOException e) {
            throw new LogWriteException("Could not close log.", e);
        }
    }

    /**
     * Overriders should take care of closing any files they might use.
     * The oos must still be open after calling it.
     *
     * @throws LogWriteException On IOException encountered when closing.
     */
    protected void beforeClose() throws LogWriteException {
        // To be implemented by overriders
    }

    /**
     * Nothing is written, so a forced write changes nothing in the stream here.
     */
    @Override
    public void forceWrite() throws LogWriteException {
    }

    /**
     * The first half of a two-phase commit: code 8192, the transaction id, branch and shadow flag,
     * with no flush, unlike doCommit.
     */
    @Override
    public void prepareCommit(long transactionId, ITransactionInformation transactionInfo) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(8192);
            this.oos.writeLong(transactionId);
            final String branch = transactionInfo.getBranch();
            assert null != branch;
            this.oos.writeUTF(branch);
            this.oos.writeBoolean(transactionInfo.isShadow());
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message", e);
        }
    }

    @Override
    public void doCommit(long transactionId, IEpoch epoch) throws LogWriteException {
        formatRequired();
        try {
            // Code 8193 carries the same epoch fields as transactionCommitted (id, timestamp,
            // branch, shadow) and is flushed the same way.
            this.oos.writeInt(8193);
            this.oos.writeLong(transactionId);
            this.oos.writeLong(epoch.getId());
            this.oos.writeLong(epoch.getTimestamp());
            final String branch = epoch.getBranch();
            assert null != branch;
            this.oos.writeUTF(branch);
            this.oos.writeBoolean(epoch.isShadow());
            this.oos.flush();
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message", e);
        }
    }

    /**
     * No-op: this log has nothing to wait for before the transaction log is in step.
     */
    @Override
    public void syncTransactionLog() throws LogWriteException {
    }

    @Override
    public void markEpoch(long epochId) throws LogWriteException {
        formatRequired();
        try {
            // Marking and unmarking use codes 65540 and 65541 and carry only the epoch id.
            this.oos.writeInt(65540);
            this.oos.writeLong(epochId);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message", e);
        }
    }

    @Override
    public void unmarkEpoch(long epochId) throws LogWriteException {
        formatRequired();
        try {
            this.oos.writeInt(65541);
            this.oos.writeLong(epochId);
        } catch (IOException e) {
            throw new LogWriteException("Could not write log message", e);
        }
    }

}
