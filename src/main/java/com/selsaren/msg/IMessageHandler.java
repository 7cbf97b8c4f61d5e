package com.selsaren.msg;

/**
 * Called back upon the events of the messages of a channel.
 *
 * @param <I> the type of the identifier of the messages
 */
public interface IMessageHandler<I> {

	/**
	 * The message has started to be processed.
	 *
	 * @param identifier the identifier of the message
	 */
	void onMessageStarted(I identifier);

	/**
	 * The message has been published.
	 *
	 * @param identifier the identifier of the message
	 * @param info information about the publication
	 */
	void onMessagePublished(I identifier, IPublicationInfo info);

	/**
	 * The processing of the message failed.
	 *
	 * @param identifier the identifier of the message
	 * @param e the failure
	 */
	void onError(I identifier, Throwable e);

}
