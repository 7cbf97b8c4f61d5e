package com.selsaren.source.impl;

import com.selsaren.source.IStoreMessageChannel;

/**
 *
 * @param <I> type of the identifier of the message. It must be unique and can be used, for instance,
 *            by {@link com.selsaren.msg.IMessageHandler}s to distinguish information bound to this
 *            particular message (e.g. statistics).
 * @param <E> type of the message chunk.
 */
public abstract class AStoreMessageChannel<I, E> implements IStoreMessageChannel<I, E> {

}
