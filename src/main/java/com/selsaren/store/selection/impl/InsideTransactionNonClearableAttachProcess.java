package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.selection.IAttachProcess;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import java.util.List;

/**
 * {@link IAttachProcess} of a listener that cannot be cleared, added while a transaction is running:
 * nothing is sent before the transaction ends, then the listener is fast forwarded to the head of its
 * branch and attached.
 */
public class InsideTransactionNonClearableAttachProcess extends OutsideTransactionAttachProcess {

	/**
	 * Constructor.
	 *
	 * @param listener the listener to attach
	 * @param conditions the conditions on each selection, null for none
	 * @param branch the branch the listener listens to, null for the master branch
	 * @param schema the schema holding the selected stores
	 * @param flatteningInstructions the flattening instructions of each selection
	 * @param selectionsMetadata the metadata of each selection
	 * @param scheduler the scheduler publishing the content of the fast forwards
	 */
	public InsideTransactionNonClearableAttachProcess(
			ICompositeSelectionListener listener,
			List<ICondition> conditions,
			String branch,
			IMultiVersionDatastoreSchema schema,
			int[][] flatteningInstructions,
			List<ISelectionMetadata> selectionsMetadata,
			ITransactionPublishingScheduler scheduler) {
		super(listener, conditions, branch, schema, flatteningInstructions, selectionsMetadata, scheduler);
	}

	@Override
	public ICompositeSelectionListener run() {
		// The content would change with the running transaction, and the listener could not be told to forget it
		return null;
	}

	@Override
	public boolean returnOnRun() {
		// Attaching waits for the end of the transaction, whether it is a commit or a rollback.
		return false;
	}

	@Override
	public ICompositeSelectionListener onCommit() {
		// Commit and rollback are handled the same way: the fast forward starts from the initial
		// version and goes to whichever version is the head once the transaction has ended.
		fastForwardToHead(this.listener);
		// The listener is attached directly, without the ReorderListener used for clearable
		// listeners.
		return this.listener;
	}

	@Override
	public ICompositeSelectionListener onRollback() {
		fastForwardToHead(this.listener);
		return this.listener;
	}

}
