package com.selsaren.source.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.LogMessageHandler;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.ITuplePublisher;

import java.util.Collection;

/**
 * {@link IStoreMessageChannel} implementation. <br/> <br/>
 * 
 * 
 * @param <I> The type of the message identifier.
 * @param <E> The type of the message payload.
 */
public class StoreMessageChannel<I, E> implements IStoreMessageChannel<I, E> {

	/** The translator to be used for message conversions **/
	protected final ITranslator<E, Object[], ?> translator;
	/** The name of the topic the sources is publishing to **/
	protected final String topic;
	/** The Publisher of the channel **/
	protected volatile ITuplePublisher<I> publisher;
	/** The message handler that will be passed along to the messages the channel creates **/
	protected volatile IMessageHandler<I> errorHandler;
	/** Whether the messages should accumulate before being processed by the publisher **/
	protected volatile boolean accumulate;

	/**
	 * Constructor
	 * @param topic the name of the topic the channel should consume from
	 * @param translator the tuplizer the channel will use
	 * @param publisher the tuple publisher on which messages will be published
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StoreMessageChannel(String topic, ITranslator<E, Object[], ?> translator, ITuplePublisher<I> publisher) {
		super();
		this.topic = topic;
		this.publisher = publisher;
		// Unless a handler is set, errors and lifecycle events go to a LogMessageHandler.
		this.errorHandler = (IMessageHandler) new LogMessageHandler();
		this.accumulate = false;
		this.translator = translator;
	}

	@Override
	public <T extends I> IStoreMessage<T, E> newMessage(T info) {
		// The message copies the channel's current publisher, handler and accumulate flag, so
		// later changes to the channel do not affect messages already created.
		final IStoreMessage<T, E> newMessage = new StoreMessage<T, E>(info, this.translator, this.publisher, this.errorHandler, accumulate);
		return newMessage;
	}

	/**
	 * @return the topic the channel should consume from
	 */
	public String getTopic() {
		return this.topic;
	}

	@Override
	public IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher) {
		// Only messages created after this call use the new publisher.
		this.publisher = publisher;
		return this;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> errorHandler) {
		// A null handler puts back the logging default, so messages never receive a null handler.
		if (errorHandler == null) {
			this.errorHandler = (IMessageHandler) new LogMessageHandler();
		} else {
			this.errorHandler = errorHandler;
		}
		return this;
	}

	@Override
	public StoreMessageChannel<I, E> accumulate() {
		// Once set, accumulation cannot be turned off again; only later messages accumulate.
		this.accumulate = true;
		return this;
	}

	/**
	 * Useful in case the messages are accumulating: messages are accumulating and the call to this method is synchronous (the call to {@link #send(IMessage)} will wait until the message has been
	 * processed)
	 * @param message the message to be sent on the channel
	 */
	@SuppressWarnings("unchecked")
	public <T extends I> void send(IMessage<T, E> message) {
		// Only store messages can be sent; any other message type throws.
		if (!(message instanceof IStoreMessage<?, ?>)) {
			throw new UnsupportedOperationException("Unsupported message type: " + message);
		}

		final IStoreMessage<T, E> msg = (IStoreMessage<T, E>) message;

		// A non-accumulating message has already published its chunks on append, so sending it
		// does nothing.
		if (msg.isAccumulating()) {
			if (msg.getTuples() != null) {
				final ITuplePublisher<? super T> tuplePublisher = msg.getTuplePublisher();
				// All the accumulated tuples go out in one publish call on the message's own
				// publisher.
				tuplePublisher.publish(msg, msg.getTuples());
			}
		}
	}

	/**
	 * This builds one chunk from all the elements, appends it, then sends it, so accumulating and
	 * non-accumulating channels both publish.
	 */
	public <T extends I> void sendMessage(T identifier, Collection<? extends E> elements) {
		final IMessage<T, E> message = newMessage(identifier);
		final IMessageChunk<E> chunk = message.newChunk();
		for (final E line : elements) {
			chunk.append(line);
		}
		message.append(chunk);
		send(message);
	}

}
