package com.selsaren.store.transaction;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.selection.ISelection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

/**
 * Main interface to handle transactions on the datastore. Adding or removing records is done by creating transaction using a {@link ITransactionManager}. The implementing classes
 * are responsible for managing the transaction logic themselves.
 *
 */
public interface ITransactionManager extends ITransactionalWriter {

	// ---------------------------------
	// Add records
	// ---------------------------------

	/**
	 * Transform a set of {@link Object}[] tuples inside an {@link IWritableByteRecordBlock}.
	 */
	public void transformToRecords(IStoreFormat store, boolean allowUnknownTuples, Collection<? extends Object[]> tuples, IWritableByteRecordBlock recordBlockToFill,
			int blockSize);

	/** Transform an {@link Object}[] tuple into an {@link IByteRecord} to be pushed to datastore. */
	public IByteRecord transformToRecord(IStoreFormat store, boolean allowUnknownTuples, Object[] tuple);

	/**
	 * Adds records using a transaction.
	 *
	 * @param storeId id of the store to which records will be added
	 * @param records records to add
	 * @throws NoTransactionException if a transaction is not currently in progress
	 */
	public void addRecords(int storeId, IByteRecordBlock records) throws NoTransactionException;

	// ---------------------------------
	// Remove records
	// ---------------------------------
	/**
	 * Remove records from the store.
	 *
	 * @param records the records to remove
	 * @param storeId the store from which to remove the records
	 *
	 * @throws DatastoreTransactionException if the records could not be removed
	 * @throws NoTransactionException if a transaction is not currently in progress
	 */
	public void removeRecords(int storeId, IByteRecordBlock records) throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Remove all records verifying the condition provided in the method.
	 * <p>
	 * All records satisfying the provided condition are removed from the target store.
	 *
	 * @param dsField the name of the target store
	 * @param condition the condition the removed records satisfy
	 */
	public void removeWhere(String dsField, ICondition condition) throws DatastoreTransactionException, NoTransactionException;

