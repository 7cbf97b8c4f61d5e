package com.selsaren.store.query;

/**
 * The interface for asynchronous callback for a compiled query.
 *
 */
public interface IPartitionedResultAcceptor extends IPartitionedGenericResultAcceptor<ICursor> {

}
