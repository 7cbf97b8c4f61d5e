package com.selsaren.msg;

/**
 * The channel through which a source hands the content of one topic on: the source creates a
 * message, fills it with chunks of its raw inputs and sends it.
 *
 * @param <I> the type of the identifier of the messages
 * @param <E> the type of the raw inputs of the source
 */
public interface IMessageChannel<I, E> {

	/**
	 * @return the topic of the source that this channel carries
	 */
	String getTopic();

	/**
	 * Creates a new message on this channel.
	 *
	 * @param info the identifier of the message
	 * @return the new message
	 */
	<T extends I> IMessage<T, E> newMessage(T info);

	/**
	 * Sends a message created by {@link #newMessage(Object)} once all its chunks are appended.
	 *
	 * @param message the message
	 */
	<T extends I> void send(IMessage<T, E> message);

}
