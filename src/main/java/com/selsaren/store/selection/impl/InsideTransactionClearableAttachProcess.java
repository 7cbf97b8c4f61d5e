package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.selection.IAttachProcess;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import java.util.List;

/**
 * {@link IAttachProcess} of a clearable listener added while a transaction is running: the listener is
 * fast forwarded at once to the head of its branch, the last committed version. When the transaction
 * ends, it is cleared and fast forwarded again to the new head (see {@link SecondFastForwardAttachProcess}),
 * then attached behind a {@link ReorderListener}.
 */
public class InsideTransactionClearableAttachProcess extends OutsideTransactionAttachProcess {

	/** Listener of the first fast forward, providing the listener of the second one */
	protected final DoubleFastForwardListener doubleFastForwardListener;

	/** The version of the first fast forward, null before {@link #run()} */
	protected IDatastoreVersion previous;

	/**
	 * Constructor.
	 *
	 * @param listener the (clearable) listener to attach
	 * @param conditions the conditions on each selection, null for none
	 * @param branch the branch the listener listens to, null for the master branch
	 * @param schema the schema holding the selected stores
	 * @param flatteningInstructions the flattening instructions of each selection
	 * @param selectionsMetadata the metadata of each selection
	 * @param scheduler the scheduler publishing the content of the fast forwards
	 */
	public InsideTransactionClearableAttachProcess(
			ICompositeSelectionListener listener,
			List<ICondition> conditions,
			String branch,
			IMultiVersionDatastoreSchema schema,
			int[][] flatteningInstructions,
			List<ISelectionMetadata> selectionsMetadata,
			ITransactionPublishingScheduler scheduler) {
		super(listener, conditions, branch, schema, flatteningInstructions, selectionsMetadata, scheduler);
		// This same wrapper receives the first fast forward and later provides the acceptor of the
		// second one.
		this.doubleFastForwardListener = new DoubleFastForwardListener(listener);
	}

	@Override
	public ICompositeSelectionListener run() {
		// The first fast forward goes to the last committed version while the transaction runs.
		// That version is kept, both as the start of the second fast forward and for the
		// comparison in onRollback.
		this.previous = fastForwardToHead(this.doubleFastForwardListener);
		// Attached once the transaction ends
		return null;
	}

	@Override
	public boolean returnOnRun() {
		// Attaching waits for onCommit or onRollback.
		return false;
	}

	@Override
	public ICompositeSelectionListener onCommit() {
		// A commit always moves the head past the first fast forward, so the second one is always
		// needed.
		return secondFastForward();
	}

	@Override
	public ICompositeSelectionListener onRollback() {
		// This relies on run() having set previous. If the epoch is unchanged, the listener is
		// attached directly with no second fast forward and no ReorderListener.
		if (this.schema.getHead(this.branch).getEpochId() == this.previous.getEpochId()) {
			// The listener already holds the head
			return this.listener;
		}
		return secondFastForward();
	}

	/**
	 * Clears the listener and fast forwards it from the version of the first fast forward to the head.
	 *
	 * @return the listener to attach
	 */
	@SuppressWarnings("unchecked")
	protected ICompositeSelectionListener secondFastForward() {
		// The double cast goes through a wildcard because the version history is not typed on
		// IDatastoreSchemaVersion.
		final ReorderListener reorderListener = new ReorderListener(this.listener,
				(IVersionHistory<IDatastoreSchemaVersion>) (IVersionHistory<?>) this.schema.getVersionHistory());
		final SecondFastForwardAttachProcess second = new SecondFastForwardAttachProcess(this.schema, this.conditions, this.branch,
				this.previous, this.doubleFastForwardListener, this.flatteningInstructions, this.selectionsMetadata, reorderListener,
				this.scheduler);
		// The second fast forward runs synchronously. Its onCommit gives the listener to attach.
		second.run();
		return second.onCommit();
	}

}
