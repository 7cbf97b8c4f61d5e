package com.selsaren.store.transaction;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.NoTransactionException;

import java.util.Collection;

/**
 * Interface providing methods to write tuples into a datastore.
 *
 *
 */
public interface ITransactionalWriter {

	/**
	 * Return the {@link IDatastoreSchemaMetadata} associated with the underlying datastore.
	 */
	public IDatastoreSchemaMetadata getMetadata();

	/**
	 * Add a tuple containing the necessary fields to create a record to the store.
	 *
	 * @param storeName name of the store in which to add the tuple
	 * @param addedTuple tuple to be added in the store
	 * @throws NoTransactionException if no transaction is in progress.
	 */
	public void add(String storeName, Object... addedTuple) throws NoTransactionException;

	/**
	 * Add a tuple containing the necessary fields to create a record to the store which id has been provided.
	 *
	 * @param addedTuple tuple to be added in the store
	 * @throws NoTransactionException if no transaction is in progress.
	 */
	public void add(int storeId, Object[] addedTuple) throws NoTransactionException;

	/**
	 * Add tuples containing the necessary fields to create records to the store.
	 *
	 * @param addedTuples tuples to be added in the store
	 * @throws NoTransactionException if no transaction is in progress.
	 */
	public void addAll(String storeName, Collection<Object[]> addedTuples) throws NoTransactionException;

	/**
	 * Add tuples containing the necessary fields to create records to the store which id has been provided.
	 *
	 * @param addedTuples tuples to be added in the store
	 * @throws NoTransactionException if no transaction is in progress.
	 */
	public void addAll(int storeId, Collection<Object[]> addedTuples) throws NoTransactionException;

	/**
	 * Remove a tuple from the store which id has been provided.
	 *
	 * @throws DatastoreTransactionException if the tuple could not be removed
	 */
	public void remove(int baseStoreId, Object[] removedTuple) throws DatastoreTransactionException;

	/**
	 * Remove a tuple from the underlying datastore.
	 *
	 * @param storeName the name of the store from which to remove the tuple
	 * @param removedTuple the tuple to remove
	 *
	 * @throws DatastoreTransactionException if the tuple could not be removed
	 */
	public void remove(String storeName, Object... removedTuple) throws DatastoreTransactionException;

	/**
	 * Remove multiple records from the underlying datastore.
	 *
	 * @param storeName the name of the store from which records will be removed
	 * @param removedTuples the tuples to remove from the store
	 *
	 * @throws DatastoreTransactionException if the tuples could not be removed
	 */
	public void removeAll(String storeName, Collection<Object[]> removedTuples) throws DatastoreTransactionException;

	/**
	 * Remove multiple records from the underlying datastore.
	 *
	 * @param storeId the id of the store from which records will be removed
	 * @param removedTuples the tuples to remove from the store
	 *
	 * @throws DatastoreTransactionException if the tuples could not be removed
	 */
	public void removeAll(int storeId, Collection<Object[]> removedTuples) throws DatastoreTransactionException;

	/**
	 * Provide a transaction manager if the current {@link ITransactionalWriter} can provide transactions on the underlying datastore.
	 *
	 * @return the {@link ITransactionManager} of the datastore.
	 *
	 * @throws UnsupportedOperationException if transactions are not supported by the current object.
	 */
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException;
}
