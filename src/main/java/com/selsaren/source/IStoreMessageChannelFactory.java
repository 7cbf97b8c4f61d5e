package com.selsaren.source;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.transaction.ITransactionalWriter;

import java.util.List;

/**
 * Factory for {@link IStoreMessageChannel}s
 */
public interface IStoreMessageChannelFactory<InputType, IntermediateType> {

	/**
	 * Create an {@link IMessageChannel} with a translator and a publisher
	 * 
	 * @param topic name of the topic
	 * @param store name of the store the channel will publish to
	 * @return the message channel
	 */
	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String topic, String store);

	/**
	 * Create an {@link IMessageChannel} with a translator and a publisher
	 * 
	 * @param topic name of the topic
	 * @param store name of the store the channel will publish to
	 * @param tuplePublisher {@link ITuplePublisher} that will publish the tuple to the store
	 * @return the message channel
	 */
	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String topic, String store,
			ITuplePublisher<InputType> tuplePublisher);

	/**
	 * Get the transactional writer associated with the datastore
	 * 
	 * @return the transactional writer associated with the datastore
	 */
	public ITransactionalWriter getTransactionalWriter();

	/**
	 * Get the metadata associated with the datastore
	 * 
	 * @return the metadata of the datastore
	 */
	public IDatastoreSchemaMetadata getSchemaMetadata();

	/**
	 * Get the underlying datastore
	 * 
	 * @return the underlying datastore
	 */
	public IDatastore getDatastore();

	/**
	 * Allow the set of calculated column on a topic/store
	 * 
	 * @param topic
	 * @param store
	 * @param columnCalculators
	 */
	public void setCalculatedColumns(String topic, String store, List<IColumnCalculator<IntermediateType>> columnCalculators);

}
