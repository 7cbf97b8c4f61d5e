package com.selsaren.source.impl;

import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChunk;
import com.selsaren.source.ITuplePublisher;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IStoreMessage} implementation.
 * 
 * 
 * @param <I> Message identifier type
 * @param <E> Input type
 */
public class StoreMessage<I, E> implements IStoreMessage<I, E> {
	
	/** Message identifier */
	protected final I identifier;
	/** Batch of tuples to process */
	protected final List<Object[]> tuples;
	/** Available output channels  */
	protected final ITuplePublisher<? super I> tuplePublisher;
	/** Whether to accumulate tuples before to publish */
	protected final boolean accumulate;
	/** Message handler */
	protected IMessageHandler<? super I> messageHandler;
	/** Tuple translator */
	protected final ITranslator<E, Object[], ?> translator;
	
	/**
	 * Constructor
	 * @param identifier the message identifier
	 * @param translator the tuple translator
	 * @param publisher the tuple publisher
	 * @param messageHandler the message handler
	 * @param accumulate true if the message is accumulating
	 */
	public StoreMessage(I identifier, ITranslator<E, Object[], ?> translator, ITuplePublisher<? super I> publisher, IMessageHandler<? super I> messageHandler, boolean accumulate) {
		super();
		this.identifier = identifier;
		// Tuples are collected here only when the message is accumulating; otherwise each chunk is
		// published as soon as it is appended.
		this.tuples = new ArrayList<Object[]>();
		this.tuplePublisher = publisher;
		this.messageHandler = messageHandler;
		this.accumulate = accumulate;
		this.translator = translator;
	}

	/**
	 * @return the message identifier
	 */
	@Override
	public I getIdentifier() {
		return identifier;
	}

	/**
	 *  @return true if the message is accumulating tuples
	 */
	@Override
	public boolean isAccumulating() {
		return accumulate;
	}

	/**
	 *  @return the tuples
	 */
	@Override
	public List<Object[]> getTuples() {
		return tuples;
	}

	/**
	 * 
	 * @return inner tuple publisher
	 */
	@Override
	public ITuplePublisher<? super I> getTuplePublisher() {
		return tuplePublisher;
	}

	/**
	 * Append a message chunk to the message
	 * @param chunk the chunk to be appended
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void append(IMessageChunk<E> chunk) {
		// Any chunk that is not an IStoreMessageChunk causes a ClassCastException here.
		final IStoreMessageChunk  tupleChunk = (IStoreMessageChunk) chunk;
		// Null or empty chunks are ignored, so nothing is published for them.
		if(tupleChunk.getTuples() == null || tupleChunk.getTuples().isEmpty()) {
			return;
		}
		if(isAccumulating()) {
			// Locking on the list lets several threads append chunks to one accumulating message.
			synchronized(tuples) {
				this.tuples.addAll(tupleChunk.getTuples());
			}
		} else {
			// In non-accumulating mode every chunk is published on its own, so one message can
			// lead to several publish calls.
			tuplePublisher.publish(this, tupleChunk.getTuples());
		}
	}

	/**
	 * Handle an error
	 * @param e the exception that has been raised
	 */
	public void onError(Throwable e) {
		messageHandler.onError(identifier, e);
	}

	/**
	 * Message has started to be processed
	 */
	public void onStarted() {
		messageHandler.onMessageStarted(identifier);
	}

	/**
	 * The message has been published
	 * @param info information about the publication to the main transactional datastore
	 */
	public void onPublished(IPublicationInfo info) {
		messageHandler.onMessagePublished(identifier, info);
	}

	@Override
	public TupleMessageChunk<E> newChunk() {
		return new TupleMessageChunk<E>(translator);
	}

	@Override
	public Object read(String columnName, Object[] tuple) {
		// The column is looked up by name in the translator's column index map; an unknown name
		// throws and never falls back to a default.
		final Integer idx = translator.getColumnIndexes().get(columnName);
		if (idx == null) {
			throw new QuartetRuntimeException("Non existing column " + columnName);
		}
		// The index is not checked against the tuple length, so a tuple that is too short throws
		// ArrayIndexOutOfBoundsException.
		return tuple[idx];
	}

	@Override
	public void write(String columnName, Object[] tuple, Object value) {
		final Integer idx = translator.getColumnIndexes().get(columnName);
		if (idx == null) {
			throw new QuartetRuntimeException("Non existing column " + columnName);
		}
		tuple[idx] = value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getIdentifier() + "]";
	}
}
