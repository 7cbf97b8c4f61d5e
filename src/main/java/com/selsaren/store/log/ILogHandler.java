package com.selsaren.store.log;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * A {@link ILogHandler} is responsible for handling log messages, the main implementation of this
 * interface is {@link OutputLog}, which writes messages to files, but it can also be a dummy log
 * which ignores messages, or a log forwarding in-memory the messages (to satisfy replication
 * requests).
 *
 */
public interface ILogHandler extends IDeleteEpochLogHandler {

	/**
	 * Called before any transaction so that replay can rebuild the stores described by this
	 * format.
	 */
	public void setSchemaFormat(IDatastoreSchemaFormat format) throws LogWriteException;

	/**
	 * Called when a new transaction is created.
	 *
	 * @param transactionId the id of the new transaction
	 * @param storeIds the stores involved in the new transaction
	 * @throws LogWriteException
	 */
	public void startTransaction(long transactionId, int[] storeIds) throws LogWriteException;

	/**
	 * Called when a transaction's doConsume commit is finished
	 *
	 * @param transactionId the transaction id
	 * @param epoch the created epoch
	 * @throws LogWriteException
	 */
	public void transactionCommitted(long transactionId, Epoch epoch) throws LogWriteException;

	/**
	 * Called when a transaction is rolled back.
	 *
	 * @param transactionId the transaction id
	 * @throws LogWriteException
	 */
	public void transactionRolledBack(long transactionId) throws LogWriteException;

	/**
	 * Called when records are added to a store
	 *
	 * @param transactionId the transaction id
	 * @param storeId the store id
	 * @param cb the record block
	 * @throws LogWriteException
	 */
	public void addRecords(long transactionId, int storeId, IByteRecordBlock cb)
			throws LogWriteException;

	/**
	 * Called when records are removed from a store
	 *
	 * @param transactionId the transaction id
	 * @param storeId the store id
	 * @param cb the record block
	 * @throws LogWriteException
	 */
	public void removeRecords(long transactionId, int storeId, IByteRecordBlock cb)
			throws LogWriteException;

	/**
	 * Called when records are removed from a store based on a condition
	 *
	 * @param transactionId the transaction id
	 * @param storeId the store id
	 * @param condition condition to test against the records
	 * @throws LogWriteException
	 */
	public void removeWhere(long transactionId, int storeId, ICondition condition)
			throws LogWriteException;

	/**
	 * Called when records are updated from a store based on a condition
	 *
	 * @param transactionId the transaction id
	 * @param baseStoreId the store id
	 * @param selectedFields
	 * @param condition condition to test against the records
	 * @param updateProcedure the function to apply on the matching records
	 * @throws LogWriteException
	 */
	public void updateWhere(
			long transactionId,
			int baseStoreId,
			List<String> selectedFields,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException;

	/**
	 * Called to register an update trigger
	 *
	 * @param triggerName
	 * @param baseStoreId
	 * @param selectedFields
	 * @param condition
	 * @param trigger
	 * @throws LogWriteException
	 */
	public void registerUpdateWhereTrigger(
			String triggerName,
			int priority,
			boolean insertionTimeTrigger,
			int baseStoreId,
			List<String> selectedFields,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure trigger) throws LogWriteException;

	/**
	 * Called to unregister an update trigger
	 *
	 * @param baseStoreId
	 * @param triggerName
	 * @param insertionTimeTrigger
	 * @throws LogWriteException
	 */
	public void unregisterUpdateWhereTrigger(
			int baseStoreId,
			String triggerName,
			boolean insertionTimeTrigger) throws LogWriteException;

	/**
	 * Called when a datastore is reverted to a previous version
	 *
	 * @param epochId the epoch id
	 * @throws LogWriteException
	 */
	public void revertToVersion(long epochId) throws LogWriteException;

	/**
	 * Called when new values are added to a dictionary
	 *
	 * @param dictionaryId the dictionary id
	 * @param id the id from which the keys are updated
	 * @param keysToPersist the new keys
	 * @throws LogWriteException
	 */
	public void updateDictionary(int dictionaryId, int id, IKeysUpdate keysToPersist) throws LogWriteException;

	/**
	 * Called when the datastore shuts down
	 *
	 * @throws LogWriteException
	 */
	public void closeLog() throws LogWriteException;

	/**
	 * Called to write upcoming messages on persistent storage
	 *
	 * @throws LogWriteException
	 */
	public void flush() throws LogWriteException;

	/**
	 * Called inside the two-phase commit protocol to perform its first phase
	 */
	void prepareCommit(long commitId, ITransactionInformation datastoreTransaction) throws LogWriteException;

	/**
	 * Called inside the two-phase commit protocol to perform its second phase
	 */
	void doCommit(long commitId, IEpoch epoch) throws LogWriteException;

	/**
	 * Synchronizes the log file which is open for replication to the appropriate path.
	 *
	 * @throws LogWriteException
	 */
	public void syncTransactionLog() throws LogWriteException;
}
