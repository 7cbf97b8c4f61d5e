package com.selsaren.util.impl;

import com.selsaren.util.InterruptedTaskException;

/**
 * Fasade to check interruption for tasks.
 */
public class InterruptionUtil {

	/** The checker handling interruptions */
	protected static InterruptionChecker checker = new InterruptionChecker();

	/**
	 * Set the interruption checker to use
	 *
	 * @param newChecker the checker to use
	 * @return the previous checker
	 */
	public static InterruptionChecker setChecker(InterruptionChecker newChecker) {
		InterruptionChecker previous = InterruptionUtil.checker;
		// The field is static and not volatile, so a checker set in one thread is not guaranteed
		// to be seen at once by others.
		InterruptionUtil.checker = newChecker;
		return previous;
	}

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted (using {@link Thread#interrupt()}) or cancelled.
	 * 
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * 
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	public static void checkInterruption() throws InterruptedTaskException {
		// Delegates to whichever checker is installed at call time, so a replacement applies to
		// every caller.
		checker.checkInterruption();
	}

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted or cancelled. The specified <code>name</code> is passed on to
	 * the current checker.
	 * 
	 * @param name the name of the action before interruption checking.
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * 
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	public static void checkInterruption(String name) throws InterruptedTaskException {
		// Whether name is used depends on the installed checker; the default ignores it.
		checker.checkInterruption(name);
	}

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted (using {@link Thread#interrupt()}) or cancelled.
	 * <p>
	 * There is a periode modulo defined by the parameter so that
	 * {@link #checkInterruption()} will be called only once in every
	 * <code>modulo</code> executions for a single thread.
	 * <p>
	 * In time critical code where tasks can not be split enough, it can be useful
	 * to use this to improve performance
	 * 
	 * @param modulo number of execution before a check is actually done
	 * 
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * 
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	@Deprecated
	public static void checkInterruption(int modulo) throws InterruptedTaskException {
		// The modulo counter lives in the checker class and is shared per thread across all
		// checkers.
		checker.checkInterruption(modulo);
	}

}
