package com.selsaren.source.impl;

import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.IDatastore;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Standard tuple publisher used by {@link IStoreMessageChannel} by default.
 *
 *
 */
public class TuplePublisher<I> implements ITuplePublisher<I> {

	/**
	 * This is the datastore whose transaction manager receives the adds and removes.
	 */
	protected final IDatastore datastore;
	/**
	 * Every published batch is applied to each store in this collection.
	 */
	protected final Collection<String> stores;
	/**
	 * If true removal, otherwise update. Removal can be used to implement retractions of tuples.
	 */
	protected final boolean removal;
			
	/**
	 * Constructor
	 * @param datastore the datastore the publisher should update/insert into
	 * @param stores the stores the publisher should update/insert into
	 */
	public TuplePublisher(IDatastore datastore, Collection<String> stores) {
		this(datastore, stores, false);
	}

	/**
	 * Constructor
	 * @param datastore the datastore the publisher should update/insert into
	 * @param store the stores the publisher should publish into
	 */
	public TuplePublisher(IDatastore datastore, String store) {
		// A single store is wrapped in an immutable singleton collection.
		this(datastore,Collections.singleton(store), false);
	}

	/**
	 * Constructor
	 * @param datastore the datastore the publisher should update/insert into
	 * @param store the stores the publisher should publish into
	 * @param removal whether the tuples published by this publisher will be added or removed from the store.
	 */
	public TuplePublisher(IDatastore datastore, String store, boolean removal) {
		this.datastore = datastore;
		this.stores = Collections.singleton(store);
		this.removal = removal;
	}

	/**
	 * Constructor
	 * @param datastore the datastore the publisher should update/insert into
	 * @param stores the stores the publisher should update/insert into
	 * @param removal indicates whether the publisher should remove the tuple from the store,
	 * 		or add it
	 */
	public TuplePublisher(IDatastore datastore, Collection<String> stores, boolean removal) {
		this.datastore = datastore;
		this.stores = stores;
		this.removal = removal;
	}

	@Override
	public Collection<String> getTargetStores() {
		// A read-only view is returned; the collection itself is not copied.
		return Collections.unmodifiableCollection(stores);
	}

	@Override
	public void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
		// The subclass hook runs once, and its result is applied to every target store.
		final Collection<Object[]> processedTuples = process(message, tuples);
		if (removal) {
			for(String store : stores) {
				// For removal only the key fields are extracted, separately for each store, since
				// each store's key fields come from its own schema.
				final List<Object[]> extractedKeyFields = StoreUtils.extractKeyFields(datastore.getSchemaMetadata(), store, processedTuples);
				try {
					this.datastore.getTransactionManager().removeAll(store, extractedKeyFields);
				} catch (DatastoreTransactionException ex) {
					// The checked transaction exception is rethrown unchecked, so the remaining
					// stores are not processed.
					throw new QuartetRuntimeException(ex);
				}
			}
		} else {
			for(String store : stores) {
				// For adding, the same tuple list is passed unchanged to every store.
				this.datastore.getTransactionManager().addAll(store, processedTuples);
			}
		}

	}
	
	/**
	 * Processes the tuples that are about to be published to the datastore. This method can be extended and in such a case, 
	 * it is useful to override {@link #getTargetStores()}, otherwise the Streams who use this publisher could miss some stores.
	 *
	 * @param message the message in which the tuples have been received
	 * @param tuples the received tuples
	 * @return the transformed tuples that will be added or removed from the datastore
	 */
	public List<Object[]> process(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
		return tuples;
	}

	/**
	 * @return the datastore the publisher is pushing into
	 */
	public IDatastore getDatastore() {
		return datastore;
	}

	/**
	 * @return whether the publisher is removing from the store or adding to it
	 */
	public boolean isRemoval() {
		return removal;
	}
	
}
