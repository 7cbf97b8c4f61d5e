package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.Types;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.log.ILogReplayer;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.impl.TransactionManager;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.IStopWatch;
import com.selsaren.util.timing.impl.StopWatch;

import gnu.trove.TLongCollection;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILogHandler implementation that writes the received log messages into an IDatastoreSchemaTransactionManager.
 *
 * @see com.selsaren.store.log.ILogHandler
 */
public class LogReplayer implements ILogReplayer {

  protected static final Logger logger = MessagesDatastore.getLogger(LogReplayer.class);

  public static final String TIMER_REPLAYER = "replay";
  public static final String TIMER_REPLAYER_ADD = "replayer-add";
  public static final String TIMER_REPLAYER_REMOVE = "replayer-remove";
  public static final String TIMER_REPLAYER_REMOVE_WHERE = "replayer-remove-where";
  public static final String TIMER_REPLAYER_UPDATE_WHERE = "replayer-update-where";
  public static final String TIMER_REPLAYER_REVERT_TO_VERSION = "replayer-revert-to-version";
  public static final String TIMER_REPLAYER_COMMIT = "replayer-commit";
  public static final String TIMER_REPLAYER_PREPARE_COMMIT = "replayer-prepare-commit";
  public static final String TIMER_REPLAYER_UPDATE_DICTIONARIES = "replayer-update-dic";
  static {
    IStopWatch sw = StopWatch.get();
    sw.setChild(TIMER_REPLAYER_ADD, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_COMMIT, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_PREPARE_COMMIT, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_REMOVE, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_REMOVE_WHERE, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_UPDATE_WHERE, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_REVERT_TO_VERSION, TIMER_REPLAYER);
    sw.setChild(TIMER_REPLAYER_UPDATE_DICTIONARIES, TIMER_REPLAYER);
  }

  /** The tranaction manager which executes the replayed transactions */
  protected final IDatastoreSchemaTransactionManager target;
  /** The epoch manager used to create replayed epochs */
  protected final IAdvancedEpochManager epochManager;

  protected final ITimer addRecordTimer;
  protected final ITimer removeRecordTimer;
  protected final ITimer removeWhereTimer;
  protected final ITimer updateWhereTimer;
  protected final ITimer revertToVersionTimer;

  /**
   * Maps each replayed transaction id to the store ids locked for it; filled in startTransaction
   * and drained in doCommit, which hands the array to fireTransactionCommitted.
   */
  protected final TLongObjectMap<int[]> lockedStoresPerTransaction;

  /**
   * Ids of transactions started but not yet committed or rolled back; getRunningTransactions
   * returns this live set rather than a copy.
   */
  protected final TLongCollection runningTransactions;

  public LogReplayer(IDatastoreSchemaTransactionManager target, IAdvancedEpochManager epochManager) {
    assert target != null;
    this.target = target;
    this.epochManager = epochManager;
    this.addRecordTimer = StopWatch.get().getTimer(TIMER_REPLAYER_ADD);
    this.removeRecordTimer = StopWatch.get().getTimer(TIMER_REPLAYER_REMOVE);
    this.removeWhereTimer = StopWatch.get().getTimer(TIMER_REPLAYER_REMOVE_WHERE);
    this.updateWhereTimer = StopWatch.get().getTimer(TIMER_REPLAYER_UPDATE_WHERE);
    this.revertToVersionTimer = StopWatch.get().getTimer(TIMER_REPLAYER_REVERT_TO_VERSION);
    this.lockedStoresPerTransaction = new TLongObjectHashMap<int[]>();
    this.runningTransactions = new TLongHashSet();
  }

  @Override
  public void setSchemaFormat(IDatastoreSchemaFormat format) throws LogWriteException {
    verifyCanReplay(format, this.target.getDatastoreSchema().getMetadata().getDatastoreSchemaFormat());
  }

  @Override
  public void startTransaction(long transactionId, int[] storeIds) {
    // The transaction id allocated here is discarded; the replay uses the id read from the log.
    target.createTransactionId();
    // Stores to lock are derived from the target schema, so the locked set can be wider than the
    // stores named in the log.
    final int[] lockedStoresIds = TransactionManager.getStoresToLock(storeIds, target.getDatastoreSchema());
    lockedStoresPerTransaction.put(transactionId, lockedStoresIds);
    target.startTransaction(transactionId, storeIds, lockedStoresIds);
    // The id is added only after target.startTransaction returns, so a failing start is never
    // listed as running.
    runningTransactions.add(transactionId);
  }

