package com.selsaren.plan.impl.operations;

import com.selsaren.plan.impl.IncrementalTransactionContent;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * {@link ITransactionOperation} dedicated to the publication of incremental updates to the content of the requested
 * view since the previous commit.
 * 
 *
 */
public class PublishIncrementalOperation extends APublishOperation {
	/** The timer associated to this operation execution. */
	public static final String TIMER_PERFORM = "incr-publish";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * Default constructor
	 * 
	 * @param baseStore
	 *            the commit after which incremental modification must be collected
	 * @param view
	 *            the final {@link IContinuousCompositeSelection}
	 * @param selectionId
	 *            the identifier of the projection {@link ISelection}
	 * @param format
	 *            the format of the published records
	 * 
	 */
	public PublishIncrementalOperation(IMultiVersionStore baseStore,
			IContinuousCompositeSelection view,
			int selectionId,
			IByteRecordFormat format) {
		super(TIMER_PERFORM, baseStore, view, selectionId, format);
	}

	/**
	 * Publishes the incremental content of the current transaction to the selection of the view.
	 * 
	 * @param sync
	 *            the synchronization point of the publication
	 */
	@Override
	protected void doPerformAsync(CountedCompleter<?> sync) {
		// The content is built from the store's current transaction; the view drives publication
		// and signals the sync.
		IncrementalTransactionContent tContent = new IncrementalTransactionContent(store,
				format,
				selectionId,
				view.getSelection(selectionId));
		// The sync is handed to the view, which decides when the publication counts as complete.
		view.publishTransactionContent(tContent, sync);
	}
}
