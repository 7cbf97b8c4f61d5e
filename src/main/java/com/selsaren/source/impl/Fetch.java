package com.selsaren.source.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.ISource;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.ITransactionalWriter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads data from 1 or more sources into 1 or more stores of a datastore. Follows these steps:
 * 
 * <ol>
 * <li>Starts a new transactions for the given store names <b>stores</b></li>
 * <li>Executes the {@link #doFetch(ISource)} method</li>
 * <li>Base implementation is to call {@link ISource#fetch(List)}</li>
 * <li>If an exception occurs, rollback, otherwise commit.</li>
 * </ol>
 *
 */
public class Fetch<I, E> {
	/* Class logger */
	private static final Logger LOG = MessagesDatastore.getLogger(Fetch.class);

	/** Transaction writer */
	protected final ITransactionalWriter transactionalWriter;

	/** Channels **/
	protected final List<? extends IMessageChannel<I, E>> channels;

	/** Optional, store names provided by the user **/
	protected final String[] stores;

	/**
	 * Constructor. Takes an {@link ITransactionalWriter} and a list of channels.
	 *
	 * @param transactionalWriter
	 * @param channels
	 */
	public Fetch(final ITransactionalWriter transactionalWriter, final List<? extends IMessageChannel<I, E>> channels) {
		this(transactionalWriter, channels, null);
	}

	/**
	 * Constructor. Takes an {@link ITransactionalWriter} and a list of channels.
	 *
	 * @param transactionalWriter
	 * @param channels
	 * @param stores
	 */
	public Fetch(final ITransactionalWriter transactionalWriter, final List<? extends IMessageChannel<I, E>> channels, final List<String> stores) {
		this.transactionalWriter = transactionalWriter;
		this.channels = channels;
		// Duplicates are dropped through a HashSet, so the order of the store array is
		// unspecified; null means start a transaction without naming stores.
		this.stores = stores == null ? null : new HashSet<String>(stores).toArray(new String[] {});
	}

	/**
	 * Constructor. Takes a single channel factory and builds a map
	 * { bare channel names -> datastore names } by using store names as bare channel names.
	 *
	 * @param channelFactory
	 */
	public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory) {
		this(channelFactory, defaultMapping(channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor. Takes a single channel factory and builds a map
	 * { bare channel names -> datastore names } by using store names as bare channel names.
	 *
	 * @param channelFactory
	 * @param stores The target stores to load
	 */
	public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory, final Collection<String> stores) {
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor. Takes a single channel factory and builds a map
	 * { bare channel names -> datastore names } by using store names as bare channel names.
	 *
	 * @param channelFactory factory to build the channels to load
	 * @param stores the target stores to load
	 */
	public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory, final Collection<String> stores, final Map<String, ITuplePublisher<I>> tupleMapping) {
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), tupleMapping);
	}

	/**
	 * Constructor. Takes a single channel factory and a map of { bare channel names -> datastore names }
	 *
	 * @param channelFactory
	 * @param mapping
	 */
	public Fetch(
			final IStoreMessageChannelFactory<I, E> channelFactory,
			final Map<String, String> mapping,
			final Map<String, ITuplePublisher<I>> tupleMapping) {

		List<IStoreMessageChannel<I, E>> channels = new ArrayList<>();

		// Create Store Message Channels
		for (Map.Entry<String, String> link : mapping.entrySet()) {

			String topic = link.getKey();

			String store = link.getValue();

			IStoreMessageChannel<I, E> channel = (IStoreMessageChannel<I, E>) channelFactory.createChannel(topic, store);

			// A topic with no entry, or a null entry, keeps the factory's default publisher.
			if ((tupleMapping != null) && (tupleMapping.get(topic) != null)) {
				// Use a custom publisher controlled from outside the factory for this store
				ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
				channel.withPublisher(tuplePublisher);
			}

			channels.add(channel);
		}

		this.transactionalWriter = channelFactory.getTransactionalWriter();
		this.channels = channels;
		// Stores are the distinct mapping targets; several topics loading one store lock it once.
		this.stores = new HashSet<String>(mapping.values()).toArray(new String[] {});
	}

	/**
	 * Create a mapping {(st, st)} for each store name st. Useful in a lot of use cases, if not all most of the use
	 * cases.
	 *
	 * @param stores The stores
	 * @return Mapping with all (st, st)
	 */
	public static Map<String, String> defaultMapping(Collection<String> stores) {
		// LinkedHashMap keeps the given store order, so channels are created in that order.
		final Map<String, String> mapping = new LinkedHashMap<>(stores.size());
		for (String store : stores) {
			mapping.put(store, store);
		}
		return mapping;
	}

	/**
	 * Loads data from a source of I/E to a store.
	 *
	 * @param source source to load data
	 * @return information notably about pending updates for each store being a target of a message channel.
	 * @throws LogWriteException an exception occurred when writing the transaction
	 */
	public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source) throws LogWriteException {

		final ITransactionManager transactionManager = this.transactionalWriter.asTransactionManager();

		// Starts a transaction
		try {
			// With stores given, only those are locked; otherwise startTransaction without
			// arguments is used.
			if (this.stores != null) {
				transactionManager.startTransaction(this.stores);
			} else {
				transactionManager.startTransaction();
			}
		} catch (Exception te) {
			final String msg = "An error occured when starting a new transaction to load into " + this.channels;
			if (te instanceof RuntimeException) {
				// Runtime exceptions propagate unchanged; only checked ones are wrapped with the
				// context message.
				throw (RuntimeException) te;
			}
			throw new QuartetRuntimeException(msg, te);
		}

		// Fetch data and rollback in case of error.
		try {
			doFetch(source);
		} catch (Exception e) {
			final String msg = "An error occured when fetching data into " + this.channels;

			// Rollback in case of failure
			try {
				transactionManager.rollbackTransaction();
			} catch (final DatastoreTransactionException re) {
				// The original fetch error is logged here because the thrown exception carries
				// only the rollback failure.
				LOG.log(Level.SEVERE, msg, e);
				throw new QuartetRuntimeException("Automatic transaction rollback following an error: the transaction rollback has failed.", re);
			}

			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new QuartetRuntimeException(msg, e);
		}

		// Commit the transaction
		try {
			// Commit is reached only when doFetch completed without throwing.
			return transactionManager.commitTransaction();
		} catch (final Exception ex) {
			final String msg = "An error occured during the commit of a transaction after loading into " + this.channels;
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new QuartetRuntimeException(msg, ex);
		}
	}

	/**
	 * Fetches data
	 *
	 * @param source
	 */
	protected void doFetch(final ISource<I, E> source) {
		// Fetches data
		source.fetch(this.channels);
	}
}