  @Override
  public void prepareCommit(long transactionId, ITransactionInformation transactionInfo) throws LogWriteException {
    StopWatch.get().start(TIMER_REPLAYER_PREPARE_COMMIT);
    try {
      // The cast assumes replayed transaction information is always a
      // DatastoreSchemaTransactionInformation; any other type fails with ClassCastException.
      target.prepareCommitTransaction(transactionId, (DatastoreSchemaTransactionInformation) transactionInfo);
    } catch (DatastoreTransactionException e) {
      throw new LogWriteException("Could not commit replay transaction.", e);
    } finally {
      StopWatch.get().stop(TIMER_REPLAYER_PREPARE_COMMIT);
    }
  }

  @Override
  public void doCommit(long transactionId, IEpoch epoch) throws LogWriteException {
    StopWatch.get().start(TIMER_REPLAYER_COMMIT);
    IEpoch newEpoch = null;
    try {
      // A fresh epoch is created with the same id, branch, shadow flag and timestamp as the logged
      // one, so the replayed history keeps the logged epoch ids.
      newEpoch = epochManager.createNewEpoch(epoch.getId(), epoch.getBranch(), epoch.isShadow(), epoch.getTimestamp());
      newEpoch.setName(epoch.getName());
      target.commitTransaction(transactionId, null, newEpoch);

      // After commit, the schema's newest version must carry the epoch id that was just recreated;
      // any other id means the target diverged from the log.
      ISquashableDatastoreSchemaVersion schemaVersion = target.getDatastoreSchema().getMostRecentVersion();
      if (newEpoch.getId() != schemaVersion.getEpochId()) {
        throw new IllegalStateException("Expected " + newEpoch + ", was " + schemaVersion.getEpochId());
      }
      IDatastoreVersion dv = new DatastoreVersion(schemaVersion);
      // Removing the entry here both releases the map slot and supplies the locked stores for the
      // committed event; if the id is absent, remove returns null.
      target.fireTransactionCommitted(lockedStoresPerTransaction.remove(transactionId), transactionId, dv);
      runningTransactions.remove(transactionId);
      // newEpoch is cleared only on the success path; it is not read afterwards.
      newEpoch = null;
    } catch (DatastoreTransactionException e) {
      throw new LogWriteException("Could not commit replay transaction.", e);
    } finally {
      StopWatch.get().stop(TIMER_REPLAYER_COMMIT);
    }
  }

  @Override
  public void transactionCommitted(long transactionId, Epoch epoch) throws LogWriteException {
    // Nothing to do here (epoch stuff done in doCommit)
  }

  @Override
  public void flush() {
    // Nothing to do here
  }

  @Override
  public void transactionRolledBack(long transactionId) {
    // The locked-store entry in lockedStoresPerTransaction is not removed on rollback.
    target.rollbackTransaction(transactionId);
    runningTransactions.remove(transactionId);
  }

  @Override
  public void addRecords(long transactionId, int storeId, IByteRecordBlock records) {
    addRecordTimer.start();
    // The transactionId argument is ignored; records go into whatever transaction is current on
    // the target, so log messages must arrive in transaction order.
    target.addRecords(storeId, records, false);
    addRecordTimer.stop();
  }

  @Override
  public void removeRecords(long transactionId, int storeId, IByteRecordBlock records) {
    removeRecordTimer.start();
    // Records are removed one by one because the target only offers single-record removal here.
    for (IByteRecord record : records) { // TODO Add operation on transaction which takes a block in param
      target.removeRecord(storeId, record);
    }
    removeRecordTimer.stop();
  }

  @Override
  public void removeWhere(long transactionId, int storeId, ICondition where) throws LogWriteException {
    removeWhereTimer.start();
    // The condition is compiled over every field of the store.
    target.deleteWhere(storeId, getQuery(storeId, where));
    removeWhereTimer.stop();
  }

  @Override
  public void updateWhere(long transactionId, int baseStoreId, List<String> selectedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
    updateWhereTimer.start();
    target.updateWhere(baseStoreId,
        DatastoreQueryHelper.getQuery(target.getDatastoreSchema(), target.getDatastoreSchema().getStore(baseStoreId).getMetadata().getName(), condition, selectedFields),
        updateWhereProcedure,
        selectedFields,
        TransactionManager.extractStoresIdsFromFields(target.getDatastoreSchema(), baseStoreId, selectedFields).toArray());
    updateWhereTimer.stop();
  }

