package com.selsaren.store.selection;

import com.selsaren.store.query.IPartitionedResultAcceptor;

/**
 * An {@link IListenerPartitionedResultAcceptor} is a {@link IPartitionedResultAcceptor} which can deliver an {@link ICompositeSelectionListener}.
 */
public interface IListenerPartitionedResultAcceptor extends IPartitionedResultAcceptor{

	/**
	 * @return The {@link ICompositeSelectionListener} associated with this acceptor.
	 */
	public ICompositeSelectionListener getListener();
}
