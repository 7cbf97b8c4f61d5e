package com.selsaren.store.selection;

import com.selsaren.plan.ITransactionContent;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * An object that schedules the publication a {@link ITransactionContent} to multiple listeners. 
 *
 *
 */
public interface ITransactionPublishingScheduler {
	/**
	 * Create a {@link CountedCompleter} that publishes the given {@link ITransactionContent} to all the given {@link ICompositeSelectionListener}.
	 * @param parent The parent task.
	 * @param content A transaction content.
	 * @param listeners The listener to be notified.
	 * @return The publishing task.
	 */
	public CountedCompleter<Void> createTransactionPublisher(CountedCompleter<?> parent,ITransactionContent content,Collection<ICompositeSelectionListener> listeners);
}
