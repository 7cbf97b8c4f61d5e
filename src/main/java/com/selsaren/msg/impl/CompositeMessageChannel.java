package com.selsaren.msg.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IMessageChannel} that hands the inputs of one topic on to several channels: each of its
 * messages holds a message of every channel, and each input appended to one of its chunks goes to
 * the chunks of all of them.
 *
 * @param <I> the type of the identifier of the messages
 * @param <E> the type of the raw inputs of the source
 */
public class CompositeMessageChannel<I, E> implements IMessageChannel<I, E> {

	/** The channels */
	protected final List<IMessageChannel<I, E>> channels;

	/**
	 * Constructor
	 *
	 * @param channels the channels, all of one topic
	 */
	public CompositeMessageChannel(List<IMessageChannel<I, E>> channels) {
		// The channel list is kept, not copied; send pairs its indexes with those of messages
		// built earlier.
		this.channels = channels;
	}

	/**
	 * @return the topic of the channels, null if there is none
	 */
	@Override
	public String getTopic() {
		// The topic is taken from the first channel; the others are taken to carry the same one.
		return channels.isEmpty() ? null : channels.get(0).getTopic();
	}

	@Override
	public <T extends I> IMessage<T, E> newMessage(T info) {
		// One message per channel, in channel order. send and append rely on message i belonging
		// to channel i.
		final List<IMessage<T, E>> messages = new ArrayList<>(channels.size());
		for (IMessageChannel<I, E> channel : channels) {
			messages.add(channel.newMessage(info));
		}
		return new CompositeMessage<T, E>(info, messages);
	}

	@Override
	public <T extends I> void send(IMessage<T, E> message) {
		// Only a composite message can be split back into the messages of each channel.
		if (!(message instanceof CompositeMessage)) {
			throw new UnsupportedOperationException("Unsupported message type: " + message);
		}
		final List<IMessage<T, E>> messages = ((CompositeMessage<T, E>) message).messages;
		// The channel list must be unchanged since newMessage, or messages.get(i) misses or
		// reaches the wrong channel.
		for (int i = 0; i < channels.size(); i++) {
			channels.get(i).send(messages.get(i));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + channels;
	}

	/**
	 * Message of a {@link CompositeMessageChannel}: a message of each of its channels.
	 *
	 * @param <I> the type of the identifier
	 * @param <E> the type of the raw inputs
	 */
	protected static class CompositeMessage<I, E> implements IMessage<I, E> {

		/** The identifier */
		protected final I identifier;

		/** The messages, in the order of the channels */
		protected final List<IMessage<I, E>> messages;

		/**
		 * Constructor
		 *
		 * @param identifier the identifier
		 * @param messages the messages, in the order of the channels
		 */
		protected CompositeMessage(I identifier, List<IMessage<I, E>> messages) {
			this.identifier = identifier;
			this.messages = messages;
		}

		@Override
		public I getIdentifier() {
			return identifier;
		}

		@Override
		public IMessageChunk<E> newChunk() {
			final List<IMessageChunk<E>> chunks = new ArrayList<>(messages.size());
			for (IMessage<I, E> message : messages) {
				chunks.add(message.newChunk());
			}
			return new CompositeChunk<E>(chunks);
		}

		@Override
		public void append(IMessageChunk<E> chunk) {
			// The chunk must come from this message's newChunk; any other chunk type fails the
			// cast.
			final List<IMessageChunk<E>> chunks = ((CompositeChunk<E>) chunk).chunks;
			for (int i = 0; i < messages.size(); i++) {
				messages.get(i).append(chunks.get(i));
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[id=" + identifier + "]";
		}
	}

	/**
	 * Chunk of a {@link CompositeMessage}: a chunk of each of its messages.
	 *
	 * @param <E> the type of the raw inputs
	 */
	protected static class CompositeChunk<E> implements IMessageChunk<E> {

		/** The chunks, in the order of the messages */
		protected final List<IMessageChunk<E>> chunks;

		/**
		 * Constructor
		 *
		 * @param chunks the chunks, in the order of the messages
		 */
		protected CompositeChunk(List<IMessageChunk<E>> chunks) {
			this.chunks = chunks;
		}

		/**
		 * @return true if at least one of the chunks kept the input
		 */
		@Override
		public boolean append(E input) {
			boolean kept = false;
			for (IMessageChunk<E> chunk : chunks) {
				// Non-short-circuit |= hands the input to every chunk, even after one has kept it.
				kept |= chunk.append(input);
			}
			return kept;
		}
	}

}
