package com.selsaren.store.impl;

import com.selsaren.gui.impl.JungSchemaPrinter;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * A collection of multi-version stores and an epoch manager.
 *
 *
 */
public class Datastore extends ReadableDatastore implements IDatastore {
	/** Constant logger for the datastore */
	protected static final Logger logger = MessagesDatastore.getLogger(Datastore.class);

	/** The transaction manager responsible of the explicit transaction workflow. */
	protected final ITransactionManager transactionManager;

	/**
	 * Constructor that creates its {@link ITransactionManager} using the given log handler.
	 * @param schema An initialized schema.
	 * @param logHandler the log handler for this datastore
	 * @throws LogWriteException if an error occurs
	 */
	public Datastore(IMultiVersionDatastoreSchema schema, ILogHandler logHandler) throws LogWriteException {
		super(schema);

		// Built from the schema only to create the transaction manager.
		IDatastoreSchemaTransactionManager schemaTransactionManager = createSchemaTransactionManager(schema);

		this.transactionManager = createTransactionManager(schemaTransactionManager, logHandler);
	}

	/**
	 * Constructor that uses the given {@link ITransactionManager}.
	 * @param schema An initialized schema.
	 * @param transactionManager the transaction manager for this datastore
	 * @throws LogWriteException if an error occurs
	 */
	public Datastore(IMultiVersionDatastoreSchema schema, ITransactionManager transactionManager) throws LogWriteException {
		super(schema);

		this.transactionManager = transactionManager;
	}

	@Override
	public boolean isReadOnly() {
		// Read-only exactly when the transaction manager does not support transactions.
		return !this.transactionManager.supportsTransactions();
	}

	@Override
	public IAdvancedEpochManager getEpochManager() {
		return schema.getEpochManager();
	}

	@Override
	public ITransactionManager getTransactionManager() {
		return this.transactionManager;
	}

	@Override
	public void stop() {
		// The parent is stopped before the transaction manager. A failure in the latter goes to
		// onStopFailure.
		super.stop();

		try {
			transactionManager.stop();
		} catch (DatastoreTransactionException e) {
			onStopFailure(e);
		}
	}

	/**
	 * By default a stop failure is rethrown unchecked; subclasses may override to handle it
	 * differently.
	 */
	protected void onStopFailure(DatastoreTransactionException e) {
		throw new QuartetRuntimeException("Could not stop datastore.", e);
	}

	@Override
	public Map<String, Object> getChildren() {
		// Adds entries to the map returned by the parent.
		Map<String, Object> children = super.getChildren();

		children.put("Transaction Manager", transactionManager);
		children.put("Epoch Manager", schema.getEpochManager());

		return children;
	}

	@JmxOperation(desc="printStoresSizes",name="printStoresSizes",params={})
	public void printStoresSizes() {
		// Sizes come from the most recent version's schema.
		SchemaPrinter.printStoresSizes(getMostRecentVersion().getSchema());
	}

	@JmxOperation(desc="printStoresSchema",name="printStoresSchema",params={})
	public void printStoresSchema() {
		new JungSchemaPrinter(false)
			.print("Datastore Schema", this);
	}

}
