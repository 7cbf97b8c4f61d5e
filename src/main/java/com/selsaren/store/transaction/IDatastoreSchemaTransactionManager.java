package com.selsaren.store.transaction;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionManager.IUpdateWhereProcedure;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;

import gnu.trove.map.TIntIntMap;

import java.util.List;

/**
 * Mirror interface for {@link ITransactionManager}. An {@link IDatastoreSchemaTransactionManager} contains the necessary methods to add records into the stores and to manage
 * the transactions on a store by store basis. The methods of this object should not be called directly, only by the associated {@link ITransactionManager}.
 *
 */
public interface IDatastoreSchemaTransactionManager {

	/**
	 * Simple getter for the MV datastore schema associated with this transaction manager.
	 */
	public IMultiVersionDatastoreSchema getDatastoreSchema();

	//-----------------------------------
	// Add records
	//-----------------------------------
	/**
	 * Add records to a store given it's id.
	 *
	 * @param storeId
	 * @param records
	 * @param replication
	 */
	public IByteRecordBlock addRecords(int storeId, IByteRecordBlock records, boolean replication);

	//-----------------------------------
	// Remove records
	//-----------------------------------
	/**
	 * Remove a single record from the store.
	 * <p>
	 * It is much more efficient to remove records in bulk, use {@link #deleteWhere(int, ICompiledQuery)} if possible.
	 *
	 * @param storeId id of the store from which records will be removed
	 * @param tuple the tuple to remove
	 */
	public void removeRecord(int storeId, IRecordReader tuple);

	/** Remove matching records. */
	public void deleteWhere(int storeId, ICompiledQuery compiledQueryCondition);

	//-----------------------------------
	// DropWhere
	//-----------------------------------
	/**
	 * Remove all partitions which satisfy one of the provided conditions.
	 *
	 * @param storeId index of the target store
	 * @param conditions the conditions on the fields of the store
	 */
	public void dropPartitions(int storeId, TIntIntMap conditions);

	//-----------------------------------
	// UpdateWhere
	//-----------------------------------
	/**
	 * Perform a set of operations under the scope of an update where procedure.
	 * <p>
	 * {@link #updateWhere(int, ICompiledQuery, IUpdateWhereProcedure, List, int[])} provides an efficient bulk update scheme: using a condition and a procedure, specify which fields to update and in what
	 * fashion without actually going through the add/remove record process. This means that each field in each record will not be overwritten but each field will be directly
	 * accessed.
	 *
	 * @param storeId the store from which records will be updated
	 * @param compiledQuery the query to select the records to update
	 * @param updateWhereProcedure the procedure to apply on the records currently in the Store
	 * @param fieldExpressions For each field in the store, an expression to describe the field's location and path. This set allows to update non-leaf fields in the store.
	 * @param fieldIndexes the set of fields which can be updated during the UWP, indicated by the corresponding indexes in the Store
	 */
	public void updateWhere(int storeId, ICompiledQuery compiledQuery, IUpdateWhereProcedure updateWhereProcedure, List<String> fieldExpressions, int[] fieldIndexes);

	//-----------------------------------
	// Commit Time update Where trigger
	//-----------------------------------

	/**
	 * Register a commit time update where trigger on this transaction manager.
	 *
	 * @param name the name of the trigger to create
	 * @param priority the execution priority of the trigger
	 * @param baseStoreId the base store of the trigger
	 * @param compiledQuery the query used by trigger to select the relevant lines
	 * @param updateWhereProcedure the procedure to be applied on all selected lines
	 * @param updateWhereFieldExpressions the paths to modified fields, which restricts the fields the trigger can modify.
	 *
	 * @throws DatastoreTransactionException if an update where trigger with the given name already exists on the baseStore.
	 */
	public void registerCommitTimeUpdateWhereTrigger(String name, int priority, int baseStoreId, ICompiledQuery compiledQuery, IUpdateWhereProcedure updateWhereProcedure, List<String> updateWhereFieldExpressions) throws DatastoreTransactionException;

