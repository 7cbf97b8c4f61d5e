package com.selsaren.source;

import com.selsaren.msg.IMessage;

import java.util.List;

/**
 * Message holding tuples that are published to the datastore.
 * 
 * @see IStoreMessageChunk
 * 
 *
 * @param <InputType>
 * @param <IntermediateType>
 */
public interface IStoreMessage<InputType, IntermediateType>
extends IMessage<InputType, IntermediateType> {

	@Override
	public IStoreMessageChunk<IntermediateType> newChunk();
	
	/**
	 * Whether messages on this channel accumulate their content rather than publishing each chunk
	 * on its own.
	 */
	public boolean isAccumulating();
	
	public List<Object[]> getTuples();
	
	public ITuplePublisher<? super InputType> getTuplePublisher();
	
	/**
	 * Reads a field value for a tuple identified by key, pairing with write below.
	 */
	public Object read(String field, Object[] key);
	
	public void write(String field, Object[] key, Object value);
}
