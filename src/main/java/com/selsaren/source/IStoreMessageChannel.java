package com.selsaren.source;

import com.selsaren.msg.IMessageChannel;

/**
 * @param <InputType>
 * @param <IntermediateType>
 */
public interface IStoreMessageChannel<InputType, IntermediateType>
		extends IMessageChannel<InputType, IntermediateType> {

	/**
	 * Create a new IStoreMessageChannel with the same configuration as this, but using
	 * {@code tuplePublisher} instead of the one associated with the current channel.
	 *
	 * @param tuplePublisher
	 * @return the new channel
	 */
	public abstract IStoreMessageChannel<InputType, IntermediateType> withPublisher(
			ITuplePublisher<InputType> tuplePublisher);

	/**
	 * Get a channel whose messages accumulate their content.
	 * 
	 * @return another instance of IStoreMessageChannel, accumulating its messages.
	 */
	public abstract IStoreMessageChannel<InputType, IntermediateType> accumulate();
}
