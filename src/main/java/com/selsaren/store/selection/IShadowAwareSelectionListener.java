package com.selsaren.store.selection;

/**
 * Single-selection listener that declares whether it must also be notified of shadow transactions,
 * which are always rolled back afterwards.
 */
public interface IShadowAwareSelectionListener extends ISelectionListener {

	/**
	 * @return whether this listener must be called on shadow transactions.
	 *
	 * Shadow transactions are partial transactions that are involved in query resolution.
	 * A shadow aware {@link ISelectionListener} will be notified on fast forward transaction to update the state of a query.
	 * As shadow transactions are rolled back, shadow aware {@link ISelectionListener} must implement {@link IShadowAwareSelectionListener#transactionRolledBack()}
	 */
	public boolean isShadowAware();
}
