package com.selsaren.source.impl;

import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChunk;
import com.selsaren.source.ITuplePublisher;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @see IStoreMessage
 *
 * @param <I> type of the identifier of the message. It must be unique and can be used, for instance,
 *            by {@link com.selsaren.msg.IMessageHandler}s to distinguish information bound to this
 *            particular message (e.g. statistics).
 * @param <E> type of the message chunk.
 */

public abstract class AStoreMessage<I, E> implements IStoreMessage<I, E> {
	/** Identifier of the message */
	protected final I identifier;

	/** Accumulated tuples */
	protected final List<Object[]> tuples;

	/** Tuple publisher receiving the tuple of the message */
	protected final ITuplePublisher<I> tuplePublisher;

	/** Flag indicating if this message must accumulate all the tuples before publishing */
	protected final boolean accumulate;

	/**
	 * Column names associated to their position in a tuple
	 */
	protected final Map<String, Integer> columnIndexes;

	/** Message Handler to call back upon message event */
	protected IMessageHandler<I> messageHandler;

	/**
	 * Constructor
	 *
	 * @param identifier message identifier
	 * @param publisher tuple publisher
	 * @param messageHandler message Handler
	 * @param accumulate Flag to accumulate the tuples
	 * @param columnIndexes columnNames associated to their position
	 */
	public AStoreMessage(
			final I identifier,
			final ITuplePublisher<I> publisher,
			final IMessageHandler<I> messageHandler,
			final boolean accumulate,
			final Map<String, Integer> columnIndexes) {
		// The tuple list always starts empty and is only filled by append when accumulating;
		// otherwise chunks go straight to the publisher and this list stays empty.
		this.identifier = identifier;
		this.tuples = new ArrayList<>();
		this.tuplePublisher = publisher;
		this.messageHandler = messageHandler;
		this.accumulate = accumulate;
		this.columnIndexes = columnIndexes;
	}

	@Override
	public I getIdentifier() {
		return identifier;
	}

	@Override
	public boolean isAccumulating() {
		return accumulate;
	}

	@Override
	public List<Object[]> getTuples() {
		return tuples;
	}

	@Override
	public ITuplePublisher<I> getTuplePublisher() {
		return tuplePublisher;
	}

	@Override
	public void append(final IMessageChunk<E> chunk) {
		// Raw cast: a chunk that is not an IStoreMessageChunk fails here with ClassCastException.
		final IStoreMessageChunk<?> tupleChunk = (IStoreMessageChunk) chunk;
		// Null or empty chunks are ignored, so nothing is accumulated or published for them.
		if (tupleChunk.getTuples() != null && !tupleChunk.getTuples().isEmpty()) {
			if (isAccumulating()) {
				// Chunks may be appended from several threads, and ArrayList is not synchronized;
				// readers of getTuples get the same unguarded list.
				synchronized (tuples) {
					tuples.addAll(tupleChunk.getTuples());
				}
			} else {
				// publish the tuples
				tuplePublisher.publish(this, tupleChunk.getTuples());
			}
		}
	}

	public void onError(Throwable e) {
		messageHandler.onError(identifier, e);
	}

	public void onStarted() {
		messageHandler.onMessageStarted(identifier);
	}

	public void onPublished(IPublicationInfo info) {
		messageHandler.onMessagePublished(identifier, info);
	}

	@Override
	public Object read(String columnName, Object[] tuple) {
		// Lookup is case-sensitive on the exact key stored in columnIndexes; an unknown name
		// throws rather than returning null, so null stays a legal column value.
		Integer idx = columnIndexes.get(columnName);
		if (idx == null) {
			throw new QuartetRuntimeException("Non existing column " + columnName);
		} else {
			// The index is not checked against the tuple length; a shorter tuple throws
			// ArrayIndexOutOfBoundsException.
			return tuple[idx];
		}
	}

	@Override
	public void write(String columnName, Object[] tuple, Object value) {
		Integer idx = columnIndexes.get(columnName);
		if (idx == null) {
			throw new QuartetRuntimeException("Non existing column " + columnName);
		} else {
			tuple[idx] = value;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ "[id="
				+ getIdentifier()
				+ "]";
	}

}
