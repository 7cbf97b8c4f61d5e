package com.selsaren.source.impl;

import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tuple publisher that starts a new transaction for the target stores and commits it after publishing the given records.
 *
 * @param <I> type of the identifier of each message (=tuples list to publish)
 */
public class AutoCommitTuplePublisher<I> implements ITuplePublisher<I> {

	/* List of target stores */
	protected final Collection<String> stores;

	/* Offers access to the transaction lifecycle */
	protected final ITransactionManager transactionManager;

	/* Publisher to use for publication */
	protected final ITuplePublisher<I> tuplePublisher;

	/**
	 * Constructor
	 *
	 * @param tuplePublisher tuple publisher
	 */
	public AutoCommitTuplePublisher(TuplePublisher<I> tuplePublisher) {
		this.tuplePublisher = tuplePublisher;
		this.transactionManager = tuplePublisher.getDatastore().getTransactionManager();
		this.stores = tuplePublisher.getTargetStores();
	}

	/**
	 * Constructor
	 *
	 * @param tuplePublisher tuple publisher
	 * @param transactionManager transaction manager
	 * @param targetStore target store
	 */
	public AutoCommitTuplePublisher(
			ITuplePublisher<I> tuplePublisher,
			ITransactionManager transactionManager,
			String targetStore) {
		this.tuplePublisher = tuplePublisher;
		this.transactionManager = transactionManager;
		this.stores = Collections.singleton(targetStore);
		// A publisher with no declared stores is accepted as is; one with stores must target
		// exactly the single given store, otherwise construction fails.
		final Collection<String> publisherStores = this.tuplePublisher.getTargetStores();
		if (!publisherStores.isEmpty()) {
			if (publisherStores.size() != 1 || !publisherStores.contains(targetStore)) {
				throw new IllegalArgumentException("The auto commit tuple publisher targets the stores: "
						+ stores
						+ ", but the tuple publisher targets the stores: "
						+ this.tuplePublisher.getTargetStores());
			}
		}
	}

	/**
	 * Constructor that will extract the target stores from {@link ITuplePublisher#getTargetStores()}
	 * @param tuplePublisher source of tuples.
	 * @param transactionManager transaction manager used to commit and rollback upon publication.
	 */
	public AutoCommitTuplePublisher(ITuplePublisher<I> tuplePublisher, ITransactionManager transactionManager) {
		this.tuplePublisher = tuplePublisher;
		this.transactionManager = transactionManager;
		this.stores = this.tuplePublisher.getTargetStores();
		// This constructor relies entirely on the publisher's stores, since an empty list would
		// start a transaction on no store.
		if (this.stores.isEmpty()) {
			throw new IllegalArgumentException(
					"Please implement the method " + ITuplePublisher.class.getSimpleName() + "#getTargetStores");
		}
	}

	protected void startTransaction(I identifier) {
		try {
			// The identifier is not used here; the transaction locks all target stores.
			transactionManager.startTransaction(getTargetStores().toArray(new String[0]));
		} catch (DatastoreTransactionException re) {
			throw new QuartetRuntimeException("An error occurred starting transaction on stores " + getTargetStores(), re);
		}
	}

	@Override
	public Collection<String> getTargetStores() {
		return stores;
	}

	@Override
	public void publish(IStoreMessage<? extends I, ?> msg, List<Object[]> tuples) {
		// Starts a new transaction for the messageID
		startTransaction(msg != null ? msg.getIdentifier() : null);

		try {
			// Publishes all the tuples
			tuplePublisher.publish(msg, tuples);
		} catch (Exception e) {
			// Any failure rolls back before rethrowing, so no partial tuples of this call stay in
			// the transaction. If rollback itself fails, that failure is thrown and the original
			// error is only kept as nothing but lost context.
			try {
				// Rollback
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException re) {
				throw new QuartetRuntimeException("Following a publication error, the automatic transaction rollback has failed.", re);
			}
			throw new QuartetRuntimeException("There was an error publishing message " + this + " on " + getTargetStores(), e);
		}

		// Commits the transaction
		commitTransaction();
	}

	/**
	 * Commits the publisher transaction
	 */
	protected void commitTransaction() {
		try {
			// onCommit runs only after a successful commit; an exception it throws is not caught
			// here unless it is a DatastoreTransactionException.
			IDatastoreSchemaTransactionInformation info = transactionManager.commitTransaction();

			// notifies listeners
			onCommit(info);
		} catch (DatastoreTransactionException e) {
			throw new QuartetRuntimeException("There was an error committing message " + this + " on " + getTargetStores(), e);
		}
	}

	/**
	 * Method called after the commit of transaction ; override this method if the transaction info must be used.
	 *
	 * @param transactionInfo the transaction info ({@link IDatastoreSchemaTransactionInformation})
	 */
	protected void onCommit(IDatastoreSchemaTransactionInformation transactionInfo) {
		// Do nothing by default
	}
}