	/**
	 * Register an insertion time update where trigger on this transaction manager.
	 *
	 * @param name the name of the trigger to create
	 * @param priority the execution priority of the trigger
	 * @param baseStoreId the base store of the trigger
	 * @param query the query used by trigger to select the relevant lines
	 * @param updateWhereProcedure the procedure to be applied on all selected lines
	 *
	 * @throws DatastoreTransactionException if an update where trigger with the given name already exists on the baseStore.
	 */
	public void registerInsertionTimeUpdateWhereTrigger(String name, int priority, int baseStoreId, IRecordQuery query, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException;

	/**
	 * Unregister an update where trigger on this transaction manager.
	 *
	 * @param baseStoreId the store of the trigger
	 * @param name the name of the update where trigger to unregister
	 * @param insertionTime true to consider insertion time update where triggers, false to consider commit time update where triggers
	 *
	 * @throws DatastoreTransactionException if the update where trigger can not be found.
	 */
	public void unregisterUpdateWhereTrigger(int baseStoreId, String name, boolean insertionTime) throws DatastoreTransactionException;

	//-----------------------------------
	// Revert to version
	//-----------------------------------
	/**
	 * Revert to the version provided in parameter.
	 */
	public void revertToVersion(IDatastoreSchemaVersion targetVersion);

	//-----------------------------------
	// Transaction control
	//-----------------------------------
	/**
	 * Called by {@link ITransactionManager#startTransaction()} to actually start the transaction on all the stores.
	 *
	 * @param transactionId the id of the transaction to start
	 * @param writableStoreIds the set of writable stores for the transaction.
	 * @param lockedStoreIds the set of locked stores for the transaction.
	 */
	public void startTransaction(long transactionId, int[] writableStoreIds, int[] lockedStoreIds);

	/**
	 * Tell all the store transaction managers that they should prepare for a commit transaction.
	 *
	 * @param transactionId the id of the transaction concerned
	 * @param datastoreSchemaTransactionInfo the information object of the concerned transaction
	 *
	 * @throws DatastoreTransactionException if the preparation of the commit fails
	 **/
	public void prepareCommitTransaction(long transactionId, DatastoreSchemaTransactionInformation datastoreSchemaTransactionInfo) throws DatastoreTransactionException;

	/**
	 * Called by {@link ITransactionManager#commitTransaction()} to actually commit the transaction on all the stores.
	 *
	 * @param transactionId the id of the transaction to commit
	 * @param datastoreSchemaTransactionInfo the information object of the concerned transaction
	 * @param newEpoch the DS epoch which will make all changes performed during the transaction visible
	 */
	public void commitTransaction(long transactionId, DatastoreSchemaTransactionInformation datastoreSchemaTransactionInfo, IEpoch newEpoch) throws DatastoreTransactionException;

	/**
	 * Rolls back the transaction with the given id on the different stores.
	 */
	public void rollbackTransaction(long transactionId);

	//-----------------------------------
	// Plumbing
	//-----------------------------------

	/**
	 * Return new id to be used with the next transaction.
	 */
	public long createTransactionId();

	/**
	 * Returns the datastore transaction id associated with the passed storeId.
	 *
	 * @param storeId the id of the store for which to get the transaction id
	 * @return the transaction id
	 */
	public long getStoreTransactionId(int storeId);

	/**
	 * Increments the transaction id associated with the passed storeId.
	 */
	public void incrementStoreTransactionId(int storeId);

	/**
	 * Send the notification regarding transactionCommitted.
	 */
	public void fireTransactionCommitted(int[] storeIds, final long transactionId, IDatastoreVersion version);

	/**
	 * Send the notification regarding transactionRolledBack.
	 */
	public void fireTransactionRolledBack(int[] storeIds, final long transactionId);
}
