package com.selsaren.msg;

import java.util.List;

/**
 * A source of data, split in topics: it hands the content of a topic on to the channels of that
 * topic.
 *
 * @param <I> the type of the identifier of the messages it sends
 * @param <E> the type of its raw inputs
 */
public interface ISource<I, E> {

	/**
	 * @return the name of the source
	 */
	String getName();

	/**
	 * Sends the current content of the topic of each channel on that channel.
	 *
	 * @param channels the channels
	 */
	void fetch(List<? extends IMessageChannel<I, E>> channels);

	/**
	 * Subscribes a channel to the topic it carries: the source sends the content of the topic on
	 * it.
	 *
	 * @param channel the channel
	 */
	void listen(IMessageChannel<I, E> channel);

}
