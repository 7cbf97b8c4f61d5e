package com.selsaren.store.selection;

/**
 * Interface of a process that provides {@link ICompositeSelectionListener}s to attach.
 */
public interface IAttachProcess {

	/**
	 * Action to perform when the process is run.
	 */
	public ICompositeSelectionListener run();
	/**
	 * Action to perform in onCommit operation.
	 */
	public ICompositeSelectionListener onCommit();
	/**
	 * Action to perform in onRollback operation.
	 */
	public ICompositeSelectionListener onRollback();
	/**
	 * @return whether the result of {@link #run()} must be returned.
	 */
	public boolean returnOnRun();

}
