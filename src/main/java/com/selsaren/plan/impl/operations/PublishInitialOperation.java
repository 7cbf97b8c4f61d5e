package com.selsaren.plan.impl.operations;

import com.selsaren.plan.impl.InitialTransactionContent;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Implementation of the {@link ITransactionOperation} dedicated to the publication of the initial content of the
 * requested view.
 * 
 *
 */
public class PublishInitialOperation extends APublishOperation {
	/** The timer associated to this operation execution. */
	public static final String TIMER_PUBLISH = "init-publish";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
	}

	/**
	 * Default constructor
	 * 
	 * @param baseStore
	 *            the store providing a zero version base of the content published
	 * @param view
	 *            the final stream
	 * @param selectionId
	 *            the identifier of the projection used on the selected
	 * @param format
	 *            the format of the data to publish
	 */
	public PublishInitialOperation(IMultiVersionStore baseStore,
			IContinuousCompositeSelection view,
			int selectionId,
			IByteRecordFormat format) {
		super(TIMER_PUBLISH, baseStore, view, selectionId, format);
	}

	/**
	 * Publishes the initial content of the store to the selection of the view.
	 * 
	 * @param sync
	 *            the synchronization point created by the task scheduler
	 */
	@Override
	protected void doPerformAsync(CountedCompleter<?> sync) {
		IMultiVersionStore baseStore = store;
		// The content is built from the whole base store rather than from changes since the
		// previous commit.
		InitialTransactionContent tContent = new InitialTransactionContent(baseStore,
				format,
				selectionId,
				view.getSelection(selectionId));
		// The sync is handed to the view, which decides when the publication counts as complete.
		view.publishTransactionContent(tContent, sync);
	}
}
