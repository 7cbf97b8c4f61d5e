package com.selsaren.concurrent.cancellable;

import com.selsaren.util.InterruptedTaskException;

/**
 * Tells a running task whether the work it belongs to has been interrupted or cancelled.
 */
public interface IInterruptor {

	/**
	 * Throws {@link InterruptedTaskException} if the work this interruptor watches has been
	 * interrupted or cancelled, and returns normally otherwise.
	 *
	 * @throws InterruptedTaskException if the work was interrupted
	 */
	void checkInterruption() throws InterruptedTaskException;

}
