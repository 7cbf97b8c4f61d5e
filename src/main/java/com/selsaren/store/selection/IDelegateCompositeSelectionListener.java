package com.selsaren.store.selection;

/**
 * A {@link IDelegateCompositeSelectionListener} is a decorator for an {@link ICompositeSelectionListener}. A {@link IDelegateCompositeSelectionListener} pushes all notifications to its delegate.
 */
public interface IDelegateCompositeSelectionListener
extends IClearableCompositeSelectionListener, IShadowAwareCompositeSelectionListener {

	/**
	 * @return the underlying {@link ICompositeSelectionListener}
	 */
	public ICompositeSelectionListener getDelegate();
	
}
