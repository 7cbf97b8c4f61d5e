package com.selsaren.source.impl;

import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.impl.CompositeMessageChannel;
import com.selsaren.source.IStoreCompositeMessageChannel;
import com.selsaren.source.IStoreMessageChannel;

import java.util.List;

/**
 * Composite message for store sources {@link IStoreMessage}.
 *
 * @param <I> Identifier type
 * @param <E> Input chunk type of raw data coming from the source ( e.g. csv source: {@link ILineReader})
 *
 */
public class CompositeStoreMessageChannel<I, E> extends CompositeMessageChannel<I, E> implements IStoreCompositeMessageChannel<I, E> {

	/**
	 * Constructor
	 *
	 * @param channels list of channels
	 */
	public CompositeStoreMessageChannel(
			final List<? extends IMessageChannel<I, E>> channels) {
		// Raw cast to satisfy the parent's list type; the list itself is shared, not copied.
		super((List) channels);
	}

	@Override
	public IStoreCompositeMessageChannel<I, E> accumulate() {
		if (this.channels != null) {
			for (IMessageChannel<I, E> channel : this.channels) {
				// Every child must be an IStoreMessageChannel, otherwise accumulate fails with
				// ClassCastException.
				IStoreMessageChannel<I, E> outputChannel = IStoreMessageChannel.class.cast(channel);
				outputChannel.accumulate();
			}
		}

		return this;
	}
}
