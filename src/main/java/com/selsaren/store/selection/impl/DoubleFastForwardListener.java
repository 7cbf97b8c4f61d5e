package com.selsaren.store.selection.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;

/**
 * Listener of a listener fast forwarded twice: it receives the first fast forward and forwards it to the
 * listener, and provides the listener of the second fast forward, which replaces the content of the first
 * one.
 */
public class DoubleFastForwardListener extends DelegateCompositeSelectionListener {

	/**
	 * Constructor.
	 *
	 * @param delegate the listener fast forwarded twice
	 */
	public DoubleFastForwardListener(ICompositeSelectionListener delegate) {
		super(delegate);
	}

	/**
	 * Returns the listener of the second fast forward: when its transaction starts, every selection of the
	 * given target is cleared of the content of the first fast forward, then the second fast forward is
	 * forwarded to the target.
	 *
	 * @param target the listener receiving the second fast forward
	 * @param selectionCount the number of selections of the fast forwards
	 * @return the listener of the second fast forward
	 */
	public IClearableCompositeSelectionListener getSecondResultAcceptor(final IClearableCompositeSelectionListener target, final int selectionCount) {
		// The returned listener wraps the given target, not the delegate of this listener.
		return new DelegateCompositeSelectionListener(target) {
			@Override
			public void transactionStarted(IDatastoreVersion version, ITransactionInformation trxInfo) {
				// The start goes to the target first, so the clears fall inside the second
				// transaction and come before its added records. Selection ids 0 to selectionCount
				// - 1 are cleared, so selectionCount must match the selections of the target.
				super.transactionStarted(version, trxInfo);
				for (int selectionId = 0; selectionId < selectionCount; selectionId++) {
					target.cleared(selectionId);
				}
			}
		};
	}

}