  @Override
  public void registerUpdateWhereTrigger(String triggerName, int priority, boolean insertionTimeTrigger, int baseStoreId, List<String> selectedFields, ICondition condition,
      ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws LogWriteException {
    try {
      // Commit-time triggers take a compiled query while insertion-time triggers take an
      // uncompiled RecordQuery, so the two branches build different query objects.
      if (!insertionTimeTrigger) {
        target.registerCommitTimeUpdateWhereTrigger(triggerName, priority, baseStoreId, getQuery(baseStoreId, condition, selectedFields), updateWhereProcedure, selectedFields);
      } else {
        target.registerInsertionTimeUpdateWhereTrigger(triggerName,
            priority,
            baseStoreId,
            new RecordQuery(target.getDatastoreSchema().getStore(baseStoreId).getMetadata().getName(), condition, selectedFields),
            updateWhereProcedure);
      }
    } catch(DatastoreTransactionException e) {
      throw new LogWriteException("Could not register trigger " + triggerName, e);
    }
  }

  /**
   * Gets a compiled query from a modified records condition, using the replayer's datastore schema.
   * @param condition the ICondition used for the query
   * @return a compiled query ready to be executed by the replayer datastore schema
   */
  protected ICompiledQuery getQuery(int storeId, ICondition condition) {
    IDatastoreSchema<?,?> schema = target.getDatastoreSchema();
    String storeName = schema.getStore(storeId).getMetadata().getName();
    return getQuery(storeId, condition, StoreUtils.getFieldNames(schema, storeName));
  }

  /**
   * Gets a compiled query including only the given fields from a modified records condition, using
   * the replayer's datastore schema.
   * @param condition the ICondition used for the query
   * @param selectedFieds The selected fields
   * @return a compiled query ready to be executed by the replayer datastore schema
   */
  protected ICompiledQuery getQuery(int storeId, ICondition condition, List<String> selectedFieds) {
    // The store is looked up by id and then addressed by name, since the query helper works with
    // store names.
    return DatastoreQueryHelper.getQuery(target.getDatastoreSchema(), target.getDatastoreSchema().getStore(storeId).getMetadata().getName(), condition, selectedFieds);
  }

  @Override
  public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) throws LogWriteException {
    try {
      target.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
    } catch (DatastoreTransactionException e) {
      throw new LogWriteException("Could not unregister trigger " + triggerName, e);
    }
  }

  @Override
  public void revertToVersion(long epochId) throws LogWriteException {
    revertToVersionTimer.start();
    // Passing null as the branch to getVersion; epochId must match a version the target still
    // holds.
    target.revertToVersion(target.getDatastoreSchema().getVersion(null, epochId));
    revertToVersionTimer.stop();
  }

  @Override
  public void updateDictionary(int dictionaryIndex, int from, IKeysUpdate newKeys) throws LogWriteException {
    StopWatch.get().start(TIMER_REPLAYER_UPDATE_DICTIONARIES);
    IWritableDictionary dictionary = target.getDatastoreSchema().getDictionaryBank().getDictionary(dictionaryIndex);
    logger.log(Level.FINER, "Updating dictionary " + dictionaryIndex + " (hash:" + dictionary.hashCode() + ")");
    try {
      // Keys are added starting at position from; a failure means the target dictionary no longer
      // matches the logged one, and the cause is rewrapped with the dictionary index.
      newKeys.addKeysTo(dictionary, from);
    } catch (LogWriteException e) {
      throw new LogWriteException("Dictionary " + dictionaryIndex + " not in sync in reload.", e);
    }
    // The timer is stopped only on success; if addKeysTo throws, the dictionary timer stays
    // started.
    StopWatch.get().stop(TIMER_REPLAYER_UPDATE_DICTIONARIES);
  }

  @Override
  public void closeLog() {
    // Nothing to do here
  }

  @Override
  public TLongCollection getRunningTransactions() {
    return runningTransactions;
  }

