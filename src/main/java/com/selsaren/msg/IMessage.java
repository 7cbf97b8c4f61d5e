package com.selsaren.msg;

/**
 * A message that a source sends on an {@link IMessageChannel}: it is filled chunk by chunk, then
 * sent.
 *
 * @param <I> the type of the identifier of the message
 * @param <E> the type of the raw inputs of the source
 */
public interface IMessage<I, E> {

	/**
	 * @return the identifier of this message
	 */
	I getIdentifier();

	/**
	 * @return a new, empty chunk to fill and then append to this message
	 */
	IMessageChunk<E> newChunk();

	/**
	 * Appends a filled chunk, created by {@link #newChunk()}, to this message.
	 *
	 * @param chunk the chunk
	 */
	void append(IMessageChunk<E> chunk);

}
