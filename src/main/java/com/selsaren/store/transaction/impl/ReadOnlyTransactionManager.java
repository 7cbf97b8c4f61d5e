/*
 * Acts as the transaction manager of a schema whose initialization failed: it exposes the schema
 * metadata but never opens a transaction. Every startTransaction overload ends in the int-array
 * version, which throws UnsupportedOperationException with the stored initialization exception as
 * its cause. Calls such as add, remove, updateWhere and trigger registration return without any
 * effect. commitTransaction, revertToVersion and transformToRecord return null, and the query
 * runner is refused.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Collection;
import java.util.Properties;

/**
 * {@link ITransactionManager} implementation for a store that is read-only due to an
 * initialization exception.
 */
public class ReadOnlyTransactionManager implements ITransactionManager {
	/** The schema metadata for this transaction manager */
	protected final IDatastoreSchemaMetadata schemaMetadata;

	/** The exception that caused the store to be read-only. */
	protected final Exception cause;

	/**
	 * Constructor of {@link ReadOnlyTransactionManager} implementation
	 */
	public ReadOnlyTransactionManager(IDatastoreSchemaMetadata schemaMetadata, Exception cause) {
		super();

		this.schemaMetadata = schemaMetadata;
		// Kept so that startTransaction can attach it as the cause of its
		// UnsupportedOperationException; nothing here checks it for null.
		this.cause = cause;
	}

	// ----------------------------------------
	// Implementation of IDatastoreSchemaTransactionManager
	// ----------------------------------------

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.schemaMetadata;
	}

	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		// Returns itself because this class already implements ITransactionManager, so the
		// declared UnsupportedOperationException is never thrown here.
		return this;
	}

	// ----------------------------------------
	// Implementation of ITransactionManager
	// ----------------------------------------

	@Override
	public void enableTransactions(ILogHandler logHandler) throws IllegalStateException, UnsupportedOperationException {
		// Refuses to enable transactions whatever log handler is given, including a non-null one.
		throw new UnsupportedOperationException("This method should only be called when transforming a replica to master.");
	}

	@Override
	public boolean supportsTransactions() {
		// A false result tells callers that any startTransaction overload will throw.
		return false;
	}

	@Override
	public long startTransaction(final int[] storeIds) throws DatastoreTransactionException {
		// Every other start overload calls this method with an empty array, so the store ids are
		// never read; the thrown exception wraps cause, which may itself be null.
		throw new UnsupportedOperationException("Cannot start transaction, schema is read-only due to an initialization exception.", cause);
	}

	/**
	 * Any exception thrown by the operation reaches the caller unchanged, because nothing here
	 * catches it.
	 */
	@Override
	public void performMaintenanceOperation(Runnable operation) {
		// Just run the operation since no other operations are accepted.
		operation.run();
	}

	@Override
	public long startTransaction(Properties properties, String... storesToLock) throws DatastoreTransactionException {
		// The properties and store names are ignored; delegating to the int-array overload makes
		// this path fail in the same way as the others.
		return this.startTransaction(new int[0]);
	}

	@Override
	public long startTransaction() throws DatastoreTransactionException {
		return this.startTransaction(new int[0]);
	}

	@Override
	public long startTransaction(final String... storesToLock) throws DatastoreTransactionException {
		return this.startTransaction(new int[0]);
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException {
		// No transaction can have been started on this manager, so rollback always reports that
		// none is open.
		throw new NoTransactionException();
	}

	/**
	 * The tuple is dropped without checking for a transaction, so unlike rollback this never
	 * throws NoTransactionException.
	 */
	@Override
	public void add(String storeName, Object... tuple) throws NoTransactionException {
		// Ignored
	}

	@Override
	public void add(int storeId, Object[] tuple) throws NoTransactionException {
		// Ignored
	}

	@Override
	public void addAll(String storeName, Collection<Object[]> tuples) throws NoTransactionException {
		// Ignored
	}

	@Override
	public void addAll(int storeId, Collection<Object[]> tuples) throws NoTransactionException {
		// Ignored
	}

	@Override
	public void addRecords(int storeId, IByteRecordBlock records) throws NoTransactionException {
		// Ignored
	}

	/**
	 * Removals are discarded in the same way as additions, with no check for an open transaction.
	 */
	@Override
	public void remove(int storeId, Object[] key) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void remove(String store, Object... key) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void removeAll(String storeName, Collection<Object[]> keys) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void removeAll(int storeId, Collection<Object[]> keys) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void removeRecords(int storeId, IByteRecordBlock records) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException {
		// Returns null instead of transaction information, so any caller that reads the result
		// must handle null.
		return null;
	}

	@Override
	public void removeWhere(String store, ICondition condition) throws NoTransactionException {
		// Ignored
	}

	@Override
	public void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure procedure) {
		// Ignored
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			String procedureIdentifier,
			int priority,
			ISelection selection,
			ICondition condition,
			IUpdateWhereProcedure procedure) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(String sourceStoreName, String procedureIdentifier) {
		// Ignored
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			String procedureIdentifier,
			int priority,
			ISelection selection,
			ICondition condition,
			IUpdateWhereProcedure procedure) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(String sourceStoreName, String procedureIdentifier) throws DatastoreTransactionException {
		// Ignored
	}

	@Override
	public IQueryRunner getQueryRunner() {
		// Unlike the write methods, which are silently ignored, query access fails with an
		// exception that names the runtime class.
		throw new UnsupportedOperationException(getClass() + " can not run a query on a transaction");
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(IDatastoreVersion v) {
		// No version is changed, and null stands in for the transaction information.
		return null;
	}

	@Override
	public void transformToRecords(IStoreFormat storeFormat, boolean onlyKeyFields, Collection<? extends Object[]> tuples, IWritableByteRecordBlock recordBlock, int minCapacity) {
		// Ignored
	}

	@Override
	public IByteRecord transformToRecord(IStoreFormat storeFormat, boolean onlyKeyFields, Object[] tuple) {
		// Returns null rather than a converted record, just as the batch variant above leaves
		// recordBlock unfilled.
		return null;
	}

	/**
	 * Holds no log handler or open transaction, so there is nothing to release.
	 */
	@Override
	public void stop() {
		// Ignored
	}
}
