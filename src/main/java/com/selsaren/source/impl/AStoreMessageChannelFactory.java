package com.selsaren.source.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.transaction.ITransactionalWriter;

import java.util.Objects;
import java.util.logging.Logger;

/**
 * Base data loading factory for {@link IDatastore}.
 * <p>
 * Messages created using {@link #createChannel} are receiving/parsing/translating information from a source
 * ({@link IStoreMessageChannelFactory#getSource()}) and pushing the result to the {@link IDatastore}.
 *
 * @see IStoreMessageChannelFactory
 */
public abstract class AStoreMessageChannelFactory<I, E> implements IStoreMessageChannelFactory<I, E> {

	/** The datastore's logger */
	protected static final Logger logger = MessagesDatastore.getLogger(AStoreMessageChannelFactory.class);

	/** The datastore on which this factory writes */
	protected final IDatastore datastore;

	protected final ITransactionalWriter transactionalManager;

	/**
	 * Constructor
	 *
	 * @param datastore where this channel factory applies.
	 */
	public AStoreMessageChannelFactory(IDatastore datastore) {
		this.datastore = datastore;
		// The transaction manager is captured once at construction; a null datastore fails here
		// with NullPointerException.
		this.transactionalManager = this.datastore.getTransactionManager();
	}

	@Override
	public IDatastoreSchemaMetadata getSchemaMetadata() {
		return this.transactionalManager.getMetadata();
	}

	@Override
	public ITransactionalWriter getTransactionalWriter() {
		return this.transactionalManager;
	}

	@Override
	public IDatastore getDatastore() {
		return this.datastore;
	}

	/**
	 * Immutable (topic, store) tuple.
	 */
	protected static class TopicStore {

		/* The source topic */
		protected final String topic;

		/* The target store */
		protected final String store;

		/**
		 * Constructor
		 *
		 * @param topic
		 * @param store
		 */
		protected TopicStore(final String topic, final String store) {
			this.topic = topic;
			this.store = store;
		}

		/**
		 * @return the source topic
		 */
		public String getTopic() {
			return topic;
		}

		/**
		 * @return the target store
		 */
		public String getStore() {
			return store;
		}

		@Override
		public int hashCode() {
			// Both fields must be non-null or hashing throws, although equals tolerates nulls.
			// With topic hash 1 and store hash 2 the result is 1 + 193 * 2 = 387; the factor keeps
			// (a, b) and (b, a) apart.
			return this.topic.hashCode() + 193 * this.store.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			if (o == null) {
				return false;
			} else if (o.getClass() != this.getClass()) {
				return false;
			} else {
				TopicStore other = TopicStore.class.cast(o);
				return Objects.equals(this.topic, other.topic) && Objects.equals(this.store, other.store);
			}
		}
	}
}
