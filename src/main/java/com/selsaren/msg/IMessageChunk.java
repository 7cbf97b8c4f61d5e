package com.selsaren.msg;

/**
 * A part of an {@link IMessage}: the source appends its raw inputs to it, then appends the chunk
 * to the message.
 *
 * @param <E> the type of the raw inputs of the source (e.g. a CSV line)
 */
public interface IMessageChunk<E> {

	/**
	 * Appends an input to this chunk.
	 *
	 * @param input a raw input of the source
	 * @return true if the input has been kept in the chunk
	 */
	boolean append(E input);

}
