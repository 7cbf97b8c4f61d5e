package com.selsaren.source;

import com.selsaren.msg.IMessageChannel;

/**
 * Message channel whose messages can be accumulated.
 * 
 * @see IStoreMessage
 * @see IStoreMessageChannel
 * 
 *
 * @param <InputType> The incoming type
 * @param <IntermediateType> The intermediate representation between the incoming and stored data
 */
public interface IStoreCompositeMessageChannel<InputType, IntermediateType>
extends IMessageChannel<InputType, IntermediateType> {
	
	/**
	 * Get a channel whose messages accumulate their content.
	 * 
	 * @return another instance of IStoreCompositeMessageChannel, accumulating its messages.
	 */
	public abstract IStoreCompositeMessageChannel<InputType, IntermediateType> accumulate();
}