  /**
   * Throws a Log Write Exception if the given schema format of a log could not be replayed into the given schema
   * (due to, for instance, a store having a different field count or a field having an incompatible type), in what
   * case a descriptive message of the error is provided.
   *
   * @param toReplay the IDatastoreSchemaFormat of the IDatastoreSchema which transactions will be replayed by the
   *          ILogHandler implementation on which this method is called
   * @param into the IDatastoreSchemaFormat which the replay log is replayed into
   * @throws LogWriteException if there is any incompatibility blocking between the given schema format
   *             and the one corresponding to the replayer
   */
  protected void verifyCanReplay(IDatastoreSchemaFormat toReplay, IDatastoreSchemaFormat into) throws LogWriteException {
    final String errorMessagePrefix = "Log format (LF) is not compatible with the format of the schema (SF) it is replayed into: ";
    // Stores are compared by id, so both formats must list them in the same order.
    if (toReplay.getStoreCount() != into.getStoreCount()) {
      throw new LogWriteException(errorMessagePrefix + "LF has " + toReplay.getStoreCount() + " stores, SF has "
          + into.getStoreCount() + " stores.");
    }
    int storeCount = toReplay.getStoreCount();
    for (int storeId = 0; storeId < storeCount; storeId++) {
      final IStoreFormat toReplayStoreFormat = toReplay.getStoreFormat(storeId);
      final IStoreFormat intoStoreFormat = into.getStoreFormat(storeId);
      final IRecordFormat toReplayRecordFormat = toReplayStoreFormat.getRecordFormat();
      final IRecordFormat intoRecordFormat = intoStoreFormat.getRecordFormat();
      final String toReplayStoreName = toReplayStoreFormat.getStoreName();
      final String intoStoreName = intoStoreFormat.getStoreName();
      if (toReplayRecordFormat.getFieldCount() != intoRecordFormat.getFieldCount()) {
        // The message differs depending on whether the mismatched store also has a different name.
        if (toReplayStoreName.equals(intoStoreName)) {
          throw new LogWriteException(errorMessagePrefix + "store " + toReplayStoreName + " with id " + storeId
              + " has " + toReplayRecordFormat.getFieldCount() + " in LF, " + intoRecordFormat.getFieldCount()
              + " in SF.");
        } else {
          throw new LogWriteException(errorMessagePrefix + " store " + storeId + " has different name and field count. "
              + "LF has " + toReplayStoreName + " and " + toReplayRecordFormat.getFieldCount() + ", SF has "
              + intoStoreName + " and " + intoRecordFormat.getFieldCount() + ".");
        }
      }
      // Field counts are equal at this point, so indexing the target format by the same fieldId
      // stays in range.
      for (int fieldId = 0; fieldId < toReplayRecordFormat.getFieldCount(); fieldId++) {
        final int toReplayFieldType = toReplayRecordFormat.getType(fieldId);
        final int intoFieldType = intoRecordFormat.getType(fieldId);
        if (!canReplay(toReplayFieldType, intoFieldType)) {
          throw new LogWriteException("incompatible types for field " + fieldId + " of store " + storeId
              + ", (store, fieldName, fieldTypeHuman, fieldType) is (" + toReplayStoreName + ", [not provided], "
              + Types.toString(toReplayFieldType) + ", " + toReplayFieldType + ") in LF, " + "(" + intoStoreName + ", "
              + intoRecordFormat.getFieldName(fieldId) + ", " + Types.toString(intoFieldType) + ", " + intoFieldType + ")"
              + " in SF.");
        }
      }
    }
  }

  /**
   * Returns true if a field of the given replayType (extracted from a log) can be replayed (written) into a field
   * of the given intoType (belonging to the target schema to be replayed), else returns false.
   *
   * @param replayType the type of the replayed store field (from a log)
   * @param intoType the type of the field which the replay is written into
   * @return true iff the replayType field can be replayed into the intoType field
   */
  protected boolean canReplay(int replayType, int intoType) {
    // Identical types always replay, including dictionary types with the same nullability.
    if (replayType == intoType) {
      // true for two matching numeric types but also for 2 nullable or non nullable same type dictionaries
      return true;
    } else if (Types.isDictionary(replayType) != Types.isDictionary(intoType)) {
      return false; // a dictionary type can be replayed only into another dictionary type
    } else if (Types.isDictionary(replayType) && (Types.isNullable(replayType) != Types.isNullable(intoType))) {
      return false; // a nullable dictionary type can be replayed only into another nullable one
    } else {
      // compare the content types of the two fields
      int replayContentType = Types.getContentType(replayType);
      int intoContentType = Types.getContentType(intoType);
      // Widening rule on content types: anything replays into content type 128; 48 replays into
      // 64, and 80 into 96; all other differing pairs are rejected.
      return intoContentType == 128
          || (intoContentType == 64 && replayContentType == 48)
          || (intoContentType == 96 && replayContentType == 80);
    }
  }

  @Override
  public void deleteEpochs(String branch, long from, long to) throws LogWriteException {
    // Epochs are released from the epoch manager only; the target schema is not touched here.
    epochManager.releaseEpochs(branch, from, to);
  }

  @Override
  public void deleteBranch(String branch) throws LogWriteException {
    epochManager.releaseBranch(branch);
  }

  @Override
  public void syncTransactionLog() throws LogWriteException {
    // Nothing to do here
  }

  @Override
  public void markEpoch(long epochId) throws LogWriteException {
    epochManager.markEpoch(epochId);
  }

  @Override
  public void unmarkEpoch(long epochId) throws LogWriteException {
    epochManager.unmarkEpoch(epochId);
  }
}
