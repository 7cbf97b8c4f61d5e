package com.selsaren.source.impl;

import com.selsaren.msg.ISource;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class that can be used directly to create a subscription network between a
 * data stream (or several ones) and the main datastore. Compared to
 * other approaches, it does not require the developer to implement each link 
 * between a {@link ISource} and an {@link IStoreMessageChannel}.
 *
 *
 * @param <I> the type of the message identifier (user must the same I as the message channel/source)
 * @param <E> The type of the message payload.
 */
public class Listen<I, E> {

	/** The factory providing the channels/publishers **/
	protected final IStoreMessageChannelFactory<I, E> channelFactory;
	/** Mapping between topics and stores **/
	protected final Map<String, String> mapping;
	/** Optional mapping between topic and tuple publisher **/
	protected final Map<String, ITuplePublisher<I>> tupleMapping;

	/**
	 * Constructor
	 * @param channelFactory the client must provide the factory to create the channels
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory) {
		// Every store in the schema gets a topic of the same name, and no custom tuple publishers
		// are used.
		this(channelFactory, defaultMapping(channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor
	 * @param channelFactory the client must provide the factory to create the channels
	 * @param stores store names to listen to.
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores) {
		// A null store collection falls back to all stores of the schema, so a null argument
		// listens to everything.
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor
	 * @param channelFactory the client must provide the factory to create the channels
	 * @param stores store names to listen to.
	 * @param tupleMapping custom tuple publishers for the stores
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores, Map<String, ITuplePublisher<I>> tupleMapping) {
		// Same null fallback as above; tupleMapping is keyed by topic name, which equals the store
		// name under the default mapping.
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), tupleMapping);
	}

	/**
	 * Constructor, to be used when the client needs to create multiple topic on the same store.
	 * @param channelFactory the client must provide the factory to create the channels
	 * @param mapping name of the source topic as the key of the mapping, name of the store as value.
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping) {
		this(channelFactory, mapping, null);
	}

	/**
	 * Constructor, to be used when the client needs to create multiple topic on the same store. The tupleMapping is optional and overides the standard tuple publishers of the {@link IStoreMessageChannelFactory}
	 * @param channelFactory the client must provide the factory to create the channels
	 * @param mapping name of the source topic as the key of the mapping, name of the store as value.
	 * @param tupleMapping custom tuple publishers for the topics.
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping, Map<String, ITuplePublisher<I>> tupleMapping) {
		// The maps are kept as given, not copied, so later changes by the caller show up in the
		// next call to listen.
		this.channelFactory = channelFactory;
		this.mapping = mapping;
		this.tupleMapping = tupleMapping;
	}

	/**
	 * Creates a default mapping between topic and stores, with topics having the same names as the stores they will update/insert into.
	 * @param stores the list of store names
	 * @return the default mapping between topic names and store names
	 */
	protected static Map<String, String> defaultMapping(Collection<String> stores) {
		// A LinkedHashMap keeps the stores' iteration order, so channels are created and
		// registered in that same order.
		final Map<String, String> mapping = new LinkedHashMap<String, String>(stores.size());
		for(final String store : stores) {
			mapping.put(store, store);
		}
		return mapping;
	}

	/**
	 * Creates the channels/publishers
	 * @param source the source the channels subscribe to
	 * @throws LogWriteException {@link LogWriteException}
	 */
	public void listen(ISource<I, E> source) throws LogWriteException {

		// One channel is created and registered per topic; several topics may target the same
		// store.
		for (final Map.Entry<String, String> link : this.mapping.entrySet()) {

			final String topic = link.getKey();
			final String store = link.getValue();

			// The channel takes its publisher from the factory, but that publisher is replaced
			// just below in both branches.
			final IStoreMessageChannel<I, E> channel = this.channelFactory.createChannel(topic, store);

			// User can provide its own publisher
			if (this.tupleMapping != null && this.tupleMapping.get(topic) != null) {
				// A custom publisher is wrapped together with the transaction manager and the
				// store name; a null entry for the topic falls through to the default branch.
				final ITuplePublisher<I> tuplePublisher = this.tupleMapping.get(topic);
				final ITransactionManager tm = this.channelFactory.getTransactionalWriter().asTransactionManager();
				final ITuplePublisher<I> autoCommitTuplePublisher = new AutoCommitTuplePublisher<I>(tuplePublisher, tm, store);
				channel.withPublisher(autoCommitTuplePublisher);
			} else {// default management of transactions
				// The default publisher writes only to the store mapped to this topic.
				final TuplePublisher<I> tuplePublisher = new TuplePublisher<I>(this.channelFactory.getDatastore(), store);

				final ITuplePublisher<I> autoCommitTuplePublisher = new AutoCommitTuplePublisher<I>(tuplePublisher);
				channel.withPublisher(autoCommitTuplePublisher);
			}

			// The source is told about the channel only after its publisher is set, so it never
			// sees the factory's original publisher.
			source.listen(channel);
		}
	}

}