	// ---------------------------------
	// Update Where
	// ---------------------------------
	/**
	 * Update the records of a selection which satisfy a given condition.
	 *
	 * @param initialSelection the selection of the fields to update
	 * @param condition the condition the updated records satisfy
	 * @param updateWhereProcedure the procedure applied on the selected records
	 */
	public void updateWhere(ISelection initialSelection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException;

	// ---------------------------------
	// UpdateWhere trigger
	// ---------------------------------
	/**
	 * Register a commit time update where trigger. Such a trigger should be named uniquely since it is used to identify the trigger when you want to unregister it.
	 *
	 * @param triggerName the name of the update where trigger to register
	 * @param priority the desired priority of the trigger
	 * @param initialSelection the initial selection to choose the lines to modify
	 * @param condition the condition on the fields to be modified
	 * @param updateWhereProcedure the function to be applied on all selected lines
	 *
	 * @throws DatastoreTransactionException if the trigger could not be registered.
	 */
	public void registerCommitTimeUpdateWhereTrigger(String triggerName, int priority, ISelection initialSelection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException;

	/**
	 * Register an insertion time update where trigger. Such a trigger should be named uniquely since it is used to identify the trigger when you want to unregister it.
	 *
	 * @param triggerName the name of the update where trigger to register
	 * @param priority the desired priority of the trigger
	 * @param initialSelection the initial selection to choose the lines to modify
	 * @param condition the condition on the fields to be modified
	 * @param updateWhereProcedure the function to be applied on all selected lines
	 *
	 * @throws DatastoreTransactionException if the trigger could not be registered.
	 */
	public void registerInsertionTimeUpdateWhereTrigger(String triggerName, int priority, ISelection initialSelection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException;

	/**
	 * Unregister a commit time update where trigger on the transaction manager.
	 *
	 * @param baseStoreName the store of the trigger
	 * @param triggerName the name of the update where trigger to unregister
	 *
	 * @throws DatastoreTransactionException if the trigger cannot be unregistered.
	 */
	public void unregisterCommitTimeUpdateWhereTrigger(String baseStoreName, String triggerName) throws DatastoreTransactionException;

	/**
	 * Unregister an insertion time update where trigger on the transaction manager.
	 *
	 * @param baseStoreName the store of the trigger
	 * @param triggerName the name of the update where trigger to unregister
	 *
	 * @throws DatastoreTransactionException if the trigger cannot be unregistered.
	 */
	public void unregisterInsertionTimeUpdateWhereTrigger(String baseStoreName, String triggerName) throws DatastoreTransactionException;

	/*
	 * --------------------------------- Revert to version ---------------------------------
	 */

	/**
	 * Revert the store to the version provided in parameter.
	 *
	 * @throws DatastoreTransactionException when the manager is unable to revert to the version given in parameters
	 */
	public IDatastoreSchemaTransactionInformation revertToVersion(IDatastoreVersion version) throws DatastoreTransactionException;

	// ---------------------------------
	//
	// Transaction control
	//
	// ---------------------------------

	/**
	 * Starts a new transaction and marks all the stores in the parameter as "writable".
	 *
	 * @param properties The set of properties of the transaction.
	 * @param writableStoreNames the names of the stores for which updates should be accepted in the new transaction.
	 * 
	 * @return The id of the transaction which has just been started.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	public long startTransaction(Properties properties, String... writableStoreNames) throws DatastoreTransactionException;

	/**
	 * Starts a new transaction and marks all the stores as "writable".
	 * 
	 * @return The id of the transaction which has just been started.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	public long startTransaction() throws DatastoreTransactionException;

	/**
	 * Starts a new transaction and marks the indicated stores as "writable".
	 * 
	 * @return The id of the transaction which has just been started.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	public long startTransaction(String... writableStoreName) throws DatastoreTransactionException;

	/**
	 * Starts a new transaction and marks the indicated stores as "writable".
	 * 
	 * @return The id of the transaction which has just been started.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	public long startTransaction(int[] writableStoreId) throws DatastoreTransactionException, UnsupportedOperationException;

	/**
	 * Apply changes (add and remove records) made since the start of the transaction.
	 *
	 * @return the information on the committed datastore schema transaction.
	 *
	 * @throws DatastoreTransactionException if commit fails
	 * @throws NoTransactionException if no transaction is in progress
	 */
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Roll back the current transaction.
	 *
	 * @return The id of the transaction which has just been rolled back.
	 * @throws DatastoreTransactionException if rollback fails
	 * @throws NoTransactionException if no transaction is in progress
	 */
	public long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Checks whether this {@link ITransactionManager} supports transactions.
	 *
	 * @return <code>true</code> if transactions are supported, <code>false</code> if not.
	 */
	public boolean supportsTransactions();

	/**
	 * Perform a maintenance operation.
	 *
	 * @param runnable the operation to run.
	 * @throws IllegalStateException if the maintenance operation could not be performed.
	 */
	public void performMaintenanceOperation(Runnable runnable) throws IllegalStateException;

	/**
	 * Stop this {@link ITransactionManager}.
	 *
	 * @throws DatastoreTransactionException if the stopping of the transaction manager fails.
	 */
	public void stop() throws DatastoreTransactionException;

	/**
	 * Enable transactions on a transaction manager for which it is disabled, using a new log handler for future operations.
	 *
	 * @param logHandler the instance of log handler to be used by the transaction manager.
	 * @throws IllegalStateException if the transaction manager has transactions enabled.
	 * @throws UnsupportedOperationException if this transaction manager does not support this operation.
	 * @throws LogWriteException if the activation process had to write to a log file and failed.
	 */
	public void enableTransactions(final ILogHandler logHandler) throws IllegalStateException, UnsupportedOperationException, LogWriteException;

	/**
	 * Procedure applied on each record selected by an update where.
	 */
	public static interface IUpdateWhereProcedure extends Serializable {

		/**
		 * Initializes the procedure with the format of the records it will be applied on.
		 */
		public void init(IRecordFormat recordFormat);

		/**
		 * Called on each entry matching the condition provided to {@link ITransactionManager#updateWhere(ISelection, ICondition, IUpdateWhereProcedure)}.
		 *
		 * @param recordReader the form used to read the incoming the source values
		 * @param recordWriter the form used to modify the target values
		 */
		public void execute(IArrayReader recordReader, IArrayWriter recordWriter);
	}

	/**
	 * Access the underlying query runner for the current transaction manager.
	 * @return the {@link IQueryRunner} of this instance.
	 */
	public IQueryRunner getQueryRunner();
}
