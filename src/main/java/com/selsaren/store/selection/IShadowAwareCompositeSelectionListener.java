package com.selsaren.store.selection;

/**
 * Composite listener that declares whether it must also be notified of shadow transactions, which
 * are always rolled back, so rollback must be handled.
 */
public interface IShadowAwareCompositeSelectionListener extends ICompositeSelectionListener {

	/**
	 * @return whether this listener must be called on shadow transactions.
	 *
	 * Shadow transactions are partial transactions that are involved in query resolution.
	 * A shadow aware {@link ICompositeSelectionListener} will be notified on fast forward transaction to update the state of a query.
	 * As shadow transactions are rolled back, shadow aware {@link ICompositeSelectionListener} must implement {@link ICompositeSelectionListener#transactionRolledBack()}
	 */
	public boolean isShadowAware();
}
